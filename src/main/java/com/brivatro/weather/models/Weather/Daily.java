package com.brivatro.weather.models.Weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The daily forecast, one entry a day from today.
 */
public class Daily implements Serializable {

    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
