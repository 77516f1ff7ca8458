/*
 * Routes back presses and network replies through hooks that subclasses override. Back goes
 * onBackPressed, then handleBack, then onBackAction, then the system's back. Replies of the two
 * request interfaces are forwarded: onRequestReply goes to the three-argument onRequestSuccess,
 * the two-argument onRequestSuccess to onRequestResult, and onRequestFailed to onRequestError,
 * whose defaults do nothing.
 */
package com.brivatro.weather.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatro.weather.forecast.channel.network.RequestListener;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.WeatherCallback;

/**
 * The base of every screen: back goes through handleBack and onBackAction, and the replies of
 * both request styles arrive at onRequestSuccess / onRequestError.
 */
public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherCallback,
        RequestListener {

    public Context getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    protected void handleBack() {
        onBackAction();
    }

    public void onBackAction() {
        // Calling super here, not this class's onBackPressed, ends the chain; calling the
        // overridden one would loop back into handleBack.
        super.onBackPressed();
    }

    public void onRequestSuccess(RequestType requestType, String url, String response) {
    }

    public void onRequestResult(RequestType requestType, String response) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        onRequestResult(requestType, response);
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestReply(RequestType requestType, String body, String url) {
        // The reply gives body before url; they are swapped here to fit onRequestSuccess(type,
        // url, response).
        onRequestSuccess(requestType, url, body);
    }

    @Override
    public void onRequestFailed(RequestType requestType, int code, String message) {
        // Both failure styles end in onRequestError, so a screen overrides that one method to see
        // either.
        onRequestError(requestType, code, message);
    }
}
