package com.brivatro.weather.forecast.channel.models;

/**
 * The place that the IP-location service gives for this device's address.
 */
public class LocationNetwork {

    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
