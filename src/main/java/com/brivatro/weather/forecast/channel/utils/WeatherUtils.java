package com.brivatro.weather.forecast.channel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.brivatro.weather.R;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.utils.NetworkUtils;
import com.utility.DebugLog;

/**
 * The home of the weather value jobs: unit conversions from the server's units (°F, mph, in/h,
 * hPa), the condition icon and background, the wind direction and the summary text. The other
 * utility classes call these.
 */
public class WeatherUtils {

    private static final String[] CONDITIONS = {"clear-day", "clear-night", "rain", "snow", "sleet",
            "wind", "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
    private static final int[] ICONS = {R.drawable.ic_clear_day, R.drawable.ic_clear_night,
            R.drawable.ic_rain, R.drawable.ic_snow, R.drawable.ic_sleet, R.drawable.ic_wind,
            R.drawable.ic_fog, R.drawable.ic_cloudy, R.drawable.ic_partly_cloudy_day,
            R.drawable.ic_partly_cloudy_night};
    private static final int[] BACKGROUNDS = {R.drawable.bg_clear_day, R.drawable.bg_clear_night,
            R.drawable.bg_rain, R.drawable.bg_snow, R.drawable.bg_sleet, R.drawable.bg_wind,
            R.drawable.bg_fog, R.drawable.bg_cloudy, R.drawable.bg_partly_cloudy_day,
            R.drawable.bg_partly_cloudy_night};
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** The one loading dialog on screen, if any. */
    private static ProgressDialog loadingDialog;

    public static void showLoading(Context context, String message) {
        dismissLoading();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /** Safe when no dialog is showing. */
    public static void dismissLoading() {
        if (loadingDialog != null) {
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            loadingDialog = null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static WeatherEntity parseWeather(String response) {
        return NetworkUtils.parseWeatherEntity(response);
    }

    /** Counts the forecasts received, in the default preferences. */
    public static void countWeatherRequest(Context context) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("KEY_COUNT_WEATHER_REQUEST", prefs.getInt("KEY_COUNT_WEATHER_REQUEST", 0) + 1).apply();
    }

    /** The server's summaries are English already; null gives "". */
    public static CharSequence translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    /** "72°F", or "22°C" when the temperature toggle is off; the value comes in °F. */
    public static String formatTemperature(Context context, double fahrenheit) {
        boolean inFahrenheit = DialogUtils.isFahrenheit(context);
        return Math.round(inFahrenheit ? fahrenheit : toCelsius(fahrenheit)) + "°"
                + context.getString(inFahrenheit ? R.string.F : R.string.C);
    }

    public static double toCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        return mph * 0.44704;
    }

    public static double inchToMm(double inches) {
        return inches * 25.4;
    }

    /** hPa to whole mmHg. */
    public static long convertPressure(double hPa) {
        return Math.round(hPa * 0.750062);
    }

    /** hPa to atm with two decimals. */
    public static double pressureToAtm(double hPa) {
        return Math.round(hPa / 1013.25 * 100) / 100.0;
    }

    /** hPa to whole mbar (the same unit). */
    public static long pressureToMbar(double hPa) {
        return Math.round(hPa);
    }

    /** Position of the condition in CONDITIONS, -1 for null or unknown. */
    private static int conditionIndex(String icon) {
        for (int i = 0; i < CONDITIONS.length; i++) {
            if (CONDITIONS[i].equals(icon)) {
                return i;
            }
        }
        return -1;
    }

    public static int getIconResource(String icon) {
        int i = conditionIndex(icon);
        return i < 0 ? R.drawable.ic_cloudy : ICONS[i];
    }

    public static int getBackgroundResource(String icon) {
        int i = conditionIndex(icon);
        return i < 0 ? R.drawable.bg1 : BACKGROUNDS[i];
    }

    /** 16-point compass name of a bearing in degrees, e.g. 20 gives "NNE". */
    public static CharSequence getWindDirection(double degrees, Context context) {
        double d = ((degrees % 360) + 360) % 360;
        return COMPASS[(int) Math.round(d / 22.5) % 16];
    }
}
