/*
 * Looks up the device's place from its network address. requestCurrentLocation marks a lookup as
 * running, builds the IP-location URL and sends it through HttpRequest with this object as the
 * callback. The reply or the error clears the flag and is passed on to the listener. Callers can
 * check isRequesting before starting another lookup.
 */
package com.brivatro.weather.forecast.channel.network;

import android.content.Context;

import com.brivatro.weather.network.HttpRequest;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.UrlBuilder;
import com.brivatro.weather.network.WeatherCallback;

/**
 * Looks up this device's place from its network address, one lookup at a time.
 */
public class LocationClient implements WeatherCallback {

    private final RequestListener listener;
    private boolean requesting;
    /**
     * Kept so a successful reply can be tagged with it as the key; each new request overwrites it.
     */
    private String url;

    public LocationClient(RequestListener listener) {
        this.listener = listener;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestCurrentLocation(Context context) {
        requesting = true;
        url = UrlBuilder.buildLocationIpUrl();
        new HttpRequest().sendRequest(url, "CURRENT_LOCATION_IP", false, this, RequestType.CURRENT_LOCATION_IP);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        // Cleared before the listener runs, so the listener sees no lookup running and may start a
        // new one.
        requesting = false;
        listener.onRequestReply(requestType, response, url);
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String message) {
        requesting = false;
        listener.onRequestFailed(requestType, statusCode, message);
    }
}
