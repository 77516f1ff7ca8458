package com.brivatro.weather.forecast.channel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.fragments.BaseFragment;

/**
 * The weather alerts screen. The forecast carries no alerts, so it says there are none.
 */
public class AlertsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshData();
    }

    /** Redraws the text; nothing without a view. */
    public void refreshData() {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.tv_alerts)).setText(R.string.txt_no_alerts);
        }
    }
}
