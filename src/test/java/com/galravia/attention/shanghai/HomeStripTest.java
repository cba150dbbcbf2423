package com.galravia.attention.shanghai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galravia.attention.shanghai.util.DatabaseHelper;
import com.galravia.attention.shanghai.util.Utils;
import com.galravia.attention.shanghai.view.MarqueeTextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeStripTest extends AppTestCase {

    private static String url(Browser browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void weatherStripOpensTheWeatherScreen() {
        Main main = startMain();
        TextView temperature = (TextView) main.findViewById(R.id.temperature);
        waitFor(() -> temperature.length() > 0);
        assertTrue(temperature.getText().toString().endsWith("℃"));
        ImageView icon = (ImageView) main.findViewById(R.id.weatherIcon);
        assertTrue(main.getResources().getResourceEntryName(shadowOf(icon.getDrawable())
                .getCreatedFromResId()).startsWith("ilsh_weather_icon_"));

        click(temperature);
        Weather weather = (Weather) follow(main);
        assertEquals(6, ((AdapterView<?>) weather.findViewById(R.id.todayGrid)).getCount());
        assertEquals(5, ((AdapterView<?>) weather.findViewById(R.id.fiveDaysList)).getCount());
        TextView aqi = (TextView) weather.findViewById(R.id.aqiGradeDesc);
        assertEquals("空气质量良", aqi.getText().toString());
        assertEquals(R.drawable.ilsh_weather_aqi_2,
                shadowOf(aqi.getBackground()).getCreatedFromResId());

        click(weather.findViewById(R.id.sourceLink));
        Browser browser = (Browser) follow(weather);
        assertTrue(url(browser).endsWith("/weather/source.html"));

        View follow = weather.findViewById(R.id.attentionButton);
        click(follow);
        assertTrue(follow.isSelected());
        assertEquals(11, new DatabaseHelper(context()).getStatus(20));
        click(weather.findViewById(R.id.backButton));
        assertTrue(weather.isFinishing());
        assertEquals(1, shadowOf(weather).getResultIntent().getIntExtra("attention", 0));
    }

    @Test
    public void eachWeatherNamePicksItsOwnIcon() {
        assertEquals("sunny", Utils.getWeatherType("晴")[1]);
        assertEquals("rain_l", Utils.getWeatherType("阴有小雨")[1]);
        assertEquals("cloudy", Utils.getWeatherType("未知")[1]);
        assertNotEquals(Utils.getWeatherResources(context(), "多云"), Utils.getWeatherResources(context(), "晴天"));
    }

    @Test
    public void anUnseenEmergencyFlipsThenScrollsAndATapHidesIt() {
        Main main = startMain();
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.emergencyFlipper);
        MarqueeTextView emergency = (MarqueeTextView) main.findViewById(R.id.emergency);
        waitFor(() -> flipper.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.weatherIcon).getVisibility());
        waitFor(() -> flipper.getDisplayedChild() == 1);

        waitFor(() -> emergency.length() > 0);
        assertFalse(flipper.isFlipping());
        assertSame(emergency, flipper.getCurrentView());
        assertTrue(emergency.getText().toString().startsWith("暴雨蓝色预警"));
        int scrolled = emergency.getScrollX();
        idleFor(500);
        assertNotEquals(scrolled, emergency.getScrollX());

        click(emergency);
        assertEquals(View.GONE, flipper.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.weatherIcon).getVisibility());
        assertEquals(Detail.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void advertGalleryShowsMovesOnOpensItsLinkAndCloses() {
        Main main = startMain();
        View advert = main.findViewById(R.id.advertLayout);
        Gallery gallery = (Gallery) main.findViewById(R.id.advertGallery);
        waitFor(() -> advert.getVisibility() == View.VISIBLE && gallery.getSelectedView() != null
                && ((ImageView) gallery.getSelectedView()).getDrawable() != null);
        assertEquals(3, gallery.getCount());
        assertEquals(0, gallery.getSelectedItemPosition());
        waitFor(() -> gallery.getSelectedItemPosition() == 1);

        gallery.performItemClick(gallery.getSelectedView(), 1, 1);
        Browser browser = (Browser) follow(main);
        assertTrue(url(browser).endsWith("/advert/3.html"));

        click(main.findViewById(R.id.advertClose));
        assertEquals(View.GONE, advert.getVisibility());
    }

    @Test
    public void destroyingMainEndsItsTimersAndThreads() {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<Main> home = Robolectric.buildActivity(Main.class, new Intent()).setup();
        View advert = home.get().findViewById(R.id.advertLayout);
        waitFor(() -> advert.getVisibility() == View.VISIBLE);
        home.pause().stop().destroy();
        // none of Main's timers or threads is left
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> !before.contains(thread.getKey()))
                .flatMap(thread -> Arrays.stream(thread.getValue()))
                .noneMatch(frame -> frame.getClassName().startsWith("java.util.Timer")
                        || frame.getClassName().startsWith(Main.class.getName())));
    }

    @Test
    public void firstRunOverlayGoesAfterOneTapForGood() {
        Main main = startMain();
        click(main.findViewById(R.id.main_guide_layout));
        assertNull(main.findViewById(R.id.main_guide_layout));
        assertNull(startMain().findViewById(R.id.main_guide_layout));
    }

    @Test
    public void backAsksBeforeLeavingAndCancelStays() {
        Main main = startMain();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确认要退出应用吗？", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }
}
