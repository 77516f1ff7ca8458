package com.brivatro.weather.forecast.channel.models;

/**
 * Wind speed units, stored by name under "WIND_SPEED_UNIT".
 */
public enum WindSpeed {
    Kmh
}
