/*
 * Cached place record whose coordinates are text, written by FetchAddressIntentService with at
 * most four decimals, alongside full and short address names.
 */
package com.brivatro.weather.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
