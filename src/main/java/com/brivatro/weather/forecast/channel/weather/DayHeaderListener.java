package com.brivatro.weather.forecast.channel.weather;

import android.view.View;

/**
 * Click on the header of a forecast list.
 */
public interface DayHeaderListener {
    void onItemClick(View view, boolean isLongPressed);
}
