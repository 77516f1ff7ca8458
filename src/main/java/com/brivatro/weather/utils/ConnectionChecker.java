/*
 * Keeps one Context so callers can ask isConnected() repeatedly; each answer is
 * NetworkUtils.isNetworkAvailable for that context at call time, never cached.
 */
package com.brivatro.weather.utils;

import android.content.Context;

/**
 * The network check for one context.
 */
public class ConnectionChecker {

    private final Context context;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
