package com.brivatro.weather.forecast.channel.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.adapters.HourlyTemperatureAdapter;
import com.brivatro.weather.fragments.BaseFragment;
import com.brivatro.weather.models.Weather.DataHour;

import java.util.ArrayList;

/**
 * The hourly forecast screen: every hour of the forecast with icon and temperature. Arguments (set
 * by HomeWeatherFragment): KEY_HOURLY (ArrayList of DataHour), KEY_TIMEZONE, KEY_OFFSET (ms),
 * KEY_ADDRESS_NAME.
 */
public class HourlyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hourly, container, false);
        ((RecyclerView) view.findViewById(R.id.rv_hourly)).setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshData();
    }

    /** Re-reads the arguments and the unit settings and rebinds the list; nothing without a view. */
    @SuppressWarnings("unchecked")
    public void refreshData() {
        Bundle args = getArguments();
        if (getView() == null || getContext() == null || args == null) {
            return;
        }
        ArrayList<DataHour> hours = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        RecyclerView hourlyList = (RecyclerView) getView().findViewById(R.id.rv_hourly);
        hourlyList.setAdapter(new HourlyTemperatureAdapter(getContext(), hours != null ? hours : new ArrayList<DataHour>(),
                args.getInt("KEY_OFFSET"), isFahrenheit(), is12HourFormat(), null, null));
        if (mainActivity != null && args.getString("KEY_ADDRESS_NAME") != null) {
            mainActivity.setTitleText(args.getString("KEY_ADDRESS_NAME"));
        }
    }
}
