/*
 * Measures timed runs from GPS fixes: 0-60 mph, quarter mile and one mile. While the fragment is
 * visible, fused location updates feed lastLocation and an acceleration estimate through the
 * callback, and a Handler calls tick every 100 ms to show an extrapolated speed and drive a
 * three-state machine. A button press picks a doneTest predicate and moves the state from
 * notMeasuring to waiting. tick then moves it to running once the fix speed reaches 1 m/s, and
 * back to notMeasuring when doneTest passes. Location updates and the timer stop whenever the
 * fragment is paused or hidden.
 */
package com.taltelin.scorcherconnect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

public class PerformanceFragment extends BTScorcherFragment {
    /**
     * Multiplying m/s by this gives mph: 26.82 m/s × 2.23694 ≈ 60 mph, the 0-60 finish line.
     */
    final private float MPS_TO_MPH = 2.23694f;
    /**
     * Metres in one mile; the quarter-mile test uses a quarter of it, 402.335 m.
     */
    final private float MI_TO_M = 1609.34f;

    private FusedLocationProviderClient locClient;
    private Location lastLocation;
    /**
     * Change in fix speed per millisecond between the last two fixes, in (m/s)/ms, so tick can
     * multiply it directly by elapsed milliseconds.
     */
    private double acceleration = 0;
    /**
     * Fix the run's distance is measured from. It is reset on every tick while waiting, so it ends
     * up as the last fix seen before the speed reached 1 m/s.
     */
    private Location startLocation;
    /**
     * Fix time of startLocation in epoch milliseconds, compared against the wall clock in tick.
     */
    private long startTime;
    private Button qtrButton;
    private Button sixtyButton;
    private Button mileButton;
    /**
     * Button of the run in progress and its label, restored when the run finishes.
     */
    private Button runButton;
    private String runButtonText;
    private TextGaugeView speedGauge;
    private TextGaugeView timeGauge;
    interface Predicate<T> {
        boolean test(T arg);
    }

    /**
     * Each start method replaces it before calling startPerformance, and it is only read in the
     * running state, which is reachable only after one of those calls.
     */
    private Predicate<Location> doneTest; // Function to determine when we are done
    private PerformanceState state = PerformanceState.notMeasuring;

