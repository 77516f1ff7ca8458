package com.brivatro.weather.models.Weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The hourly forecast, one entry an hour from now.
 */
public class Hourly implements Serializable {

    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
