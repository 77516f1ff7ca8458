package com.brivatro.weather.weather;

/**
 * Told when the lock screen's pager is touched.
 */
public interface PagerTouchCallback {
    void onPagerTouch();
}
