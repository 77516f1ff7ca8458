package com.brivatro.weather.forecast.channel.network;

import com.brivatro.weather.network.RequestType;

/**
 * Receives the replies of WeatherClient and LocationClient: onRequestReply with the body,
 * onRequestFailed with the error code on failure.
 */
public interface RequestListener {

    void onRequestReply(RequestType requestType, String body, String key);

    void onRequestFailed(RequestType requestType, int code, String keyOrMessage);
}
