package com.brivatro.weather.forecast.channel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.adapters.WeatherDetailsAdapter;
import com.brivatro.weather.fragments.BaseFragment;
import com.brivatro.weather.models.Weather.DataDay;

import java.util.ArrayList;

/**
 * The daily forecast screen: one detail row per day. Arguments (set by HomeWeatherFragment):
 * KEY_DAY (ArrayList of DataDay), KEY_TIMEZONE (zone id), KEY_OFFSET (ms), KEY_ADDRESS_NAME.
 */
public class DailyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily, container, false);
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
        if (getView() == null || getActivity() == null || args == null) {
            return;
        }
        ArrayList<DataDay> days = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        ListView dailyList = (ListView) getView().findViewById(R.id.lv_daily);
        dailyList.setAdapter(new WeatherDetailsAdapter(getActivity(), days != null ? days : new ArrayList<DataDay>(),
                args.getString("KEY_TIMEZONE"), args.getInt("KEY_OFFSET"), isFahrenheit(), is12HourFormat(), true));
        if (mainActivity != null && args.getString("KEY_ADDRESS_NAME") != null) {
            mainActivity.setTitleText(args.getString("KEY_ADDRESS_NAME"));
        }
    }
}
