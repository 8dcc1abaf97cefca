/*
 * Each test swipes to the performance page, with or without the location permission, then feeds
 * one fix per second and reads the page's buttons and text gauges. A run starts with a button
 * press and ends by speed or by distance from its starting fix. While it runs, the other buttons
 * are disabled and the pressed one reads Cancel. The last test counts the LocationManager's
 * listeners as the page and activity come and go.
 */
package com.taltelin.scorcherconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Performance timing on MainActivity's second page, with GPS fixes fed to Android's
 * LocationManager through the stand-in of Play services' location host. The page times with the
 * wall clock, so a fix comes every real second.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {
    private Host host;
    private ViewPager pager;
    private PerformanceFragment page;

    @Before
    public void start() {
        host = new Host(1, 100, 40);
        pager = host.main.get().findViewById(R.id.pager);
        page = host.page(PerformanceFragment.class);
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private void showPage(boolean withPermission) {
        // The permission must be granted before the swipe, because the page checks it when it
        // comes into view.
        if (withPermission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pager.setCurrentItem(1);
        // Runs what the page change posted, including its permission check and listener setup.
        ShadowLooper.idleMainLooper();
    }

    private void fix(float metersPerSecond, double metersEast) throws InterruptedException {
        Host.fix(metersPerSecond, metersEast);
    }

    private int locationListeners() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(gps).getLocationUpdateListeners().size();
    }

    private Button button(int id) {
        return page.getView().findViewById(id);
    }

    private double gauge(int id) {
        return ((TextGaugeView) page.getView().findViewById(id)).value;
    }

    private boolean[] enabled() {
        return new boolean[]{button(R.id.sixtyButton).isEnabled(), button(R.id.qtrButton).isEnabled(), button(R.id.mileButton).isEnabled()};
    }

    @Test
    public void zeroToSixtyIsTimedFromOneMeterPerSecond() throws InterruptedException {
        showPage(true);
        fix(10, 0);
        fix(10, 10);
        // 10 m/s is about 22.4 mph, which the gauge's format rounds to "22".
        assertEquals("22", String.format(page.getView().<TextGaugeView>findViewById(R.id.speedGauge).formatString, gauge(R.id.speedGauge)));

        fix(0, 20);
        button(R.id.sixtyButton).performClick();
        assertEquals("Cancel", button(R.id.sixtyButton).getText().toString());
        assertArrayEquals(new boolean[]{true, false, false}, enabled());
        // 0.9 m/s is below the 1 m/s that starts the clock, so the time stays 0.
        fix(0.9f, 20);
        assertEquals(0, gauge(R.id.timeGauge), 0);
        fix(1, 21);
        // A fix one second after the start makes the time at least 1.
        fix(15, 30);
        assertTrue(gauge(R.id.timeGauge) >= 1);
        // 27 m/s is over 60 mph (15 m/s is about 33.6 mph), so this fix ends the run with at least
        // 2 s on the clock.
        fix(27, 50);
        double time = gauge(R.id.timeGauge);
        assertTrue(time >= 2);
        fix(27, 80);
        // A finished run keeps its time even as later fixes arrive.
        assertEquals(time, gauge(R.id.timeGauge), 0);
        assertArrayEquals(new boolean[]{true, true, true}, enabled());
        assertEquals("0-60", button(R.id.sixtyButton).getText().toString());
    }

    @Test
    public void quarterAndMileEndByDistanceFromTheStartFix() throws InterruptedException {
        showPage(true);
        button(R.id.qtrButton).performClick();
        // This fix is the start, so distances are measured from 0.
        fix(20, 0);
        // 395 m is short of the 402.3 m quarter mile, so the run goes on and 0-60 stays disabled.
        fix(20, 395);
        assertFalse(button(R.id.sixtyButton).isEnabled());
        // 410 m is past the quarter mile and ends the run.
        fix(20, 410);
        assertTrue(button(R.id.sixtyButton).isEnabled());

        button(R.id.mileButton).performClick();
        // The mile run starts at 1000 m. Being 1600 m past that is still short of 1609.3 m, and
        // 1620 m ends the run.
        fix(20, 1000);
        fix(20, 2600);
        assertFalse(button(R.id.sixtyButton).isEnabled());
        fix(20, 2620);
        assertTrue(button(R.id.sixtyButton).isEnabled());
    }

    @Test
    public void cancelStopsTheRunAndRestoresTheButtons() throws InterruptedException {
        showPage(true);
        fix(5, 0);
        button(R.id.qtrButton).performClick();
        fix(5, 5);
        // A second press on the running button cancels the run.
        button(R.id.qtrButton).performClick();
        assertEquals("1/4 MILE", button(R.id.qtrButton).getText().toString());
        assertArrayEquals(new boolean[]{true, true, true}, enabled());
        double time = gauge(R.id.timeGauge);
        fix(5, 10);
        // After the cancel, a further fix leaves the time where it was.
        assertEquals(time, gauge(R.id.timeGauge), 0);
    }

    @Test
    public void withoutPermissionTheAppAsksAndLeavingThePageOrTheScreenStopsUpdates() {
        showPage(false);
        // Without the permission, the page asks for it and registers no listener.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.main.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, locationListeners());

        // Leaving and coming back, now with the permission, registers exactly one listener.
        pager.setCurrentItem(0);
        showPage(true);
        assertEquals(1, locationListeners());
        // Pausing must remove the listener and leave no task waiting on the looper.
        host.main.pause();
        assertEquals(0, locationListeners());
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
        host.main.resume();
        assertEquals(1, locationListeners());
        // Leaving the page also removes the listener, even while the activity is resumed.
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, locationListeners());
    }
}
