package com.brivatro.weather.forecast.channel.utils.radar;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.models.radar.RadarType;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The radar overlays: their titles, the radar page's overlay names (keys of W.overlays) and the
 * units the page is asked to show them in.
 */
public final class RadarTypeHelper {
    /** What PreferenceHelper.getRadarType returns before a choice is saved. */
    public static final String defaultType = "rain";

    private static final String[] TYPES = {"rain", "wind", "temp", "clouds", "pressure"};
    private static final String[] TITLES = {"Rain", "Wind", "Temperature", "Clouds", "Pressure"};

    private RadarTypeHelper() {
    }

    /** The overlays the radar menu offers, in menu order. */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (String type : TYPES) {
            types.add(new RadarType(getTitle(context, type), type));
        }
        return types;
    }

    /** Stores the chosen overlay where PreferenceHelper.getRadarType reads it. */
    public static void saveRadarType(Context context, String type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("KEY_RADAR_TYPE", TYPES[indexOf(type)]).apply();
    }

    public static CharSequence getTitle(Context context, String type) {
        return TITLES[indexOf(type)];
    }

    /** The page-side overlay name; an unknown type gives the default overlay. */
    public static String getOverlayKey(String type) {
        return TYPES[indexOf(type)];
    }

    /** The unit the overlay is shown in: temperature and wind follow the settings, others "". */
    public static String getMetric(Context context, String type) {
        String key = getOverlayKey(type);
        if ("temp".equals(key)) {
            return DialogUtils.isFahrenheit(context) ? "°F" : "°C";
        }
        if ("wind".equals(key)) {
            // 0 km/h, 1 mph, anything else m/s, as the pages show wind
            int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            return unit == 0 ? "km/h" : unit == 1 ? "mph" : "m/s";
        }
        return "";
    }

    /** The unit as a parameter of the radar page's URL, e.g. "&metricTemp=%C2%B0C"; "" for none. */
    public static String getMetricParam(Context context, String type) {
        String metric = getMetric(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        String name = "temp".equals(getOverlayKey(type)) ? "metricTemp" : "metricWind";
        return "&" + name + "=" + Uri.encode(metric);
    }

    private static int indexOf(String type) {
        if (type != null) {
            String key = type.toLowerCase(Locale.US);
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i].equals(key)) {
                    return i;
                }
            }
        }
        return 0;
    }
}
