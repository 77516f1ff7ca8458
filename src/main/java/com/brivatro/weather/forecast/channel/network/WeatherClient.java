package com.brivatro.weather.forecast.channel.network;

import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.WeatherCallback;
import com.brivatro.weather.network.WeatherRequest;

/**
 * The weather request as the home pages and widget services use it: the reply is tagged with the
 * request key (the "lat,lng" cache key) when one is set.
 */
public class WeatherClient implements WeatherCallback {

    private final RequestListener listener;
    private String requestKey;

    public WeatherClient(RequestListener listener) {
        this.listener = listener;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    /** Nothing reads whether a request is running. */
    public void setLoading(boolean loading) {
    }

    public void requestWeather(double lat, double lng, long lastUpdated) {
        new WeatherRequest(RequestType.WEATHER_REQUEST, this).requestWeather(lat, lng, lastUpdated);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        listener.onRequestReply(requestType, response, requestKey);
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String message) {
        listener.onRequestFailed(requestType, statusCode, requestKey != null ? requestKey : message);
    }
}
