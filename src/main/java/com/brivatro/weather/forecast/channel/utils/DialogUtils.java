package com.brivatro.weather.forecast.channel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Settings;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.service.ServiceLockScreen;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.widgets.WidgetsProvider;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;

import java.util.List;

/**
 * Helpers of the home screen, the widget services and the lock screen receiver: the unit
 * settings, the overlay permission, the widgets and the saved places. Value conversions are
 * WeatherUtils'.
 */
public class DialogUtils {

    public static final int REQUEST_LOCK_SETTINGS = 1102;

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static WeatherEntity parseWeatherEntity(String response) {
        return NetworkUtils.parseWeatherEntity(response);
    }

    /**
     * The unit toggles as the drawer shows them: once KEY_REMEMBER is "true", the strings
     * "true"/"false" under KEY_TEMPERATURE, KEY_TIME_FORMAT, KEY_DISTANCE; before that, the saved
     * KEY_SETTINGS object. Null when neither is there.
     */
    private static Settings readSettings(Context context) {
        if (context == null) {
            return null;
        }
        if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", context))) {
            try {
                return (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, context);
            } catch (Exception e) {
                return null;
            }
        }
        Settings settings = new Settings();
        settings.isTemperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
        settings.isTimeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));
        settings.isDistance = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DISTANCE", context));
        return settings;
    }

    /** True when the temperature toggle is on: values are shown in °F as the server sends them. */
    public static boolean isFahrenheit(Context context) {
        Settings settings = readSettings(context);
        return settings != null && settings.isTemperature;
    }

    /** True when the time format toggle is on: 12-hour clock (as WidgetsProvider reads it). */
    public static boolean is12HourFormat(Context context) {
        Settings settings = readSettings(context);
        return settings != null && settings.isTimeFormat;
    }

    /** Shows or hides every ad banner in the activity's window. */
    public static void setAdsVisible(Activity activity, boolean visible) {
        if (activity != null && activity.getWindow() != null) {
            setAdsVisible(activity.getWindow().getDecorView(), visible ? View.VISIBLE : View.GONE);
        }
    }

    private static void setAdsVisible(View view, int visibility) {
        if (view instanceof AdView) {
            view.setVisibility(visibility);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setAdsVisible(group.getChildAt(i), visibility);
            }
        }
    }

    /** The lock screen draws over other apps: allowed below M, else by the user's grant. */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(context);
    }

    public static boolean isLockScreenAvailable(Context context) {
        return hasOverlayPermission(context);
    }

    /** Opens the system's overlay permission page for result 1102. */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_LOCK_SETTINGS);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /** Starts the service that keeps the lock screen armed. */
    public static void startOverlayService(Context context) {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    /** Screen-off, a call, the setting off or no overlay grant: the lock screen is not shown. */
    public static void handleLockScreenSkipped(Context context) {
        DebugLog.logd("lock screen skipped");
    }

    /**
     * Replaces the picture background of the view with a solid colour; the picture, drawn over the
     * colour, is taken away.
     */
    public static void applyBackgroundColor(Context context, int colorRes, ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        }
    }

    /** True when the GPS or the network location provider is on. */
    public static boolean isLocationProviderAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks WidgetsProvider to redraw the widgets. */
    public static void updateWidgets(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WidgetsProvider.class);
        intent.setAction("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE");
        context.sendBroadcast(intent);
    }

    /** The saved places changed: the widgets, which show them, are redrawn. */
    public static void notifyAddressesChanged(Context context) {
        updateWidgets(context);
    }

    /** The "lat,lng" key of a place, as the weather cache and the widget queue use it. */
    public static String getLocationKey(Double latitude, Double longitude) {
        return latitude + "," + longitude;
    }

    /** The saved place whose "lat,lng" key or formatted address is the id, or null. */
    public static Address getAddressById(Context context, String id) {
        List<Address> addresses = Preference.getAndress(context);
        if (id == null || addresses == null) {
            return null;
        }
        for (Address address : addresses) {
            if (id.equals(address.getFormatted_address())) {
                return address;
            }
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null
                    && id.equals(getLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()))) {
                return address;
            }
        }
        return null;
    }

    public static int getHourlyWeatherIcon(String icon) {
        return WeatherUtils.getIconResource(icon);
    }

    public static int getWeatherIcon(String icon) {
        return WeatherUtils.getIconResource(icon);
    }

    public static double convertTemperature(double fahrenheit) {
        return WeatherUtils.toCelsius(fahrenheit);
    }

    public static double convertToKmh(double mph) {
        return WeatherUtils.mphToKmh(mph);
    }

    public static double convertToMetersPerSecond(double mph) {
        return WeatherUtils.mphToMps(mph);
    }

    public static double convertToMillimeters(double inches) {
        return WeatherUtils.inchToMm(inches);
    }

    public static long convertToMmHg(double hPa) {
        return WeatherUtils.convertPressure(hPa);
    }

    public static double convertToAtm(double hPa) {
        return WeatherUtils.pressureToAtm(hPa);
    }

    public static long convertToMbar(double hPa) {
        return WeatherUtils.pressureToMbar(hPa);
    }

    /** Month and day of a time in seconds in the zone, e.g. "Jan 05". */
    public static String formatDayDate(long seconds, String timeZone, Context context) {
        return AppUtil.formatDate(seconds * 1000L, timeZone, "MMM dd");
    }

    public static String getWindDirection(double degrees, Context context) {
        return WeatherUtils.getWindDirection(degrees, context).toString();
    }
}
