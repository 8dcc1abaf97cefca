/*
 * Builds the screen: a toolbar, a two-page pager of gauge and performance fragments, and the
 * vehicle list read from a string array. It connects a BluetoothService through a retained
 * fragment, so a recreated activity finds the same service instead of binding again. When the
 * binding arrives the service is initialised and the first bonded device whose name matches the
 * build flavour is connected. Service broadcasts then drive the rest: a connect turns the tuner's
 * data flow on, and a disconnect starts a new connect. Fragments reach the service, theme and
 * current vehicle through the public getters.
 */
package com.taltelin.scorcherconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the gauge and performance pages, and keeps the shared BluetoothService connected to the
 * paired tuner.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * One theme instance is handed to every gauge through getGaugeTheme.
     */
    private final GaugeTheme gaugeTheme =
            new GaugeTheme(R.drawable.dial, R.drawable.needle, Color.WHITE, Color.rgb(255, 152, 0));
    /**
     * Filled once in onCreate. The first entry is the vehicle used until setVehicleId picks
     * another.
     */
    private final List<Vehicle> vehicles = new ArrayList<>();
    private Vehicle currentVehicle;
    private BluetoothServiceFragment serviceFragment;
    private boolean serviceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Each array entry is a comma-separated string parsed by the Vehicle constructor. An empty
        // array makes get(0) throw.
        for (String vehicleStr : getResources().getStringArray(R.array.vehicles)) {
            vehicles.add(new Vehicle(vehicleStr));
        }
        currentVehicle = vehicles.get(0);

        ViewPager pager = findViewById(R.id.pager);
        // Position 0 is the gauge page and any other position is the performance page. getCount
        // limits the pager to those two.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new GaugeFragment() : new PerformanceFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // A fragment that is already there means the activity was recreated and the service
        // binding from the first instance still stands, so nothing is bound again.
        serviceFragment = (BluetoothServiceFragment) fm.findFragmentByTag(BluetoothServiceFragment.FRAG_TAG);
        if (serviceFragment == null) {
            serviceFragment = new BluetoothServiceFragment();
            fm.beginTransaction().add(serviceFragment, BluetoothServiceFragment.FRAG_TAG).commit();

            Intent serviceIntent = new Intent(this, BluetoothService.class);
            // Binds through the application context so the binding is not tied to this activity
            // instance. serviceBound is set only in the instance that made the binding, which is
            // the only one that unbinds it.
            serviceBound = getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered on every creation and unregistered in onDestroy, so each activity instance
        // holds exactly one registration.
        IntentFilter filter = new IntentFilter(BluetoothService.ACTION_BT_CONNECTED);
        filter.addAction(BluetoothService.ACTION_BT_DISCONNECTED);
        registerReceiver(mConnectionReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TuneActivity turns the data flow off while it is open
        BluetoothService service = getBtService();
        if (service != null && service.getConnectionState() == BluetoothService.STATE_CONNECTED) {
            service.changeDataFlow(true);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mConnectionReceiver);
        // the retained fragment keeps the service across a configuration change
        if (serviceBound && !isChangingConfigurations()) {
            getApplicationContext().unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tune) {
            startActivity(new Intent(this, TuneActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service must be stored in the fragment first, because getBtService on the next
            // line reads it from there.
            serviceFragment.setService(((BluetoothService.LocalBinder) service).getService());
            // If initialisation fails, the screen closes and no connection is tried.
            if (!getBtService().initialize()) {
                Log.e("FOO", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            connectToTuner();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("FOO", "BLEService disconnected");
        }
    };

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action can only be the disconnect action registered in onCreate. It starts
            // a new connect attempt, so a dropped link is retried.
            if (BluetoothService.ACTION_BT_CONNECTED.equals(intent.getAction())) {
                getBtService().changeDataFlow(true);
            } else {
                connectToTuner();
            }
        }
    };

    /**
     * Connects to the first paired device whose name holds the flavor, case ignored.
     */
    private void connectToTuner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Takes the first match in the order the bonded set iterates. If nothing matches, the
        // method only logs, and no further attempt is made until the next disconnect broadcast.
        for (BluetoothDevice device : manager.getAdapter().getBondedDevices()) {
            String name = device.getName();
            // Devices whose name is null are skipped.
            if (name != null && name.toLowerCase().contains(BuildConfig.FLAVOR.toLowerCase())) {
                getBtService().connect(device.getAddress());
                return;
            }
        }
        Log.w("FOO", "No paired tuner found");
    }

    public GaugeTheme getGaugeTheme() {
        return gaugeTheme;
    }

    public void setVehicleId(int id) {
        // An id that matches no vehicle leaves the current vehicle unchanged.
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getId() == id) {
                currentVehicle = vehicle;
                return;
            }
        }
    }

    public Vehicle getCurrentVehicle() {
        return currentVehicle;
    }

    public BluetoothService getBtService() {
        // Reads from the retained fragment, so every activity instance sees the same service.
        // onResume checks for null, which allows for a call made before onServiceConnected has
        // run.
        return serviceFragment.getService();
    }
}
