/*
 * Adds pull-to-refresh and load-more to a ListView; the owning screen supplies the data through
 * two listener callbacks. Touch events drive a four-state header: pulling from the top grows it,
 * releasing past its height calls Refresh, and the owner must end each refresh with
 * onRefreshComplete. Load-more runs from a footer tap or, when enabled, from scrolling to the end,
 * and stays blocked until onLoadMoreComplete.
 */
package com.galravia.attention.shanghai.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravia.attention.shanghai.util.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. The time of the last refresh is
 * kept in SharedPreferences under the list's label, so it outlasts a restart.
 */
public class MainListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Header states, also used as indexes into HEAD_TIPS, so the order of the values and the order
     * of the tips must match.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    private static final String[] HEAD_TIPS = {"下拉刷新", "下拉刷新", "松开刷新", "正在刷新..."};
    // The header moves one pixel for every RATIO pixels that the finger moves.
    private static final int RATIO = 2;

    private SharedPreferences mPreferences;
    private LinearLayout mHeadLayout;
    private TextView mHeadText;
    private TextView mFootText;
    private int mHeadHeight;
    private int mState = DONE;
    /**
     * Y where the current pull began, or -1 while no pull is tracked because the list was not at
     * its top.
     */
    private float mStartY = -1;
    private boolean mLoading = false;
    /**
     * Whether the last scroll callback saw the end of the list; this makes load-more fire on
     * reaching the end, not on every scroll while there.
     */
    private boolean mAtEnd = false;
    private String mLabel = "";

    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mCanRefresh = false;
    private boolean mCanLoadMore = false;
    private boolean mAutoLoadMore = false;
    private boolean mMoveToFirstItemAfterRefresh = false;
    private boolean mDoRefreshOnUIChanged = false;

    public MainListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreferences = context.getSharedPreferences("main_list_view", Context.MODE_PRIVATE);
        // 56 dp converted to pixels; both the header and footer rows use this height, and the pull
        // threshold is measured against it.
        mHeadHeight = (int) (56 * getResources().getDisplayMetrics().density);

        // The header is hidden by a negative top padding as tall as its text.
        mHeadText = new TextView(context);
        mHeadText.setGravity(Gravity.CENTER);
        mHeadLayout = new LinearLayout(context);
        mHeadLayout.addView(mHeadText, LinearLayout.LayoutParams.MATCH_PARENT, mHeadHeight);
        mHeadLayout.setPadding(0, -mHeadHeight, 0, 0);
        addHeaderView(mHeadLayout, null, false);

        mFootText = new TextView(context);
        mFootText.setGravity(Gravity.CENTER);
        mFootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore();
            }
        });
        FrameLayout footLayout = new FrameLayout(context);
        footLayout.addView(mFootText, FrameLayout.LayoutParams.MATCH_PARENT, mHeadHeight);
        addFooterView(footLayout, null, false);

        setOnScrollListener(this);
        updateHead();
        updateFoot();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setLabel(String label) {
        mLabel = label;
        updateHead();
    }

    public void setCanRefresh(boolean canRefresh) {
        mCanRefresh = canRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        updateFoot();
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    public void setMoveToFirstItemAfterRefresh(boolean moveToFirst) {
        mMoveToFirstItemAfterRefresh = moveToFirst;
    }

    public void setDoRefreshOnUIChanged(boolean doRefresh) {
        mDoRefreshOnUIChanged = doRefresh;
    }

    /**
     * Refreshes when the list has never been refreshed or its last refresh is older than
     * REFRESH_INTERVAL.
     */
    public void checkRefresh() {
        // The stored time is 0 when none was saved, so a list never refreshed always refreshes
        // here; nothing happens unless setDoRefreshOnUIChanged(true) was called.
        if (mDoRefreshOnUIChanged && System.currentTimeMillis() - mPreferences.getLong(mLabel, 0)
                > DatabaseHelper.REFRESH_INTERVAL) {
            Refresh();
        }
    }

    /**
     * Shows the refreshing header and calls onRefresh, once until onRefreshComplete.
     */
    public void Refresh() {
        // Guards against a second onRefresh while one is running, and does nothing until a
        // listener is set.
        if (mState == REFRESHING || mRefreshListener == null) {
            return;
        }
        setState(REFRESHING);
        setSelection(0);
        mRefreshListener.onRefresh();
    }

    public void onRefreshComplete() {
        // The time is stored before setState so that updateHead, called from it, already shows the
        // new time.
        mPreferences.edit().putLong(mLabel, System.currentTimeMillis()).commit();
        setState(DONE);
        if (mMoveToFirstItemAfterRefresh) {
            setSelection(0);
        }
    }

    public void onLoadMoreComplete() {
        // The owner must call this after every load, failed or not; until then loadMore refuses to
        // run and the footer keeps its loading text.
        mLoading = false;
        updateFoot();
    }

    private void loadMore() {
        if (!mCanLoadMore || mLoading || mState == REFRESHING || mLoadMoreListener == null) {
            return;
        }
        mLoading = true;
        updateFoot();
        mLoadMoreListener.onLoadMore();
    }

    private void setState(int state) {
        mState = state;
        if (state == DONE) {
            // Hides the header again; the pull states leave the padding to onTouchEvent, which
            // sets it from the pull distance.
            mHeadLayout.setPadding(0, -mHeadHeight, 0, 0);
        } else if (state == REFRESHING) {
            mHeadLayout.setPadding(0, 0, 0, 0);
        }
        updateHead();
    }

    private void updateHead() {
        long time = mPreferences.getLong(mLabel, 0);
        mHeadText.setText(HEAD_TIPS[mState] + "\n" + (time == 0 ? "从未更新" : "上次更新："
                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(time)));
    }

    private void updateFoot() {
        mFootText.setVisibility(mCanLoadMore ? View.VISIBLE : View.GONE);
        mFootText.setText(mLoading ? "正在加载..." : "加载更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanRefresh && mState != REFRESHING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull only counts if it starts with the list at its top; otherwise tracking
                    // waits for the move that reaches the top.
                    mStartY = isAtTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mStartY < 0 && isAtTop()) {
                        mStartY = event.getY();
                    }
                    // The cast applies to the finger distance before the integer division. E.g. at
                    // density 1 the header is 56 px: a 120 px drag gives a pull of 60, past 56, so
                    // RELEASE_TO_REFRESH with top padding 4; an 80 px drag gives 40,
                    // PULL_TO_REFRESH with padding -16.
                    int pull = mStartY < 0 ? 0 : (int) (event.getY() - mStartY) / RATIO;
                    if (pull > 0) {
                        setState(pull > mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                        mHeadLayout.setPadding(0, pull - mHeadHeight, 0, 0);
                    } else if (mState != DONE) {
                        setState(DONE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mStartY = -1;
                    // Only a release past the header height refreshes; a shorter pull or a cancel
                    // snaps the header back.
                    if (mState == RELEASE_TO_REFRESH) {
                        Refresh();
                    } else {
                        setState(DONE);
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * True when the first row, or the header above it, shows whole at the top.
     */
    private boolean isAtTop() {
        // With one header, position 0 is the header and 1 the first row, so either may be first
        // visible, as long as the top child is not scrolled partly above the edge.
        return getFirstVisiblePosition() <= getHeaderViewsCount()
                && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    /**
     * Loads more once each time the end of the list comes into view.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // At least one data row is needed. E.g. one header, one footer and 14 rows make 16 items;
        // with position 10 first and 6 visible, 10 + 6 reaches 16.
        boolean atEnd = totalCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisible + visibleCount >= totalCount;
        if (atEnd && !mAtEnd && mAutoLoadMore) {
            loadMore();
        }
        // Updated on every call, so scrolling away from the end re-arms the next automatic load.
        mAtEnd = atEnd;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
