/*
 * Runs Home on Robolectric's paused main looper, so nothing posted runs until the test advances
 * the clock. AdNetwork answers each load 1000 ms after the request, and only with an active
 * network, so each wait lets those answers and Home's reactions land. The tests cover the start
 * ad, the carousel's auto-scroll and how touch and destroy stop it, the banner, the offline case
 * and back pressed during loading.
 */
package com.zalvofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Stick.stck.R;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's ads, from the ad network stand-in; the test sets only the device's network.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * An int argument matches this method exactly, so calls pick it over Object.wait(long);
     * idleFor runs every task that falls due within the span.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void onlineTheStartAdButtonsCarouselAndBannerShow() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Four seconds covers the start ad's 1000 ms answer; the test expects its dialog up and
        // the buttons shown in place of the loading view.
        wait(4000);
        Dialog startAd = ShadowDialog.getLatestDialog();
        assertTrue(startAd.isShowing());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttons).getVisibility());

        wait(2000);
        LoopRecyclerViewPager carousel = home.findViewById(R.id.native_view);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        int ads = home.getResources().getInteger(R.integer.nativeNo);
        int scrollTime = home.getResources().getInteger(R.integer.nativeScrollTime);
        assertEquals(ads, carousel.getAdapter().getItemCount());
        // Each scroll period should move one item, so after n periods the position is n % ads:
        // with 3 ads it reads 1, 2, then 0.
        for (int shown = 1; shown <= ads; shown++) {
            wait(scrollTime);
            assertEquals(shown % ads, carousel.getCurrentPosition());
        }
        assertTrue(((TextView) carousel.getChildAt(0)).getText().length() > 0);

        // A touch down is expected to halt auto-scroll, so two more periods leave the carousel at
        // 0.
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        wait(2 * scrollTime);
        assertEquals(0, carousel.getCurrentPosition());

        ViewGroup banner = home.findViewById(R.id.adsdkContent);
        assertTrue(((TextView) banner.getChildAt(0)).getText().length() > 0);

        // Stopping is expected to dismiss the start ad.
        controller.pause().stop();
        assertFalse(startAd.isShowing());
    }

    @Test
    public void destroyStopsTheCarousel() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        wait(6000);
        controller.pause().stop().destroy();
        wait(0);
        // Duration.ZERO here stands for an empty queue, so a carousel tick still posted after
        // destroy fails the test.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void offlineTheFallbackBannerStandsAndNoCarousel() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, every AdNetwork callback gets null.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        wait(7000);
        // The banner view is still added, with no text.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.adsdkContent)).getChildCount());
        assertNull(((LoopRecyclerViewPager) home.findViewById(R.id.native_view)).getAdapter());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.native_view).getVisibility());
    }

    @Test
    public void backDuringLoadingShowsOnlyTheExitAdWhoseCloseFinishes() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        wait(1500);
        home.onBackPressed();
        wait(4000);
        // Back is pressed at 1.5 s, before loading ends. Only one dialog is ever shown, the exit
        // ad, so the start ad must not appear afterwards.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog exitAd = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(home.isFinishing());
        // Close runs the exit ad's callback, which finishes Home; the loading view stays visible
        // because Home never left it.
        exitAd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(0);
        assertTrue(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading).getVisibility());
    }
}
