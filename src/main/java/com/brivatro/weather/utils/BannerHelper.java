package com.brivatro.weather.utils;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Weather.Currently;
import com.brivatro.weather.models.Weather.WeatherEntity;

/**
 * The weather banner of the places screen.
 */
public final class BannerHelper {

    private BannerHelper() {
    }

    /**
     * Shows one line of the weather (place, temperature in the chosen unit, summary) in the
     * layout; with no weather the layout is hidden.
     */
    public static void showBanner(LinearLayout layout, WeatherEntity weather) {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        Currently currently = weather == null ? null : weather.getCurrently();
        if (currently == null) {
            layout.setVisibility(View.GONE);
            return;
        }
        StringBuilder text = new StringBuilder();
        if (weather.getAddressFormatted() != null && !weather.getAddressFormatted().isEmpty()) {
            text.append(weather.getAddressFormatted()).append(": ");
        }
        text.append(WeatherUtils.formatTemperature(layout.getContext(), currently.getTemperature()));
        if (currently.getSummary() != null) {
            text.append(' ').append(currently.getSummary());
        }
        TextView line = new TextView(layout.getContext());
        line.setText(text);
        layout.addView(line);
        layout.setVisibility(View.VISIBLE);
    }
}
