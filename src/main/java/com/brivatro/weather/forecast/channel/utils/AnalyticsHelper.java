package com.brivatro.weather.forecast.channel.utils;

import android.content.Context;

import com.utility.DebugLog;

/**
 * Usage events; written to the log.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /** The country the current location was found in. */
    public static void logLocationCountry(Context context, String country) {
        DebugLog.logd("location_country: " + country);
    }
}
