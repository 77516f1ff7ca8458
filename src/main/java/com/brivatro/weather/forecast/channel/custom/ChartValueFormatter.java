package com.brivatro.weather.forecast.channel.custom;

import android.content.Context;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.e.f;

/**
 * Labels each point of the hourly temperature chart: the temperature (already in the unit shown)
 * rounded, with a degree sign, e.g. 21.6 gives "22°".
 */
public class ChartValueFormatter implements f {

    private final Context context;

    public ChartValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String a(float value, i entry, int dataSetIndex) {
        return Math.round(value) + "°";
    }
}
