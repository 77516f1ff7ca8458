package com.brivatro.weather.forecast.channel.news;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The "today weather news" shown over the lock screen: on until the user turns its prompt down.
 */
public final class NewsHelper {
    private static final String KEY_NEWS_ENABLED = "KEY_TODAY_WEATHER_NEWS";

    private NewsHelper() {
    }

    public static boolean isNewsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NEWS_ENABLED, true);
    }

    /**
     * Stores whether the news stays on; the home screen passes false once the user has dismissed
     * the permission prompt often enough.
     */
    public static void setNewsEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_NEWS_ENABLED, enabled).apply();
    }
}
