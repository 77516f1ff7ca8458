package com.brivatro.weather.forecast.channel.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * Labels each point of the hourly temperature chart: the temperature (already in the unit shown)
 * rounded, with a degree sign, e.g. 21.6 gives "22°".
 */
public class ChartValueFormatter implements IValueFormatter {

    private final Context context;

    public ChartValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        return Math.round(value) + "°";
    }
}
