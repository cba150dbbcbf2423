package com.galravia.attention.shanghai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchFlowTest extends AppTestCase {

    /** Launches the app as the launcher does, through the manifest. */
    private static Activity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return open(intent);
    }

    private static void notFirstLaunch() {
        context().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
    }

    /** Launches after the first time and waits for the splash advert. */
    private static Advert advert() {
        notFirstLaunch();
        Activity welcome = launch();
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Advert advert = (Advert) follow(welcome);
        assertTrue(advert.getIntent().getStringExtra("image_url").endsWith("/splash.png"));
        return advert;
    }

    @Test
    public void firstLaunchOpensTheGuideWhoseButtonOpensMainAndIsNotShownAgain() {
        Activity welcome = launch();
        idleFor(950);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        idleFor(50);
        Guide guide = (Guide) follow(welcome);
        click(guide.findViewById(R.id.startButton));
        assertTrue(follow(guide) instanceof Main);
        assertTrue(guide.isFinishing());

        Activity again = launch();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(Advert.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchOfflineOpensMainAfterOneSecond() {
        notFirstLaunch();
        offline();
        Activity welcome = launch();
        idleFor(950);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        idleFor(50);
        assertTrue(follow(welcome) instanceof Main);
    }

    @Test
    public void leavingTheSplashWithBackOpensNothingLater() {
        ActivityController<Welcome> splash = Robolectric.buildActivity(Welcome.class, new Intent()).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idleFor(5000);
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    @Test
    public void splashAdvertShowsItsPictureThenMain() {
        Advert advert = advert();
        ImageView picture = (ImageView) advert.findViewById(R.id.advertImage);
        waitFor(() -> picture.getDrawable() != null);
        idleFor(2900);
        assertNull(shadowOf(advert).peekNextStartedActivity());
        idleFor(100);
        assertTrue(follow(advert) instanceof Main);
        assertTrue(advert.isFinishing());
    }

    @Test
    public void aTapOnTheAdvertOpensMainAndItsLinkOverIt() {
        Advert advert = advert();
        click(advert.findViewById(R.id.advertImage));
        // the last screen started is on top: Browser, over Main
        Browser browser = (Browser) follow(advert);
        assertTrue(browser.getIntent().getStringExtra("url").endsWith("/advert/1.html"));
        assertTrue(follow(advert) instanceof Main);
        assertTrue(advert.isFinishing());
    }
}
