/*
 * Holds one hourly entry, filled by Gson by field name; a missing string stays null and a missing
 * number 0.
 */
package com.brivatro.weather.models.Weather;

import java.io.Serializable;

/**
 * One hour of the hourly forecast (°F, fractions, Unix seconds).
 */
public class DataHour implements Serializable {

    private long time;
    private String icon;
    private String precipType;
    private double temperature;
    /**
     * A fraction from 0 to 1: 0.4 is a 40% chance.
     */
    private double precipProbability;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }
}
