package com.brivatro.weather.forecast.channel.weather;

import android.view.View;

/**
 * Touch on an item of an hourly list; index is its position.
 */
public interface ItemTouchListener {
    void onItemTouch(View view, int index);
}
