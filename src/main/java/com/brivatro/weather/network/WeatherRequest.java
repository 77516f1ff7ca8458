package com.brivatro.weather.network;

/**
 * Requests the forecast for a point; the reply reaches the callback under the given type.
 */
public class WeatherRequest {

    private final RequestType requestType;
    private final WeatherCallback callback;

    public WeatherRequest(RequestType requestType, WeatherCallback callback) {
        this.requestType = requestType;
        this.callback = callback;
    }

    public void requestWeather(double lat, double lng, long lastUpdated) {
        new HttpRequest().sendRequest(UrlBuilder.buildWeatherUrl(lat, lng), requestType.name(), false, callback, requestType);
    }
}
