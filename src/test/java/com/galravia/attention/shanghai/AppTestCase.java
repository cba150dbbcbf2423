/*
 * Base for the Robolectric tests: each test gets a new API server and a device id, and helpers
 * start activities, follow the screens they open and pump the main looper while the servers' real
 * threads answer. Asynchronous responses are delivered on the main looper, so tests must keep
 * running it, through idleFor, settle or waitFor, to see their effects.
 */
package com.galravia.attention.shanghai;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galravia.attention.shanghai.view.MainListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh API server stand-in, on a phone with a device id. Each server is
 * left running after its test, on daemon threads: a request still in flight to a stopped one is
 * retried, and async-http sleeps between tries through SystemClock.sleep, which moves
 * Robolectric's clock on under the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String DEVICE_ID = "860000000000001";

    @Before
    public void startServer() {
        // HttpHelper reads this property at each request, so every call in this test reaches the
        // new server.
        System.setProperty("ilsh.api", ApiServer.start(0).apiUrl());
        // Gives TelephonyManager.getDeviceId a value, which Detail sends as the user with follow
        // requests.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(DEVICE_ID);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void offline() {
        // No active network info, as the phone reports when it has no connection.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Runs the main looper, moving its clock on by millis. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, with its clock, until the condition holds; 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 10 s limit is in wall-clock time, not the looper's clock, which settle moves on by
        // 10 ms each round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(10);
        }
    }

    /** Lets the servers answer for about millis while the main looper runs along. */
    protected static void settle(long millis) {
        // Each round moves the looper clock 10 ms and then sleeps 10 ms of real time, so server
        // and client threads can answer while their posted callbacks keep getting run.
        for (long i = 0; i < millis; i += 10) {
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the screen that the activity opened, as Android would. */
    protected static Activity follow(Activity from) {
        // Takes the intent off the activity's queue of started intents, so each one is followed at
        // most once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return open(intent);
    }

    /** Starts the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected static Activity open(Intent intent) {
        try {
            // The named class is built with setup, which takes it through create, start and
            // resume.
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static Main startMain() {
        return start(Main.class, new Intent());
    }

    protected static MainListView list(Main main, int page) {
        // Each pager page is found by its tag Pager_ plus the page number and holds its own
        // listView.
        return (MainListView) main.findViewById(R.id.viewPager).findViewWithTag("Pager_" + page)
                .findViewById(R.id.listView);
    }

    /** The number of rows, headers and footers aside. */
    protected static int rows(MainListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static void click(View view) {
        // Fails unless the view has a click listener; the short idle then runs whatever the click
        // posted.
        assertTrue(view.performClick());
        idleFor(10);
    }
}
