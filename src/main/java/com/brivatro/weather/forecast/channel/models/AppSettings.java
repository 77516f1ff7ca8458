package com.brivatro.weather.forecast.channel.models;

/**
 * The unit settings handed to the radar screen: "C"/"F" and the wind speed unit.
 */
public class AppSettings {
    public final String temperatureUnit;
    public final String windSpeedUnit;

    public AppSettings(String temperatureUnit, String windSpeedUnit) {
        this.temperatureUnit = temperatureUnit;
        this.windSpeedUnit = windSpeedUnit;
    }
}
