/*
 * Both listeners run on Volley's delivery thread, the main thread by default, so callbacks may
 * touch views.
 */
package com.brivatro.weather.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * A GET through the application's Volley queue; the body goes to onRequestSuccess, a failure to
 * onRequestError with the HTTP status (-1 when there is none).
 */
public class HttpRequest {

    public void sendRequest(String url, String tag, boolean shouldCache, final WeatherCallback callback,
                            final RequestType requestType) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onRequestSuccess(requestType, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived, as on a timeout or with no
                // connection.
                int status = error.networkResponse == null ? -1 : error.networkResponse.statusCode;
                // The ternary yields an Object, so a null message falls back to the error's
                // toString and the message passed on is never null.
                callback.onRequestError(requestType, status, String.valueOf(error.getMessage() == null ? error : error.getMessage()));
            }
        });
        // false skips Volley's cache, as WeatherRequest asks, so each forecast comes from the
        // network.
        request.setShouldCache(shouldCache);
        // The tag lets the queue's owner cancel every request sharing it; WeatherRequest uses the
        // request type's name.
        BaseApplication.getInstance().addToRequestQueue(request, tag);
    }
}
