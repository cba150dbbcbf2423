/*
 * Drives the scroll from a runnable re-posted about every 16 ms that works out the offset from
 * elapsed time, so the speed depends only on the pass length, which must be positive since it
 * divides.
 */
package com.galravia.attention.shanghai.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Scrolls its text from right to left, pass after pass, once started. A pass takes the time set
 * by setDxAutomaticlly; scrolling stops while the view is not visible.
 */
public class MarqueeTextView extends TextView {

    private int mPassMillis = 5000;
    private long mStartTime;

    private final Runnable mScroll = new Runnable() {
        public void run() {
            int width = getWidth();
            float textWidth = getPaint().measureText(getText().toString());
            long elapsed = (SystemClock.uptimeMillis() - mStartTime) % mPassMillis;
            // The offset runs from -width, with the text just right of the view, to textWidth,
            // with the text just gone to the left. E.g. width 300, text 600, 2500 of 5000 ms: -300
            // + 900 * 0.5 = 150.
            scrollTo((int) (-width + (width + textWidth) * elapsed / mPassMillis), 0);
            if (getVisibility() == VISIBLE) {
                postDelayed(this, 16);
            }
        }
    };

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addText(String text) {
        append(text);
    }

    public void setDxAutomaticlly(int passMillis) {
        mPassMillis = passMillis;
    }

    public void start() {
        mStartTime = SystemClock.uptimeMillis();
        // Removing first keeps a single loop running when start is called again; once the loop
        // stops on invisibility, only start resumes it.
        removeCallbacks(mScroll);
        post(mScroll);
    }
}
