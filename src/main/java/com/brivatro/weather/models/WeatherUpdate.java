/*
 * Serializable record pairing a WeatherEntity with an integer id, a location name and a long time
 * value. Every field starts unset (0 or null) and is filled only through the setters; nothing here
 * links time to the entity's own updatedTime.
 */
package com.brivatro.weather.models;

import com.brivatro.weather.models.Weather.WeatherEntity;

import java.io.Serializable;

public class WeatherUpdate implements Serializable {

    private int _id;
    private WeatherEntity weatherData;
    private String location_name;
    private long time;

    public String getLocation_name() {
        return location_name;
    }

    public long getTime() {
        return time;
    }

    public WeatherEntity getWeatherData() {
        return weatherData;
    }

    public int get_id() {
        return _id;
    }

    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setWeatherData(WeatherEntity weatherData) {
        this.weatherData = weatherData;
    }

    public void set_id(int _id) {
        this._id = _id;
    }
}
