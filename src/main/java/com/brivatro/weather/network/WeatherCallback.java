package com.brivatro.weather.network;

/**
 * Receives the reply of an HttpRequest or a WeatherRequest.
 */
public interface WeatherCallback {

    void onRequestSuccess(RequestType requestType, String response);

    void onRequestError(RequestType requestType, int statusCode, String message);
}
