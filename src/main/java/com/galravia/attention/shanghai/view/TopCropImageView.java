/*
 * Fits images by width through an image matrix that scales without translating, so the picture
 * stays pinned to the top-left corner.
 */
package com.galravia.attention.shanghai.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales its image to the view's width and keeps the top; what is below the view's height is cut.
 */
public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitTop();
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = super.setFrame(left, top, right, bottom);
        // Refits on every layout, since the width is 0 until the view is laid out and may change
        // later.
        fitTop();
        return changed;
    }

    private void fitTop() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        // E.g. a 200 px wide image in a 400 px view scales by 2 both ways, so a 300 px tall image
        // becomes 600 px and only its top shows in a shorter view.
        float scale = (float) getWidth() / drawable.getIntrinsicWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }
}
