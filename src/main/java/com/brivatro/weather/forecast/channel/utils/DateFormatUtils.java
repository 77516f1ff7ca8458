package com.brivatro.weather.forecast.channel.utils;

import android.content.Context;

/**
 * Hour and day labels of the lists; the formatting is DateTimeHelper's.
 */
public class DateFormatUtils {

    public static String formatWithPattern(long millis, int offsetMs, String pattern) {
        return DateTimeHelper.format(millis, offsetMs, pattern);
    }

    /** The full day name, e.g. "Monday". */
    public static CharSequence formatLongDate(long millis, int offsetMs, Context context) {
        return DateTimeHelper.format(millis, offsetMs, "EEEE");
    }
}
