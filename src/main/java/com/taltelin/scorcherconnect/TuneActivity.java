/*
 * Hosts the tune editor and, when launched with a data URI, writes a map file to the Bluetooth
 * device. A retained BluetoothServiceFragment holds the bound BluetoothService so the reference
 * outlives activity recreation. The binding is made through the application context, so it is not
 * tied to one activity instance. Once the service connects and reports connected, any pending map
 * is extracted and sent first, then data flow is turned off and tune data is requested. Screen
 * orientation is locked while the activity is resumed.
 */
package com.taltelin.scorcherconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class TuneActivity extends AppCompatActivity {
    private final String disclaimerMessage = "Custom tuning should only be performed with the ignition in the " +
            "“run” position and engine off.  Configuring the tunes outside the default values may cause drivability issues and/or check engine lights to occur.";
    private Uri newMapUri;
    private boolean serviceBound;

    private BluetoothServiceFragment serviceFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        // A non-null data URI means a map file to write; it also suppresses the disclaimer dialog
        // in onResume.
        newMapUri = startIntent.getData();

        setContentView(R.layout.activity_tune);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();
        serviceFragment = (BluetoothServiceFragment) fm.findFragmentByTag(BluetoothServiceFragment.FRAG_TAG);

        // If the Fragment is null
        if (serviceFragment == null) {
            // Binding happens only on first creation. After a configuration change the fragment is
            // found by tag and keeps whatever service it was given.
            serviceFragment = new BluetoothServiceFragment();
            fm.beginTransaction().add(serviceFragment, BluetoothServiceFragment.FRAG_TAG).commit();

            Intent serviceIntent = new Intent(this, BluetoothService.class);
            serviceBound = getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        // the retained fragment keeps the service across a configuration change
        if (serviceBound && !isChangingConfigurations()) {
            getApplicationContext().unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Extracts 96 bytes from the map file by taking one byte in seven: offsets 0, 7, 14 … 665 of
     * the first 672 bytes. If the file is shorter, the remaining bytes stay zero. The result
     * dialog is shown through runOnUiThread.
     */
    private void readAndSendMap(Uri mapUri) {
        String message;
        try (InputStream stream = getContentResolver().openInputStream(mapUri)) {
            final int MAP_SIZE = 96;
            final int OFFSET = 7; // Every 7th byte of the map file is the data we need
            byte[] map_digital_4_bytes = new byte[MAP_SIZE*OFFSET];

            // Read the entire file: a stream may give it in pieces
            int read = 0, n;
            // Stops when the buffer is full or when read returns 0 or -1 at end of stream.
            while (read < map_digital_4_bytes.length
                    && (n = stream.read(map_digital_4_bytes, read, map_digital_4_bytes.length - read)) > 0)
                read += n;

            byte[] ppot_bytes = new byte[MAP_SIZE];
            for (int i = 0; i < MAP_SIZE; i++)
                ppot_bytes[i] = map_digital_4_bytes[OFFSET*i];

            getBtService().sendMap(ppot_bytes); // Send the extracted data for the new map
            message = "New Map Written";
        } catch (IOException e) {
            Log.e("GAUGE", e.toString());
            message = "Map failed to write";
        }

        // Copied to an effectively final local because the lambda cannot capture message, which is
        // assigned in two branches.
        String finalMessage = message;
        runOnUiThread(() -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TuneActivity.this)
                    .setMessage(finalMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            dialogBuilder.show();
        });
    }

    private int originalOrientation;
    @Override
    protected void onResume() {
        super.onResume();
        if (newMapUri == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TuneActivity.this)
                    .setTitle("Disclaimer")
                    .setMessage(disclaimerMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialogBuilder.show();
        }

        // Saved so onPause can restore the orientation request that was in place before locking.
        originalOrientation = getRequestedOrientation();
        // SCREEN_ORIENTATION_LOCKED holds the current orientation, so rotating the device does not
        // recreate the activity while it is resumed.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setRequestedOrientation(originalOrientation);
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            TuneActivity.this.setBtService(((BluetoothService.LocalBinder) service).getService());
            if (! TuneActivity.this.getBtService().initialize()) {
                Log.e("FOO", "Unable to initialize Bluetooth");
                TuneActivity.this.finish();
            }
            if (TuneActivity.this.getBtService().getConnectionState() != BluetoothService.STATE_CONNECTED) {
                Log.e("FOO", "BLEService is not connected");
            } else {
                // The map is sent before requestTune, and newMapUri is cleared afterwards, so a
                // map is written at most once even if the service reconnects.
                if (newMapUri != null) {
                    readAndSendMap(newMapUri);
                    newMapUri = null;
                }
                // TuneSliderFragment's receiver fills its table from incoming packets that start
                // with 'C'.
                TuneActivity.this.getBtService().changeDataFlow(false);
                TuneActivity.this.getBtService().requestTune(); // Request the tune data
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Not going to do anything here.
            Log.d("FOO","BLEService disconnected");
        }
    };

    /**
     * Both accessors go through the retained fragment, so the service stays reachable from the new
     * activity after recreation.
     */
    public void setBtService(BluetoothService service) {
        serviceFragment.setService(service);
    }

    public BluetoothService getBtService() {
        return serviceFragment.getService();
    }
}
