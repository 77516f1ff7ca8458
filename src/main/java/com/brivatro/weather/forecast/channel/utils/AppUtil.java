package com.brivatro.weather.forecast.channel.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day labels in a place's time zone (given by its id), for the day lists.
 */
public class AppUtil {

    /** The instant in the zone, e.g. "Mon" for "EEE"; a null or unknown id gives UTC. */
    public static String formatDate(long millis, String timeZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZone == null ? "UTC" : timeZone));
        return format.format(new Date(millis));
    }

    /** The full day name of a time in seconds, e.g. "Monday". */
    public static String formatDayName(long seconds, String timeZone, Context context) {
        return formatDate(seconds * 1000L, timeZone, "EEEE");
    }

    public static int getWeatherIconRes(String icon) {
        return WeatherUtils.getIconResource(icon);
    }

    public static double convertTemperature(double fahrenheit) {
        return WeatherUtils.toCelsius(fahrenheit);
    }
}
