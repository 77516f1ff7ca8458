package com.brivatro.weather.forecast.channel.models.radar;

/**
 * A radar overlay: its shown title and its type key (as stored under "KEY_RADAR_TYPE").
 */
public class RadarType {
    public CharSequence title;
    public String type;

    public RadarType(CharSequence title, String type) {
        this.title = title;
        this.type = type;
    }
}
