package com.brivatro.weather.network;

import android.net.Uri;

import com.brivatro.weather.R;

/**
 * Builds the addresses of the weather, geocoding and IP-location services from the base URL
 * setting (the string resource base_url).
 */
public class UrlBuilder {

    private static String baseUrl() {
        return BaseApplication.getInstance().getString(R.string.base_url);
    }

    public static String buildWeatherUrl(double lat, double lng) {
        return baseUrl() + "forecast/" + lat + "," + lng;
    }

    public static String buildAddressUrl(double lat, double lng) {
        return baseUrl() + "geocode/json?latlng=" + lat + "," + lng;
    }

    public static String buildSearchAddressUrl(String address) {
        return baseUrl() + "geocode/json?address=" + Uri.encode(address);
    }

    public static String buildLocationIpUrl() {
        return baseUrl() + "ip";
    }
}
