package com.brivatro.weather.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivatro.weather.R;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.weather.WeatherState;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

/**
 * The places the pages show and the forecasts cached for them. Forecasts are kept as JSON in their
 * own preferences file, one entry per "lat,lng" key; their readers and writers run off the main
 * thread.
 */
public class ApplicationModules {
    /** Passed to PreferenceHelper.saveKeyWeatherDataCurAllChange when the current place changed. */
    public static final boolean IS_NEED_UPDATE_CURRENT = true;

    static final String WEATHER_PREFS = "com.brivatro.weather.WEATHER_DATA";
    /** Cached forecasts older than this are dropped by clearOldDataOfHourlyWeather. */
    static final long MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    private static final ApplicationModules instance = new ApplicationModules();
    private final Gson gson = new Gson();

    public static ApplicationModules getInstants() {
        return instance;
    }

    /** The stored current-location address, or null. */
    public static Address getCurrentAddress(Context context) {
        try {
            return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The places in page order, never null: with current location on, the current address comes
     * first (an empty one named "Current location" while it is not found yet), then the saved
     * ones.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address();
            }
            if (current.getFormatted_address() == null || current.getFormatted_address().isEmpty()) {
                current.setFormatted_address(context.getString(R.string.txt_current_location));
            }
            current.isCurrentAddress = true;
            addresses.add(current);
        }
        ArrayList<Address> saved = null;
        try {
            saved = Preference.getAndress(context);
        } catch (Exception e) {
            // an unreadable list counts as empty
        }
        if (saved != null) {
            for (Address address : saved) {
                if (address != null) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    /** The forecast cached under the key, or null. */
    public WeatherEntity getWeatherData(Context context, String key) {
        if (key == null) {
            return null;
        }
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Caches the forecast under the key; it also becomes WeatherState.currentWeather. */
    public void saveWeatherData(Context context, String key, WeatherEntity weather) {
        if (key == null || weather == null) {
            return;
        }
        prefs(context).edit().putString(key, gson.toJson(weather)).commit();
        WeatherState.currentWeather = weather;
    }

    /** Drops cached forecasts updated more than 24 hours ago, and unreadable ones. */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            long updated = 0;
            try {
                UpdateTime time = gson.fromJson(String.valueOf(entry.getValue()), UpdateTime.class);
                updated = time == null ? 0 : time.updatedTime;
            } catch (Exception e) {
                // removed below
            }
            if (now - updated > MAX_AGE_MS) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(WEATHER_PREFS, Context.MODE_PRIVATE);
    }

    /** The one field of a cached forecast that the cleanup reads. */
    private static class UpdateTime {
        long updatedTime;
    }
}
