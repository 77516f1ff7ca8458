package com.brivatro.weather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.brivatro.weather.models.CurrentLocation.CurrentLocation;
import com.google.gson.reflect.TypeToken;

/*
 * Helpers that LocationService constructs with itself.
 */

/**
 * The Gson type of the reverse-geocoding reply.
 */
class CurrentLocationTypeToken extends TypeToken<CurrentLocation> {
}

/**
 * Hears PROVIDERS_CHANGED_ACTION: once GPS is on again the service reconnects for a new fix and
 * names the last fix it has.
 */
class LocationProviderReceiver extends BroadcastReceiver {
    private final LocationService service;

    LocationProviderReceiver(LocationService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) && service.isGpsEnabled()) {
            service.connectClient();
            service.fetchAddressIfLocated();
        }
    }
}
