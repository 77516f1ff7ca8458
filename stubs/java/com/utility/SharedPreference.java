// Stand-in for the maker's utility library (com.utility), which cannot be had here: values in the
// app's default SharedPreferences.
package com.utility;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreference {

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }
}
