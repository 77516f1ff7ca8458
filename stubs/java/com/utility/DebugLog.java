// Stand-in for the maker's utility library (com.utility), which cannot be had here: logging to Android's Log.
package com.utility;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "Weather";

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
