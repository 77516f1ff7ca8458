/*
 * Serializable wrapper around a list of AddressLocation results; the list starts null until
 * setResults is called, so getResults may return null.
 */
package com.brivatro.weather.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable{
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
