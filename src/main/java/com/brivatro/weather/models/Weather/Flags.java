/*
 * Serializable holder for a weather response's source list and units string; both stay null until
 * their setters run, so readers must allow for null.
 */
package com.brivatro.weather.models.Weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Flags implements Serializable {

    private ArrayList<String> sources;
    private String units;

    public ArrayList<String> getSources() {
        return sources;
    }

    public String getUnits() {
        return units;
    }

    public void setSources(ArrayList<String> sources) {
        this.sources = sources;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
