/*
 * Callback receiving the radar overlay type the user selects.
 */
package com.brivatro.weather.forecast.channel.activities.radar;

import com.brivatro.weather.forecast.channel.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
