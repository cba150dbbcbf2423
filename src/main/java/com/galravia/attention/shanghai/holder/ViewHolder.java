/*
 * Plain holder for one list row's views. Utils.getDetailBundle parses the text of the id, type id
 * and subject id TextViews as integers, so those views must hold digits when it is called.
 */
package com.galravia.attention.shanghai.holder;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravia.attention.shanghai.view.TopCropImageView;

public class ViewHolder {
    public TextView mId;
    public TextView mTypeId;
    public TextView mSubjectId;
    public TextView mAttentionNum;
    public TextView mTypeName;
    public TextView mGrabDate;
    public TextView mTitle;
    public ImageButton mAttentionStatus;
    public RelativeLayout mListItemHead;
    public LinearLayout mListItem;
    public LinearLayout mListItemBg;
    public TopCropImageView mImage;
    public TextView mInduction;
    public TextView mAQI;
}
