/*
 * Runs as a JUnit test so that Robolectric supplies Android. It reads the vehicle, channels and
 * speed from system properties with defaults. It lets the app settle for two seconds, swipes to
 * the performance page with the location permission granted, and sends three one-second fixes. It
 * then prints the toolbar title, every page's gauges and checked mode, and each frame the Tuner
 * received, formatted by describe.
 */
package com.taltelin.scorcherconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric with the tuner stand-in, lets it run a few seconds, swipes to
 * the performance page and feeds it GPS fixes for a few seconds, then prints what the screen shows
 * and the frames the tuner received. Not part of the test run:
 * mvn -q test -Dtest=Start [-Dvehicle=2 -Dch1=200 -Dch2=40 -Dspeed=10]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        // Integer.getInteger reads a system property and falls back to the default when it is
        // absent or not a number.
        Host host = new Host(Integer.getInteger("vehicle", 1), Integer.getInteger("ch1", 120), Integer.getInteger("ch2", 45));
        MainActivity main = host.main.get();
        Host.run(2000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        float speed = Float.parseFloat(System.getProperty("speed", "10"));
        for (int i = 0; i < 3; i++) {
            // Positions of 0, speed and twice speed keep the distance consistent with the speed
            // over one-second steps.
            Host.fix(speed, i * speed);
        }

        System.out.println("Toolbar: " + main.getSupportActionBar().getTitle());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof BTScorcherFragment)) continue;
            BTScorcherFragment page = (BTScorcherFragment) fragment;
            System.out.println(page.getClass().getSimpleName() + ":");
            // A page without a speed or time gauge yields null for them, and the loop skips those.
            GaugeView[] gauges = {page.gauge1, page.gauge2, page.getView().findViewById(R.id.speedGauge), page.getView().findViewById(R.id.timeGauge)};
            for (GaugeView gauge : gauges) {
                if (gauge == null) continue;
                System.out.println("  " + gauge.getTitle() + ": " + String.format(gauge.formatString, gauge.value) + " " + gauge.units);
            }
            RadioGroup modes = page.buttons;
            // No checked button gives id -1, so no view is found and "none" is printed.
            RadioButton checked = modes.findViewById(modes.getCheckedRadioButtonId());
            System.out.println("  mode: " + (checked == null ? "none" : checked.getText()));
        }
        System.out.println("Frames the tuner received:");
        for (byte[] frame : host.tuner.frames()) {
            System.out.println("  " + describe(frame));
        }
    }

    /** A frame as "@ @ 2 ~ 3 2 251 13": the command as a character, the other bytes unsigned. */
    static String describe(byte[] frame) {
        StringBuilder text = new StringBuilder("@ @");
        for (int i = 2; i < frame.length; i++) {
            // Masking with 0xff prints bytes unsigned, so a stored -5 prints as 251.
            text.append(' ').append(i == 3 ? Character.toString((char) frame[i]) : Integer.toString(frame[i] & 0xff));
        }
        return text.toString();
    }
}
