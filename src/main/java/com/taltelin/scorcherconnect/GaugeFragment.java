/*
 * Builds the gauge screen on top of BTScorcherFragment: onCreateView inflates the layout, binds
 * gauge1 and gauge2, wires the mode radio buttons and applies the activity's gauge theme. The
 * gauges must be bound here, before the inherited onResume starts their animations and registers
 * the receiver that feeds them.
 */
package com.taltelin.scorcherconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GaugeFragment extends BTScorcherFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gauges, container, false);
        // Instantiate gauge views
        gauge1 = view.findViewById(R.id.gauge1);
        gauge2 = view.findViewById(R.id.gauge2);
        // Both gauges show their value text with one decimal place.
        gauge1.setFormatString("%.01f");
        gauge2.setFormatString("%.01f");

        attachRadioButtonListeners(view);
        setupTheme();
        return view;
    }

    public void setupTheme() {
        GaugeTheme theme = getMainActivity().getGaugeTheme();
        gauge1.setTheme(theme);
        gauge2.setTheme(theme);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
