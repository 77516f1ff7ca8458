package com.brivatro.weather.forecast.channel.weather;

import android.view.View;

/**
 * Click on an item of a list (a day, a place, a search result); index is its position.
 */
public interface ForecastItemListener {
    void onDayItemClick(View view, int index, boolean isLongPressed);
}
