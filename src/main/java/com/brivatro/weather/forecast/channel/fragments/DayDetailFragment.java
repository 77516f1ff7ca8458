/*
 * Shows the days of one place's forecast with a chosen day. newInstance puts the place, zone,
 * coordinates and chosen time in the arguments; onViewCreated calls refreshData, which starts a
 * LoadTask that reads the cached forecast off the main thread. A cache miss with network shows a
 * loading dialog and requests the forecast with this fragment as callback; onSuccess then starts
 * another LoadTask that parses, stamps and caches the reply before it is shown. The arguments are
 * the shared state: a day tap rewrites KEY_TIME and redraws, and each new load cancels the one
 * before.
 */
package com.brivatro.weather.forecast.channel.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.adapters.DayForecastAdapter;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.forecast.channel.network.WeatherClient;
import com.brivatro.weather.forecast.channel.utils.AppUtil;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;
import com.brivatro.weather.fragments.BaseFragment;
import com.brivatro.weather.models.Weather.DataDay;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.RequestType;

import java.util.ArrayList;

/**
 * One day of a place: the title names the place and the day, the list shows the forecast days
 * with the chosen one scrolled into view; tapping a day's name chooses it. The forecast is the one
 * cached under "lat,lng", requested when none is cached.
 */
public class DayDetailFragment extends BaseFragment implements ForecastItemListener {

    /**
     * Last forecast shown; day taps index into its daily data.
     */
    private WeatherEntity weatherEntity;
    /**
     * Kept so a refresh or the view's destruction can cancel a load still running.
     */
    private LoadTask loadTask;

    /**
     * time must equal a day's getTime() exactly for that day to be chosen; otherwise the first day
     * is.
     */
    public static DayDetailFragment newInstance(String addressName, String timezone, double lat, double lng, long time) {
        DayDetailFragment fragment = new DayDetailFragment();
        Bundle args = new Bundle();
        args.putString("KEY_ADDRESS_NAME", addressName);
        args.putString("KEY_TIMEZONE", timezone);
        args.putDouble("KEY_LAT", lat);
        args.putDouble("KEY_LNG", lng);
        args.putLong("KEY_TIME", time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day_detail, container, false);
        ((RecyclerView) view.findViewById(R.id.rv_day_detail)).setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshData();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no result reaches a view that is gone.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    /** Reads the cached forecast again (off the main thread) and redraws with the current units. */
    public void refreshData() {
        if (getView() == null || getContext() == null || getArguments() == null) {
            return;
        }
        if (loadTask != null) {
            // The older load is dropped so its result cannot overwrite a newer one.
            loadTask.cancel(true);
        }
        // A null response makes the task read the cache rather than parse.
        loadTask = new LoadTask(getContext(), getKey(), null);
        loadTask.execute();
    }

    private String getKey() {
        return DialogUtils.getLocationKey(getArguments().getDouble("KEY_LAT"), getArguments().getDouble("KEY_LNG"));
    }

    /** Shows the forecast's days, the chosen one (KEY_TIME) named in the title and scrolled to. */
    private void showDays(WeatherEntity entity) {
        if (getView() == null || entity == null || entity.getDaily() == null) {
            return;
        }
        weatherEntity = entity;
        Bundle args = getArguments();
        // The forecast's own zone wins; the argument's zone is used only for a forecast without
        // one.
        String timezone = entity.getTimezone() != null ? entity.getTimezone() : args.getString("KEY_TIMEZONE");
        ArrayList<DataDay> days = entity.getDaily().getData();
        long time = args.getLong("KEY_TIME");
        int selected = 0;
        // The loop does not stop at a match, so the last equal time wins; e.g. days at t0, t1, t2
        // with KEY_TIME t1 give selected 1, and no match leaves 0.
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).getTime() == time) {
                selected = i;
            }
        }
        ((TextView) getView().findViewById(R.id.tv_day_detail_title)).setText(args.getString("KEY_ADDRESS_NAME") + "\n"
                + AppUtil.formatDayName(time, timezone, getContext()) + ", " + DialogUtils.formatDayDate(time, timezone, getContext()));
        RecyclerView dayList = (RecyclerView) getView().findViewById(R.id.rv_day_detail);
        dayList.setAdapter(new DayForecastAdapter(getContext(), days, timezone, isFahrenheit(), null, this));
        dayList.scrollToPosition(selected);
    }

    /** A tap on a day's name makes it the chosen day. */
    @Override
    public void onDayItemClick(View v, int index, boolean isLongPressed) {
        // Nothing happens before a forecast is shown or for an index past its days.
        if (weatherEntity != null && index < weatherEntity.getDaily().getData().size()) {
            // Written into the arguments, so a later refreshData or a recreated view keeps this
            // day.
            getArguments().putLong("KEY_TIME", weatherEntity.getDaily().getData().get(index).getTime());
            showDays(weatherEntity);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        WeatherUtils.dismissLoading();
        // Only weather replies are used; parsing and caching happen off the main thread in the
        // LoadTask.
        if (requestType == RequestType.WEATHER_REQUEST && getContext() != null && getArguments() != null) {
            loadTask = new LoadTask(getContext(), getKey(), response);
            loadTask.execute();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.dismissLoading();
        // A null or empty message shows nothing, but the loading dialog is dismissed either way.
        if (message != null && !message.isEmpty()) {
            showErrorMessage(message);
        }
    }

    /**
     * Off the main thread: without a response, reads the forecast cached under the key; with one,
     * parses it and caches it. Back on the main thread it shows the forecast, or requests it when
     * nothing was cached.
     */
    private class LoadTask extends AsyncTask<Void, Void, WeatherEntity> {
        private final Context context;
        private final String key;
        private final String response;
        private final String addressName;

        LoadTask(Context context, String key, String response) {
            // The application context serves the preferences and the network check, which need no
            // screen.
            this.context = context.getApplicationContext();
            this.key = key;
            this.response = response;
            // Read here on the main thread; doInBackground names the saved forecast with it.
            this.addressName = getArguments().getString("KEY_ADDRESS_NAME");
        }

        @Override
        protected WeatherEntity doInBackground(Void... params) {
            if (response == null) {
                return ApplicationModules.getInstants().getWeatherData(context, key);
            }
            WeatherEntity entity = WeatherUtils.parseWeather(response);
            if (entity != null) {
                entity.setAddressFormatted(addressName);
                // Stamped so clearOldDataOfHourlyWeather drops it once it is over 24 hours old.
                entity.setUpdatedTime(System.currentTimeMillis());
                ApplicationModules.getInstants().saveWeatherData(context, key, entity);
            }
            return entity;
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // The fragment may have lost its view while the task ran.
            if (getView() == null) {
                return;
            }
            if (entity != null) {
                showDays(entity);
            } else if (response == null && WeatherUtils.isNetworkAvailable(context)) {
                WeatherUtils.showLoading(getActivity(), getString(R.string.alert_loading_data));
                // This fragment is the callback, so the reply arrives at onSuccess or onError.
                new WeatherClient(DayDetailFragment.this).requestWeather(getArguments().getDouble("KEY_LAT"),
                        getArguments().getDouble("KEY_LNG"), 0L);
            } else if (response == null) {
                // With no cache and no network, only this message shows.
                showErrorMessage(getString(R.string.network_not_found));
            }
        }
    }
}
