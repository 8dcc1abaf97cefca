/*
 * Each test makes one Host and calls stop afterwards, so the app's Bluetooth thread and the Tuner
 * are gone before the next test starts. The instance fields are created in order: first the
 * service, then the Tuner, then the activity. The static helpers move the main looper either
 * without advancing its clock (waitUntil) or with the clock keeping pace with real time (run and
 * fix). Tests then read the activity's pages and the frames the Tuner received.
 */
package com.taltelin.scorcherconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Tuner;

/**
 * The host's part of a start under Robolectric, what Android does on a phone: it grants the
 * Bluetooth permission, creates BluetoothService for the activities that bind it, launches
 * MainActivity with the tuner stand-in paired, and runs the main looper while the app's Bluetooth
 * thread and the stand-ins work in real time.
 */
final class Host {
    /**
     * Field initialisers run before the constructor body, so the service is ready to bind before
     * MainActivity is built.
     */
    final BluetoothService service = startService();
    final Tuner tuner = new Tuner();
    final ActivityController<MainActivity> main;

    /** Starts the app with the tuner sending the given vehicle id and channel bytes. */
    Host(int vehicleId, int ch1, int ch2) {
        // Must come before setup, because the first packet after connecting decides which vehicle
        // is shown.
        tuner.setData(vehicleId, ch1, ch2);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static BluetoothService startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        Intent intent = new Intent(app, BluetoothService.class);
        // Makes bindService for this intent return this instance's binder, so the activities get
        // the same service the tests hold.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** The page of MainActivity's pager of the given type. */
    <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type. A missing page fails the test instead of
            // returning null.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type + " not shown");
    }

    /** The last frame with the given command that the tuner received, or null. */
    byte[] lastFrame(char command) {
        List<byte[]> frames = tuner.frames();
        for (int i = frames.size() - 1; i >= 0; i--) {
            // Byte 3 of a frame is the command, after the two '@' bytes and the length. Scanning
            // from the end finds the most recent frame.
            if (frames.get(i)[3] == command) return frames.get(i);
        }
        return null;
    }

    /** Closes MainActivity, switches the tuner off and waits until the app's Bluetooth thread has ended. */
    void stop() throws InterruptedException {
        // The activity is torn down first so it unbinds. Closing the Tuner then ends the socket
        // read. The join waits at most 10 s for that thread.
        main.pause().stop().destroy();
        tuner.close();
        Thread listener = service.socketListener;
        if (listener != null) listener.join(10000);
    }

    /** Runs what is due on the main looper, its clock held, until the condition holds; false after 10 s. */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of about 20 ms make the 10 s limit.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks already due without moving the looper clock, so delayed tasks stay
            // pending.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Feeds Android's LocationManager a GPS fix at the given speed and distance east of 0,0; then a second passes. */
    static void fix(float metersPerSecond, double metersEast) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by the metres in one degree of longitude along the equator places the fix that
        // far east, with latitude left at 0.
        fix.setLongitude(metersEast / 111319.49);
        fix.setSpeed(metersPerSecond);
        // the performance page times with the wall clock
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The following second gives the app time to take the fix before the next one arrives.
        run(1000);
    }

    /** Runs the main looper for about the given time, its clock keeping pace. */
    static void run(int millis) throws InterruptedException {
        // Steps of 50 ms, so a time that is not a multiple of 50 is cut short: 120 runs two steps,
        // or 100 ms.
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
