/*
 * Gives the home screen's fragments a shared base. onAttach keeps the host when it is a
 * MainActivity, and the unit getters read the saved settings through DialogUtils. The request
 * clients' RequestListener callbacks are passed on to onSuccess and onError. Subclasses override
 * only the empty hooks they need.
 */
package com.brivatro.weather.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.network.RequestListener;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.network.RequestType;

/**
 * The base of the home screen's fragments: the host screen, the unit settings, and the replies of
 * the request clients as onSuccess / onError.
 */
public class BaseFragment extends Fragment implements RequestListener, Response.ErrorListener {

    protected MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null, so subclasses must check it before using it.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    public boolean isFahrenheit() {
        return DialogUtils.isFahrenheit(getContext());
    }

    public boolean is12HourFormat() {
        return DialogUtils.is12HourFormat(getContext());
    }

    public void showErrorMessage(String message) {
        // getContext() is null once the fragment is detached, so a reply that arrives late shows
        // no toast.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void onSuccess(RequestType requestType, String response, String extra) {
    }

    public void onError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    public void updateTemperatureUnits() {
    }

    public void updatePrecipAndWind() {
    }

    public void updateSunTimes() {
    }

    public void updateCurrentTime() {
    }

    @Override
    public void onRequestReply(RequestType requestType, String body, String key) {
        // The request's key arrives as the extra argument of onSuccess.
        onSuccess(requestType, body, key);
    }

    @Override
    public void onRequestFailed(RequestType requestType, int code, String message) {
        // A failure reaches onError with the reply's code and message unchanged.
        onError(requestType, code, message);
    }
}
