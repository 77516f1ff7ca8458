// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), not available here: the settings of a fused location request.
package com.google.android.gms.location;

public final class LocationRequest {

    /** GPS and network; any other priority uses the network provider only. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 60 * 60 * 1000;
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The platform providers already deliver no faster than the interval; nothing to add. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** The request ends by itself after this many fixes. */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
