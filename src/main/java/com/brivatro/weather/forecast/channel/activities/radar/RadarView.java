/*
 * Screen contract the radar presenter drives: address display, loaded unit settings and overlay
 * type selection.
 */
package com.brivatro.weather.forecast.channel.activities.radar;

import com.brivatro.weather.forecast.channel.base.MvpView;
import com.brivatro.weather.forecast.channel.models.AppSettings;

public interface RadarView extends RadarTypeListener, MvpView{
    void showAddress(String address);

    void onAppSettingsLoaded(AppSettings appSettings);
}