    enum PerformanceState { notMeasuring, waiting, running}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_performance, container, false);

        qtrButton = view.findViewById(R.id.qtrButton);
        sixtyButton = view.findViewById(R.id.sixtyButton);
        mileButton = view.findViewById(R.id.mileButton);
        speedGauge = view.findViewById(R.id.speedGauge);
        timeGauge = view.findViewById(R.id.timeGauge);
        gauge1 = view.findViewById(R.id.gauge1);
        gauge2 = view.findViewById(R.id.gauge2);

        gauge1.setFormatString("%.0f");
        gauge2.setFormatString("%.0f");
        speedGauge.setMaximum(255);
        speedGauge.setTitle("Speed");
        speedGauge.setUnits("MPH");
        timeGauge.setMaximum(1000);
        // Precision 1 shows one decimal place, so 12.34 s appears as 12.3.
        timeGauge.setFormatString("%.01f");
        timeGauge.setTitle("Time");
        timeGauge.setUnits("s");

        Typeface buttonFont = Typeface.createFromAsset(getContext().getAssets(), "Plateia Bold.ttf");

        qtrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startQuarter();
            }
        });
        qtrButton.setTypeface(buttonFont);

        mileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startMile();
            }
        });
        mileButton.setTypeface(buttonFont);

        sixtyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSixty();
            }
        });
        sixtyButton.setTypeface(buttonFont);

        attachRadioButtonListeners(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // location updates stopped in onPause start again
        if (locClient != null) setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // locClient stays non-null here, which is what lets onResume restart updates by calling
        // setUserVisibleHint(true).
        if (locClient != null) locClient.removeLocationUpdates(callback);
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Without fine-location permission nothing starts: either a toast explains why or the
        // system prompt is shown. The method returns before the timer is posted, so the gauges
        // stay still until setUserVisibleHint(true) runs again with permission granted.
        if (isVisibleToUser) {
            // Start requesting location updates
            if (ContextCompat.checkSelfPermission(getMainActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(getContext(), "Must turn on location services in settings for performance measurements.", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(getMainActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                }
                return;
            }

            // A new client is made on every visible call. Fixes come about once a second, which is
            // why tick extrapolates speed between them.
            locClient = new FusedLocationProviderClient(getContext());
            LocationRequest request = new LocationRequest();
            request.setInterval(1000);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


            try {
                // A null Looper delivers callbacks on the calling thread, here the main thread, so
                // callback and tick share fields without locking.
                locClient.requestLocationUpdates(request, callback, null);
                Log.d("FOO", "Requested location updates");
            } catch (SecurityException e) {
                Log.d("FOO", "Do not have permission to do location request");
                // Clearing locClient keeps onPause and onResume from acting on a client that has
                // no request.
                locClient = null;
            }
            // The timer starts even if the request failed; while lastLocation is null, tick only
            // re-posts itself.
            timerHandler.postDelayed(timerRunnable, 0);
        } else {

            if (locClient != null) {
                // Stop location updates since we aren't the visible fragment
                locClient.removeLocationUpdates(callback);
                locClient = null;
            }
            timerHandler.removeCallbacks(timerRunnable);

        }
    }

    private void disableButtons() {
        qtrButton.setEnabled(false);
        mileButton.setEnabled(false);
        sixtyButton.setEnabled(false);
    }

    private void enableButtons() {
        qtrButton.setEnabled(true);
        mileButton.setEnabled(true);
        sixtyButton.setEnabled(true);
    }

    private void tick() {
        if (lastLocation != null) {
            // Update the speed and time gauges with the last location. For speed update, we use
            // the acceleration we calculated to predict the speed before receiving another location fix
            long curTime = System.currentTimeMillis();
            long deltaT_ms = curTime - lastLocation.getTime();
            // Example: fixes at 10 then 12 m/s, 1000 ms apart, give an acceleration of 0.002. Then
            // 500 ms after the second fix the gauge shows 12 + 0.002 × 500 = 13 m/s, about 29.1
            // mph. Predictions below zero are clamped to 0.
            double speedMPS = lastLocation.getSpeed() + (acceleration * deltaT_ms);
            speedMPS = Math.max(0, speedMPS);
            double speedMPH = speedMPS * MPS_TO_MPH;
            speedGauge.setValue(speedMPH);
            switch (state) {
                case notMeasuring:
                    // This branch is what re-enables all three buttons after a run finishes, since
                    // the finish branch only restores the label.
                    enableButtons();
                    break;
                case waiting:
                    // While waiting, wait until speed > X
                    startLocation = lastLocation;
                    startTime = startLocation.getTime();
                    timeGauge.setValue(0);
                    // The start needs the fix's own speed, not the extrapolated one, to reach 1
                    // m/s (about 2.2 mph). startLocation stays at this fix when the state
                    // switches.
                    if (lastLocation.getSpeed() >= 1.0)
                        state = PerformanceState.running;
                    break;
                case running:
                    // While running, record the distance and time until hit a threshold
                    double dt_sec = (curTime - startTime)/1000.0;
                    timeGauge.setValue(dt_sec);
                    // doneTest sees only the latest real fix, so a run ends on the first fix past
                    // the threshold.
                    if (doneTest.test(lastLocation)) {
                        // Done with the run!
                        state = PerformanceState.notMeasuring;
                        runButton.setText(runButtonText);

                    }
                    break;
                default:
                    break;
            }
        }
        // Re-posting at the end keeps a 100 ms loop going until removeCallbacks runs in onPause or
        // on hide.
        timerHandler.postDelayed(timerRunnable, 100);
    }

    /**
     * Toggles a run. From notMeasuring it arms waiting, labels the pressed button Cancel and
     * leaves it as the only enabled button. From waiting or running the same press cancels and
     * restores the label and buttons. Because only the armed button is enabled mid-run,
     * pressedButton there is runButton.
     */
    private void startPerformance(Button pressedButton, String originalText) {
        switch (state) {
            case waiting:
            case running:
                state = PerformanceState.notMeasuring;
                pressedButton.setText(originalText);
                enableButtons();
                break;
            case notMeasuring:
                state = PerformanceState.waiting;
                runButton = pressedButton;
                runButtonText = originalText;
                pressedButton.setText("Cancel");
                disableButtons();
                pressedButton.setEnabled(true);
                break;
        }
    }

    private void startSixty() {
        doneTest = new Predicate<Location>() {
            @Override
            public boolean test(Location l) {
                return l.getSpeed()*MPS_TO_MPH >= 60.0 /* mph */;
            }
        };
        startPerformance(sixtyButton,"0-60");
    }

    private  void startQuarter() {
        doneTest = new Predicate<Location>() {
            @Override
            public boolean test(Location l) {
                // Straight-line distance from startLocation, not distance travelled along the
                // path.
                return l.distanceTo(startLocation) >= 402.335f /* m */;
            }
        };
        startPerformance(qtrButton,"1/4 MILE");
    }

    private  void startMile() {
        doneTest = new Predicate<Location>() {
            @Override
            public boolean test(Location l) {
                return l.distanceTo(startLocation) >= MI_TO_M;
            }
        };

        startPerformance(mileButton,"1 MILE");
    }

    private LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location newLocation = locationResult.getLastLocation();
            if (newLocation == null) return;
            // The first fix only sets lastLocation; acceleration keeps its previous value, which
            // is 0 at start.
            if (lastLocation != null) {
                acceleration = (newLocation.getSpeed() - lastLocation.getSpeed()) /
                        (newLocation.getTime() - lastLocation.getTime());
            }
            lastLocation = newLocation;
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment, so tick runs on that thread.
     */
    private Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            PerformanceFragment.this.tick();
        }
    };
}
