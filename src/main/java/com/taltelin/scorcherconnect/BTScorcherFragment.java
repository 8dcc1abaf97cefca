package com.taltelin.scorcherconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the two gauges and the mode radio buttons, and keeps them in step with packets broadcast
 * by BluetoothService.
 */
public class BTScorcherFragment extends Fragment {
    public static String[] modeNames = new String[]{"STOCK", "SPORT", "SPORT+", "RACE"};
    /**
     * Order matters: index i here is modeNames[i] and device mode i + 1, so RACE is button 4 and
     * mode 4.
     */
    public static List<Integer> modeButtons = Arrays.asList(
            R.id.radioButton1,
            R.id.radioButton2,
            R.id.radioButton3,
            R.id.radioButton4);
    /**
     * Set while a mode button was tapped within the last second, so incoming packets do not move
     * the radio selection back before the device reports the new mode.
     */
    protected Boolean pauseModeUpdate = false;
    protected Toast toast;
    protected GaugeView gauge1, gauge2;
    protected RadioGroup buttons;
    /**
     * Broadcast receiver for handling Bluetooth connection events
     */
    protected final BroadcastReceiver mBtUpdateReceiver = new BroadcastReceiver() {
        // Every data packet must start with this byte. Packets with any other first byte are
        // ignored.
        final static byte D = 0x44;

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final MainActivity activity = getMainActivity();

            switch (action) {
                /* Connect/disconnect */
                case BluetoothService.ACTION_BT_DISCONNECTED:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.getSupportActionBar().setTitle("Connecting...");
                            // the next connection's first packet sets the gauges and title again
                            gauge1.setTitle("");
                        }
                    });
                    break;
                /* Data Available */
                case BluetoothService.ACTION_DATA_AVAILABLE:
                    byte[] data = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);

                    // Reads bytes 0 to 6, so a shorter read holds no whole packet.
                    if (data.length < 7 || data[0] != D) {
                        break;
                    }
                    // Vehicle id: data[3] is shifted into the high byte and data[2] is added as
                    // the unsigned low byte.
                    int vehId = (data[3] << 8) + (0xff & data[2]);
                    // if gauge parameters haven't been set yet (first run) set them
                    if (gauge1.getTitle().isEmpty()) {
                        setupGaugeParameters(vehId);
                    }
                    // Masking reads the raw byte as unsigned, 0 to 255, so 0xC8 gives 200 rather
                    // than -56.
                    gauge1.setValue(0xff & data[4]);
                    gauge2.setValue(0xff & data[5]);
                    // set radio buttons (1 is index 0 etc)
                    if (data[6] < 1 || data[6] > 4) {
                        Log.e("GAUGE", "Bad button!");
                    }
                    else if (!pauseModeUpdate) {
                        int button = modeButtons.get(data[6] - 1);
                        ((RadioButton) buttons.findViewById(button)).setChecked(true);
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    };

    /**
     * Make filter for Bluetooth broadcast events
     */
    protected static IntentFilter makeBtUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_BT_CONNECTED);
        intentFilter.addAction(BluetoothService.ACTION_BT_DISCONNECTED);
        intentFilter.addAction(BluetoothService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /*
     * Setup gauge parameters for the vehicle reported in the first data packet.
     */
    private void setupGaugeParameters(int vehId) {
        // get vehicle from Main Activity
        final MainActivity mainActivity = getMainActivity();
        // Set proper vehicle Id
        mainActivity.setVehicleId(vehId);
        final Vehicle vehicle = mainActivity.getCurrentVehicle();
        // Set up gauge properties with current vehicle
        gauge1.setTitle(vehicle.getCh1Label());
        gauge1.setUnits(vehicle.getCh1Units());
        gauge1.setMinimum(vehicle.getCh1Min());
        gauge1.setMaximum(vehicle.getCh1Max());
        gauge1.slope = vehicle.getCh1Slope();
        gauge1.offset = vehicle.getCh1Offset();
        gauge2.setTitle(vehicle.getCh2Label());
        gauge2.setUnits(vehicle.getCh2Units());
        gauge2.setMinimum(vehicle.getCh2Min());
        gauge2.setMaximum(vehicle.getCh2Max());
        gauge2.slope = vehicle.getCh2Slope();
        gauge2.offset = vehicle.getCh2Offset();

        // Set title to vehicle name
        mainActivity.getSupportActionBar().setTitle(vehicle.getLabel());
    }

    /**
     * Setup Radio buttons with listeners
     */
    protected void attachRadioButtonListeners(View view) {
        /* Attach Radio Listeners */
        buttons = view.findViewById(R.id.radioButtonGroup);

        /* associate OnClickListener with each button */
        View.OnClickListener modeSetListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BluetoothService service = getMainActivity().getBtService();
                if (service == null) return;

                // Zero-based button index. It is sent as i + 1 to match the device's 1 to 4 mode
                // numbers.
                int i = modeButtons.indexOf(v.getId());
                // turn on "pause" boolean for 1 second and in that time
                // don't allow the radio buttons to be changed by Bluetooth
                pauseModeUpdate = true;
                // The Handler belongs to the main thread, where onClick runs, so the flag is
                // cleared on that same thread 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pauseModeUpdate = false;
                    }
                }, 1000);
                service.switchToMode(i + 1);
            }
        };
        // The same listener is attached to every child of the group, so each child must be one of
        // the four modeButtons ids.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View btn = buttons.getChildAt(i);
            btn.setOnClickListener(modeSetListener);
        }
        buttons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Cancels the previous toast so quick mode changes replace the name on screen
                // instead of queueing up.
                if (toast != null) {
                    toast.cancel();
                }
                int id = group.getCheckedRadioButtonId();
                int i = modeButtons.indexOf(id);
                final Context context = getContext();

                // Make the mode name twice as big for easy viewing
                String str = modeNames[i];
                SpannableStringBuilder cs = new SpannableStringBuilder(str);
                cs.setSpan(new RelativeSizeSpan(2f), 0, str.length(), 0);

                toast = Toast.makeText(context, cs, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Animations and the receiver start here and stop in onPause. Registration and unregistration
     * must stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onResume() {
        super.onResume();

        // restart the animations
        gauge1.startAnimation();
        gauge2.startAnimation();

        // register broadcast receiver with intent filters
        getActivity().registerReceiver(mBtUpdateReceiver, makeBtUpdateIntentFilter());
    }

    /**
     * Must undo everything onResume did, in the same pairing.
     */
    @Override
    public void onPause() {
        super.onPause();

        // stop the animations
        gauge1.stopAnimation();
        gauge2.stopAnimation();

        // unregister broadcast receiver
        getActivity().unregisterReceiver(mBtUpdateReceiver);
    }

}
