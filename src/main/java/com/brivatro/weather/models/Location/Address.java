/*
 * Serializable saved-address entry holding formatted text, optional geometry, country and city
 * text, an id and two display flags. The no-argument constructor leaves geometry and
 * formatted_address null, and AlarmService checks geometry and its location for null before
 * reading coordinates.
 */
package com.brivatro.weather.models.Location;

import java.io.Serializable;

public class Address implements Serializable {

    private Geometry geometry;
    private String formatted_address;
    public String country = "";
    public String city = "";
    private boolean isAdView = false;
    private int id;
    public boolean isCurrentAddress;

    public Address() {
    }

    /**
     * Builds an entry with only the text and the ad flag; geometry stays null, so anything reading
     * coordinates from it has to check first.
     */
    public Address(String addres, boolean isAd) {
        this.formatted_address = addres;
        this.isAdView = isAd;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }
}
