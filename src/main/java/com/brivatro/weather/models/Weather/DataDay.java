/*
 * Holds one day of a daily forecast reply; Gson fills the fields by name through the default
 * constructor, leaves a missing string null and a missing number 0, and skips JSON keys with no
 * field here.
 */
package com.brivatro.weather.models.Weather;

import java.io.Serializable;

/**
 * One day of the daily forecast (°F, mph, inches per hour, hPa, fractions, Unix seconds).
 */
public class DataDay implements Serializable {

    /**
     * time, sunriseTime and sunsetTime are Unix seconds; multiply by 1000L for milliseconds, e.g.
     * 1500000000 becomes 1500000000000.
     */
    private long time;
    private long sunriseTime;
    private long sunsetTime;
    private String icon;
    private String precipType;
    /**
     * Both bounds stay in °F as received; a Celsius display has to convert them, e.g. through
     * NetworkUtils.toCelsius.
     */
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Only the apparent maximum has a field, so any other apparent-temperature key is dropped
     * during parsing.
     */
    private double apparentTemperatureMax;
    private double dewPoint;
    /**
     * Fractions from 0 to 1, as are cloudCover and precipProbability: 0.3 means 30%.
     */
    private double humidity;
    private double cloudCover;
    private double precipProbability;
    private double windSpeed;
    private double windBearing;
    private double pressure;
    private double precipIntensity;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getPressure() {
        return pressure;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getUvIndex() {
        return uvIndex;
    }
}
