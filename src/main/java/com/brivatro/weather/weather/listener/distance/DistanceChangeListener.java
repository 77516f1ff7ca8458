package com.brivatro.weather.weather.listener.distance;

/**
 * Told when the distance unit setting changes.
 */
public interface DistanceChangeListener {
    void onDistanceUnitChanged();
}
