package com.brivatro.weather.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One reverse-geocoding result: its full address and its parts.
 */
public class AddressLocation implements Serializable {

    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
