/*
 * Keeps the BluetoothService reference in a fragment that survives configuration changes. A
 * recreated activity can therefore take back, through getService, the same service that setService
 * stored earlier.
 */
package com.taltelin.scorcherconnect;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

public class BluetoothServiceFragment extends Fragment {
    public static final String FRAG_TAG = "BLEFragment";
    private BluetoothService mBluetoothService;

    public BluetoothService getService() {
        return mBluetoothService;
    }

    public void setService(BluetoothService mBluetoothService) {
        this.mBluetoothService = mBluetoothService;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep this fragment across configuration changes
        setRetainInstance(true);
        Log.i("FOO", "BLE Fragment Created");
    }

    @Override
    public void onDestroy() {
        Log.i("FOO", "BLE Fragment Destroyed");
        super.onDestroy();
    }
}
