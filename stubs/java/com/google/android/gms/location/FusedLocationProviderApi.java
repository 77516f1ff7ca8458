// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location), not available here: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Listens on the enabled platform providers (GPS only for PRIORITY_HIGH_ACCURACY, network
     * always) and forwards each fix to {@code listener} on the main looper. A last known fix, when
     * present, is delivered first and counts as one update. The request ends after
     * {@code request.getNumUpdates()} fixes or when {@code client} disconnects.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = (LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);

        final Forwarder forwarder = new Forwarder(manager, listener, request.getNumUpdates());
        client.onDisconnect(forwarder::cancel);
        try {
            providers.removeIf(provider -> !manager.isProviderEnabled(provider));
            Location last = null;
            for (String provider : providers) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
            }
            if (last != null) {
                final Location lastFix = last;
                new Handler(Looper.getMainLooper()).post(() -> forwarder.onLocationChanged(lastFix));
                if (forwarder.remaining == 1) return;
            }
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f,
                        forwarder, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: no fix, as with the real API.
            forwarder.cancel();
        }
    }

    /** Passes platform fixes on until its count runs out or it is cancelled. */
    private static final class Forwarder implements android.location.LocationListener {
        final LocationManager manager;
        final LocationListener listener;
        int remaining;

        Forwarder(LocationManager manager, LocationListener listener, int numUpdates) {
            this.manager = manager;
            this.listener = listener;
            remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) return;
            if (--remaining == 0) cancel();
            listener.onLocationChanged(location);
        }

        void cancel() {
            remaining = 0;
            manager.removeUpdates(this);
        }
    }
}
