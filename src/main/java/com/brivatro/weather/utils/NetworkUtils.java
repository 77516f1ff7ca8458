package com.brivatro.weather.utils;

import android.content.Context;

import com.brivatro.weather.models.Weather.WeatherEntity;
import com.google.gson.Gson;
import com.utility.UtilsLib;

/**
 * Network state and the parsing of the services' replies.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * The forecast reply as an entity, or null when the body is not one.
     */
    public static WeatherEntity parseWeatherEntity(String response) {
        try {
            return new Gson().fromJson(response, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static WeatherEntity parseWeather(String response) {
        return parseWeatherEntity(response);
    }
}
