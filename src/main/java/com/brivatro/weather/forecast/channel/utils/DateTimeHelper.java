package com.brivatro.weather.forecast.channel.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts of a place given by its offset from UTC in milliseconds.
 */
public class DateTimeHelper {

    /**
     * The instant shifted by the offset and formatted in UTC, so it reads as the place's local
     * time; e.g. 12:00 UTC with 19800000 (5.5 h) gives "17:30" for "HH:mm".
     */
    public static String format(long millis, int offsetMs, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + offsetMs));
    }

    public static String formatLocalized(long millis, int offsetMs, String pattern, Context context) {
        return format(millis, offsetMs, pattern);
    }

    /** Month and day, e.g. "Jan 05". */
    public static String formatDate(long millis, int offsetMs, Context context) {
        return format(millis, offsetMs, "MMM dd");
    }

    /** The place's time now. */
    public static String formatCurrentTime(int offsetMs, String pattern) {
        return format(System.currentTimeMillis(), offsetMs, pattern);
    }
}
