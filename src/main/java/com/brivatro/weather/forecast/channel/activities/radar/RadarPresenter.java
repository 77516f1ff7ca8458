/*
 * Holds the address passed in by the activity and feeds the view. loadData first builds
 * AppSettings from the temperature unit (F or C) and the saved wind speed unit, which defaults to
 * the name of WindSpeed.Kmh. It delivers them through onAppSettingsLoaded when a view is attached,
 * then passes the address to showAddress.
 */
package com.brivatro.weather.forecast.channel.activities.radar;

import android.content.Context;

import com.brivatro.weather.forecast.channel.base.BasePresenter;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.models.AppSettings;
import com.brivatro.weather.forecast.channel.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {

    private Context context;
    private String addressName = "";
    private double lat = 0;
    private double lng = 0;
    private int index = 0;
    private AppSettings appSettings;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    /**
     * Takes boxed Double values; a null would throw when unboxed into the double fields.
     */
    RadarPresenter(Context context, String addressName, Double lat, Double lng) {
        this.context = context;
        this.addressName = addressName;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void loadData() {
        loadAppSettings();
        showAddress();
    }

    private void showAddress() {
        try {
            // A null address is skipped; any exception from the view is logged rather than thrown.
            if (this.addressName != null) {
                getView().showAddress(this.addressName);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    private void loadAppSettings() {
        if (DialogUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        appSettings = new AppSettings(temperatureUnit, windSpeedUnit);

        if (getView() != null) {
            getView().onAppSettingsLoaded(appSettings);
        }
    }
}
