package com.brivatro.weather.models.Location;

import java.io.Serializable;

/**
 * The geometry of a geocoding result: its location.
 */
public class Geometry implements Serializable {

    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
