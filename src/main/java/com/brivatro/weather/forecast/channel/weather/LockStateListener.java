package com.brivatro.weather.forecast.channel.weather;

/**
 * Told when the lock screen is turned on or off; the tag names the place that changed it.
 */
public interface LockStateListener {
    void onLockStateChanged(boolean lock, String tag);
}
