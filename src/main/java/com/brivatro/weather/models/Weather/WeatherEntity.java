/*
 * Serializable container for one weather forecast: coordinates, timezone and offset text, current,
 * hourly and daily sections, source flags, the address text it belongs to and a last-update stamp.
 * Apart from the two coordinates and the update time, every field starts null, so a fresh or
 * partly filled instance can return null from most getters.
 */
package com.brivatro.weather.models.Weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {

    /**
     * Coordinates are kept as text and start empty rather than null, unlike the other text fields.
     */
    private String longitude = "";
    private String timezone;
    private Currently currently;
    private Daily daily;
    private Hourly hourly;
    private String latitude = "";
    private String offset;
    /**
     * Stays zero until setUpdatedTime stores a value, so zero marks an entity that was never
     * stamped.
     */
    private long updatedTime = 0;
    /**
     * Not filled by any parsing here; it holds only what a caller passes to setAddressFormatted.
     */
    private String addressFormatted;
    private Flags flags;

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Flags getFlags() {
        return flags;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
