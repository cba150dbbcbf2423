/*
 * Covers Main's three-page pager and its lists: the header colour, title and dots that follow the
 * page, filling a page by refresh or from the local cache, automatic load-more and its end, and
 * the offline cases. Each list has one header row, so row indexes are shifted by the header count
 * before use.
 */
package com.galravia.attention.shanghai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravia.attention.shanghai.model.AppInfo;
import com.galravia.attention.shanghai.view.MainListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeListTest extends AppTestCase {

    private static AppInfo row(MainListView list, int row) {
        // Data row indexes start after the header views.
        return (AppInfo) list.getItemAtPosition(row + list.getHeaderViewsCount());
    }

    @Test
    public void mainShowsThreePagesHeaderAndDots() {
        Main main = startMain();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.viewPagerDots);
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        assertEquals(main.getResources().getColor(R.color.ilsh_main_header_0),
                ((ColorDrawable) main.findViewById(R.id.header).getBackground()).getColor());
    }

    @Test
    public void refreshFillsPageZeroAndTheNextStartShowsItFromTheCache() {
        MainListView list = list(startMain(), 0);
        // 15 items, less the weather item (type 7), most followed first
        waitFor(() -> rows(list) == 14);
        assertEquals(7, row(list, 0).getAppId());
        assertEquals("3", row(list, 0).getAppAttentionNum());

        // No wait: the second Main already shows the 14 rows stored by the first one's refresh.
        MainListView cached = list(startMain(), 0);
        assertEquals(14, rows(cached));
        assertEquals(7, row(cached, 0).getAppId());
    }

    @Test
    public void loadMoreAppendsTheNextPageThenFindsNoMore() {
        MainListView list = list(startMain(), 0);
        waitFor(() -> rows(list) == 14);
        // Scrolling to the last item brings the end into view, and the list's scroll check starts
        // load-more, which adds five rows.
        list.smoothScrollToPosition(list.getCount() - 1);
        waitFor(() -> rows(list) == 19);
        assertEquals(9, row(list, 14).getAppId());

        list.smoothScrollToPosition(list.getCount() - 1);
        // A second load finds nothing and says so in a toast; the row count stays at 19.
        waitFor(() -> "没有更多".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(19, rows(list));
    }

    @Test
    public void loadMoreOfflineThenOnlineLoadsTheNextPage() {
        MainListView list = list(startMain(), 0);
        waitFor(() -> rows(list) == 14);
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        offline();
        list.smoothScrollToPosition(list.getCount() - 1);
        // Any toast ends the wait; the list must still have its 14 rows.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(14, rows(list));

        shadowOf(network).setActiveNetworkInfo(online);
        // Scrolling back to the top clears the list's at-end mark, since load-more only starts
        // when the end newly comes into view; the next scroll down then triggers it again.
        list.setSelection(0);
        idleFor(100);
        list.smoothScrollToPosition(list.getCount() - 1);
        waitFor(() -> rows(list) == 19);
        assertEquals(9, row(list, 14).getAppId());
    }

    @Test
    public void aRefreshFillsItsOwnPageWhenTheUserSwipesAway() {
        Main main = startMain();
        MainListView list = list(main, 0);
        waitFor(() -> rows(list) == 14);
        AppInfo first = row(list, 0);
        // Starts a refresh of the current page, then swipes to page 1 before the answer comes
        // back.
        main.findViewById(R.id.header).performClick();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The refreshed rows must still land in page 0's list; a new object at row 0 shows its
        // data was replaced.
        waitFor(() -> row(list, 0) != first);
        assertEquals("3", row(list, 0).getAppAttentionNum());
    }

    @Test
    public void offlineRefreshSaysSoAndLeavesTheListEmpty() {
        offline();
        MainListView list = list(startMain(), 0);
        idleFor(100);
        // The toast is there within 100 ms of looper time, with no wait on a server.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("网速不给力"));
        assertEquals(0, rows(list));
    }

    @Test
    public void swipeChangesHeaderAndDotAndPullRefreshesThatPage() {
        Main main = startMain();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        idleFor(500);
        assertEquals(main.getResources().getColor(R.color.ilsh_main_header_1),
                ((ColorDrawable) main.findViewById(R.id.header).getBackground()).getColor());
        assertEquals(R.drawable.ilsh_main_title_1, shadowOf(
                ((ImageView) main.findViewById(R.id.headerTitle)).getDrawable()).getCreatedFromResId());
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.viewPagerDots);
        assertFalse(dots.getChildAt(0).isSelected());
        assertTrue(dots.getChildAt(1).isSelected());

        MainListView list = list(main, 1);
        // Page 1 has not been refreshed yet, so it starts empty.
        assertEquals(0, rows(list));
        long time = SystemClock.uptimeMillis();
        // All events share one time; from the press at y 20 the moves reach y 400, a 380 px drag
        // that the list halves to a 190 px pull, past the 56 dp header at density 1, so the
        // release refreshes.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 400, 0));
        // newest first
        waitFor(() -> rows(list) == 14);
        assertEquals(1, row(list, 0).getAppId());
    }

    @Test
    public void backToTopReturnsToTheFirstRow() {
        Main main = startMain();
        MainListView list = list(main, 0);
        waitFor(() -> rows(list) == 14);
        list.setSelection(10);
        idleFor(100);
        assertEquals(10, list.getFirstVisiblePosition());
        click(main.findViewById(R.id.backTop));
        // The back-to-top scroll may be animated, so the looper clock runs for 3 s before the
        // check.
        idleFor(3000);
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
