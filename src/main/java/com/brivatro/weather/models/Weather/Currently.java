/*
 * Carries the current conditions of a forecast reply as read-only fields; with no setters and only
 * the default constructor, Gson fills them by field name when the reply is parsed, and JSON keys
 * with no matching field are ignored.
 */
package com.brivatro.weather.models.Weather;

import java.io.Serializable;

/**
 * The weather at the time of the reply (°F, mph, inches per hour, fractions, Unix seconds).
 */
public class Currently implements Serializable {

    /**
     * Unix seconds, so a java.util.Date needs time * 1000L: 1500000000 becomes 1500000000000 ms.
     */
    private long time;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * A number missing from the reply stays 0.0, which reads the same as a reported 0.
     */
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    /**
     * Fractions from 0 to 1, as in cloudCover and precipProbability too: 0.65 means 65%.
     */
    private double humidity;
    private double cloudCover;
    private double precipProbability;
    private double windSpeed;
    private double windBearing;
    private double precipIntensity;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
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

    public double getApparentTemperature() {
        return apparentTemperature;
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

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getUvIndex() {
        return uvIndex;
    }
}
