package com.brivatro.weather.forecast.channel.network;

import com.brivatro.weather.network.RequestType;

/**
 * Receives the replies of WeatherClient and LocationClient: onRequestStart with the body,
 * onRequestResult with the error code on failure.
 */
public interface RequestListener {

    void onRequestStart(RequestType requestType, String body, String key);

    void onRequestResult(RequestType requestType, int code, String keyOrMessage);
}
