/*
 * Edits a 3×3 tune table: one row per performance mode, chosen by the radio group, and one
 * percentage per load level, shown on three vertical sliders from 0 to 120. values is the single
 * source that updateSliders displays. It is changed by slider moves, by the defaults menu item and
 * by Bluetooth broadcasts whose payload starts with 'C'. The receiver is registered only between
 * onResume and onPause. The write item sends the whole table through the host TuneActivity's
 * service and closes the activity.
 */
package com.taltelin.scorcherconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TuneSliderFragment extends Fragment {
    /**
     * Only the first three labels, the value readouts, are updated by updateSliders; the rest only
     * get the font.
     */
    static final public int LABEL_IDS[] = {R.id.lowText, R.id.medText, R.id.highText, R.id.lowTextLbl, R.id.medTextLbl, R.id.highTextLbl, R.id.loadLbl};
    static final public int BAR_IDS[] = {R.id.lowBar, R.id.medBar, R.id.highBar};
    private final String helpString = "Customize tune for your Scorcher blue app\n" +
            "\n" +
            "You can create custom tunes for each performance switch setting, Sport(yellow), Sport+(orange), and Race(red)\n" +
            "\n" +
            "Once you select which tune you would like to adjust, you can use the sliders to change to tune to you driving style or liking\n" +
            "\n" +
            "The sliders read from 0 to 120% this is a multiplier to the scorcher blue tune at the given engine load conditions.\n" +
            "\n" +
            "The first slider changes the Low engine load conditions, like initial acceleration, will change throttle response and turbo lag/spool\n" +
            "\n" +
            "The Second slider changes Mid-range engine load conditions, like light acceleration or cruising.\n" +
            "\n" +
            "The third slider change High engine load conditions, like heavy acceleration.\n" +
            "\n" +
            "Note: If you take the slider over 100 percent there could be a chance of drivability issues and/or check engine lights\n" +
            "\n";

    private TextView modeLabel;
    /**
     * Rows follow the radio buttons' order in the group; columns follow BAR_IDS: low, mid and high
     * load.
     */
    private byte defaultValues[][] = {{33, 33, 33}, {66, 66, 66}, {100, 100, 100}}; // one table in the list per mode
    /**
     * Working copy that writeClicked sends. It starts equal to the defaults but is a separate
     * array, so edits never touch defaultValues.
     */
    private byte values[][] = {{33, 33, 33}, {66, 66, 66}, {100, 100, 100}};
    private ArrayList<TextView> labels;
    private ArrayList<VerticalSeekBar> bars;
    private RadioGroup group;

    private static IntentFilter makeBtUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private final BroadcastReceiver mBtUpdateReceiver = new BroadcastReceiver() {
        // First byte of a tune packet; the nine table bytes follow it row by row.
        final static byte TUNE_HEADER = 'C';

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothService.ACTION_DATA_AVAILABLE:
                    final byte packet[] = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);
                    if (packet == null || packet.length == 0)
                        break;
                    if (packet[0] == TUNE_HEADER) {
                        // The required length is 1 header byte plus one byte per cell, 10 for the
                        // 3×3 table. Shorter packets are dropped, and bytes past the tenth are
                        // ignored.
                        int expectedLength = 1;
                        for (byte[] row : values)
                            expectedLength += row.length;
                        if (packet.length < expectedLength) {
                            Log.w("GAUGE", "Tune packet too short");
                            break;
                        }
                        int packet_i = 1;
                        // Fills row by row: packet[1..3] become mode 0, packet[4..6] mode 1 and
                        // packet[7..9] mode 2.
                        for (int i = 0; i < values.length; i++)
                            for (int j = 0; j < values[i].length; j++)
                                values[i][j] = packet[packet_i++];
                        Log.i("GAUGE","Got tune packet");
                        // The whole table is filled before this call, so the refresh shows the
                        // complete new packet.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TuneSliderFragment.this.updateSliders();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };
    public TuneSliderFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tune_slider, container, false);
        setHasOptionsMenu(true);
        modeLabel = view.findViewById(R.id.modeLabel);

        Typeface activityFont = Typeface.createFromAsset(getContext().getAssets(), "Plateia Bold.ttf");
        modeLabel.setTypeface(activityFont);

        labels = new ArrayList<TextView>();
        bars = new ArrayList<VerticalSeekBar>();
        for (int labelID: LABEL_IDS) {
            TextView t = view.findViewById(labelID);
            t.setTypeface(activityFont);
            labels.add(t);
        }
        for (int barID: BAR_IDS) {
            VerticalSeekBar b = view.findViewById(barID);
            // 120 is the top of the 0-120% range and still fits the signed byte each value is
            // stored in, which holds up to 127.
            b.setMax(120);
            b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The bar's position in bars picks the column, and the checked radio button
                    // picks the row. updateSliders then sets each bar from values, so re-entering
                    // this listener only writes numbers already stored.
                    values[selectedMode()][bars.indexOf(seekBar)] = (byte) progress;
                    updateSliders();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            bars.add(b);
        }

        group = view.findViewById(R.id.radioButtonGroup);
        // The starting mode is whichever position radioButton2 has among the group's children.
        group.check(R.id.radioButton2);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                updateSliders();
                updateModeLabel();
            }
        });
        // Called once here because the checked-change listener is attached after check(), so it
        // did not fire for the initial selection.
        updateSliders();
        updateModeLabel();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tune, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exit:
                getActivity().finish();
                break;
            case R.id.help:
                showhelp();
                break;
            case R.id.defaultTune:
                defaultClicked();
                break;
            case R.id.write:
                writeClicked();
                break;
            default:
                break;
        }
        // Items handled above still return the superclass result.
        return super.onOptionsItemSelected(item);
    }
    private void showhelp(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Tune Help")
                .setMessage(helpString)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialogBuilder.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so packets that arrive while paused are not applied.
        getActivity().registerReceiver(mBtUpdateReceiver, makeBtUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBtUpdateReceiver);
    }

    public void defaultClicked() {
        Log.i("GAUGE","defaultClicked");
        // Copied cell by cell so values keeps its own arrays; assigning the array instead would
        // make later slider moves change the defaults too.
        for (int i = 0; i < defaultValues.length; i++)
            for (int j = 0; j < defaultValues[i].length; j++)
                values[i][j] = defaultValues[i][j];
        updateSliders();
    }

    public void writeClicked() {
        Log.i("GAUGE","writeClicked");
        TuneActivity activity = (TuneActivity) getActivity();
        // Sends all three modes, not just the one on screen, then closes the tune screen.
        activity.getBtService().sendTune(values);
        Toast toast = Toast.makeText(getContext(), "New Tune Written", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
        activity.finish();
    }

    private void updateModeLabel() {
        // modeNames is indexed one past the mode row.
        modeLabel.setText(GaugeFragment.modeNames[selectedMode()+1]);
    }
    private void updateSliders() {
        int mode = selectedMode();
        // Fixed at three columns, matching the three bars and the first three labels.
        for (int i = 0; i < 3; i++) {
            labels.get(i).setText(Integer.toString(values[mode][i]));
            bars.get(i).setProgress(values[mode][i]);
        }
    }

    private int selectedMode() {
        // The mode is the checked button's position among the group's children, so the layout
        // order of the radio buttons decides which row of values is edited.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
