package com.brivatro.weather.models.Location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The places a place search returns.
 */
public class ResultSearch implements Serializable {

    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
