// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), not available here: connects at once, on the device itself.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Work to undo on disconnect, e.g. the location updates requested through this client. */
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connected;

    private final Runnable notifyConnected = new Runnable() {
        @Override
        public void run() {
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                if (connected) c.onConnected(null);
            }
        }
    };

    GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    /** Connects at once; the callbacks hear onConnected(null) on the main looper. */
    public void connect() {
        if (connected) return;
        connected = true;
        handler.post(notifyConnected);
    }

    /** Drops a pending onConnected and stops what was requested through this client. */
    public void disconnect() {
        connected = false;
        handler.removeCallbacks(notifyConnected);
        List<Runnable> actions = new ArrayList<>(disconnectActions);
        disconnectActions.clear();
        for (Runnable action : actions) action.run();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Stand-in plumbing: runs {@code action} on the next disconnect (used by the fused location stand-in). */
    public void onDisconnect(Runnable action) {
        disconnectActions.add(action);
    }

    public static final class Builder {
        final Context context;
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The stand-in never fails to connect, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Every API is on the device here; nothing to add. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
