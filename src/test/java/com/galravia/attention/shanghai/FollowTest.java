/*
 * Exercises following an item from a hot list row and from Detail, and the read mark that opening
 * an item sets. The item's stored status is checked at each step: 1 for followed but unread, 10
 * for read, 11 for read and followed.
 */
package com.galravia.attention.shanghai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galravia.attention.shanghai.holder.ViewHolder;
import com.galravia.attention.shanghai.model.AppInfo;
import com.galravia.attention.shanghai.util.DatabaseHelper;
import com.galravia.attention.shanghai.view.MainListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class FollowTest extends AppTestCase {

    private Main main;
    private MainListView list;

    /** Starts Main and waits for the hot list's rows to be laid out. */
    private ViewHolder firstRow() {
        main = startMain();
        list = list(main, 0);
        // Fourteen rows alone are not enough: the views must also be laid out, with the header and
        // at least one row among the children.
        waitFor(() -> rows(list) == 14 && list.getChildCount() > 1);
        return (ViewHolder) firstRowView().getTag();
    }

    private View firstRowView() {
        // Child 0 is the header while it is on screen, making the first row child 1; once the list
        // scrolls past the header, the row becomes child 0.
        return list.getChildAt(1 - list.getFirstVisiblePosition());
    }

    /** Taps the first row and starts the screen that it opens. */
    private Detail openFirstRow() {
        // Adapter position 1 is the first data row, after the header.
        list.performItemClick(firstRowView(), 1, 0);
        return (Detail) follow(main);
    }

    @Test
    public void followFromARowCountsSavesAndShowsInTheFollowedList() {
        ViewHolder row = firstRow();
        assertEquals("7", row.mId.getText().toString());
        assertEquals("3", row.mAttentionNum.getText().toString());
        click(row.mAttentionStatus);
        assertTrue(row.mAttentionStatus.isSelected());
        // The count rises from 3 to 4 at once, without waiting for the server.
        assertEquals("4", row.mAttentionNum.getText().toString());
        // Followed but not yet opened: status 1.
        assertEquals(1, new DatabaseHelper(context()).getStatus(7));

        settle(300); // the follow reaches the server
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        idleFor(500);
        // Tapping the header refreshes the current page, here the followed list, which then gets
        // the item from the server.
        click(main.findViewById(R.id.header));
        MainListView followed = list(main, 2);
        waitFor(() -> rows(followed) == 1);
        AppInfo item = (AppInfo) followed.getItemAtPosition(1);
        assertEquals(7, item.getAppId());
        assertEquals(1, item.getAppAttentionStatus());
        assertTrue(item.getAppTypeName().endsWith("已关心"));
    }

    @Test
    public void openingARowShowsItReadAndDetailShowsItsPage() {
        firstRow();
        Detail detail = openFirstRow();
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, opened.intent.getIntExtra("id", 0));
        assertEquals(1, opened.intent.getIntExtra("position", 0));
        // Status 10, read and not followed, reaches Detail in the intent.
        assertEquals(10, opened.intent.getIntExtra("status", 0));
        TextView title = (TextView) firstRowView().findViewById(R.id.title);
        assertEquals(main.getResources().getColor(R.color.ilsh_main_list_read_text),
                title.getCurrentTextColor());

        assertEquals(title.getText(), ((TextView) detail.findViewById(R.id.title)).getText());
        assertEquals("http://interest.forum.example/m_news_web_7_3.htm",
                shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
        // Either branch of Detail's onCreate leaves a status of 10 unchanged here.
        assertEquals(10, new DatabaseHelper(context()).getStatus(7));
    }

    @Test
    public void followInDetailSelectsTheRowOnReturn() {
        ViewHolder row = firstRow();
        Detail detail = openFirstRow();
        View follow = detail.findViewById(R.id.attentionButton);
        click(follow);
        assertTrue(follow.isSelected());
        // Read and followed: Detail flipped the follow state and saved 11.
        assertEquals(11, new DatabaseHelper(context()).getStatus(7));
        detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(detail.isFinishing());
        // Hands Detail's result to Main explicitly, since Robolectric does not pass results
        // between activities on its own.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(row.mAttentionStatus.isSelected());
        assertEquals("4", row.mAttentionNum.getText().toString());
        // the row keeps that state when it is bound again
        AppInfo item = (AppInfo) list.getItemAtPosition(1);
        assertEquals(1, item.getAppAttentionStatus());
        assertEquals("4", item.getAppAttentionNum());
    }

    @Test
    public void anEmergencyOpenedInDetailIsNotShownAgain() {
        main = startMain();
        View banner = main.findViewById(R.id.emergencyFlipper);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.emergency));
        Activity detail = follow(main);
        assertEquals(900, detail.getIntent().getIntExtra("id", 0));
        // The banner opens Detail with position -1, not a list position.
        assertEquals(-1, detail.getIntent().getIntExtra("position", 0));
        assertNotNull(new DatabaseHelper(context()).getInfo(900));

        Main again = startMain();
        TextView temperature = (TextView) again.findViewById(R.id.temperature);
        waitFor(() -> temperature.length() > 0);
        // The wait for the weather and the settle give the emergency request time to answer before
        // the banner is checked as hidden.
        settle(500);
        assertEquals(View.GONE, again.findViewById(R.id.emergencyFlipper).getVisibility());
    }
}
