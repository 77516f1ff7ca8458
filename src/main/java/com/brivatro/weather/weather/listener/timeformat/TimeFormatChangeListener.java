package com.brivatro.weather.weather.listener.timeformat;

/**
 * Told when the 12/24-hour time format setting changes.
 */
public interface TimeFormatChangeListener {
    void onTimeFormatChanged();
}
