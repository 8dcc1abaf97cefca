package com.taltelin.scorcherconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start under Robolectric, what Android does on a phone: it grants the
 * Bluetooth permission and creates BluetoothService for the activities that bind it.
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
}
