package com.brivatro.weather.weather.listener.temperature;

/**
 * Told when the temperature unit setting changes.
 */
public interface TemperatureChangeListener {
    void onTemperatureUnitChanged();
}
