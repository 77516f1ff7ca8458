package com.brivatro.weather.forecast.channel.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores repeated clicks: a click within 600 ms of the last accepted one is
 * dropped, so a double tap opens a screen only once.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 600;

    /** Time of the last accepted click; starts one interval back so the first click passes. */
    private long lastClickTime = -MIN_INTERVAL_MS;

    /** Called for each click that is not a quick repeat. */
    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }
}
