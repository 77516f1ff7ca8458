/*
 * Serializable bundle of six boolean user settings, each false until assigned.
 */
package com.brivatro.weather.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isDistance;
    public boolean isLockScreen;
    public boolean isNotifi;
    public boolean isNotifiSecond;
    public boolean isTemperature;
    public boolean isTimeFormat;
}
