package com.brivatro.weather.network;

/**
 * What a request is for; the callbacks tell their replies apart by it.
 */
public enum RequestType {
    WEATHER_REQUEST,
    CURRENT_LOCATION_IP,
    NOTIFI_WEATHER,
    LOCK_WEATHER,
    WIDGET_WEATHER,
    ADDRESS_DETAILS,
    LOCATION_REQUEST
}
