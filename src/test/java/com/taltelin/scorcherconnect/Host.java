package com.taltelin.scorcherconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.Tuner;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start under Robolectric, what Android does on a phone: it grants the
 * Bluetooth permission, creates BluetoothService for the activities that bind it, and runs the
 * main looper while the app's Bluetooth thread and the stand-ins work in real time.
 */
final class Host {
    private Host() {
    }

    static BluetoothService startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        Intent intent = new Intent(app, BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Switches the tuner off and waits until the app's Bluetooth thread has ended. */
    static void stop(BluetoothService service, Tuner tuner) throws InterruptedException {
        tuner.close();
        Thread listener = service.socketListener;
        if (listener != null) listener.join(10000);
    }

    /** Runs what is due on the main looper, its clock held, until the condition holds; false after 10 s. */
    static boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            sleep(20);
        }
        return false;
    }

    /** Runs the main looper for about the given time, its clock keeping pace. */
    static void run(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
