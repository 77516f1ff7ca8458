/*
 * Static helpers with no state: the forecast parser turns a reply body into a WeatherEntity or
 * null, several methods only forward to WeatherUtils, UtilsLib or PreferenceHelper under a second
 * name, and the rest query the ActivityManager or start a share chooser.
 */
package com.brivatro.weather.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivatro.weather.R;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Network state and the parsing of the services' replies; also the app-level helpers of the
 * services and the drawer (running check, sharing, the address setting).
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * The forecast reply as an entity, or null when the body is not one.
     */
    public static WeatherEntity parseWeatherEntity(String response) {
        // Any exception, such as malformed JSON, becomes null, and Gson also returns null for a
        // null body, so one null check covers both.
        try {
            return new Gson().fromJson(response, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same result as parseWeatherEntity; this and the delegates after it keep these names callable
     * here and through the Utils subclass.
     */
    public static WeatherEntity parseWeather(String response) {
        return parseWeatherEntity(response);
    }

    public static double toCelsius(double fahrenheit) {
        return WeatherUtils.toCelsius(fahrenheit);
    }

    public static String getSummaryText(String summary, Context context) {
        return WeatherUtils.translateSummary(summary, context).toString();
    }

    public static int getIconResource(String icon) {
        return WeatherUtils.getIconResource(icon);
    }

    public static int getBackgroundResource(String icon) {
        return WeatherUtils.getBackgroundResource(icon);
    }

    /** True when one of the package's tasks (an activity of it) exists. */
    public static boolean isAppRunning(Context context, String packageName) {
        // getSystemService can return null, which counts as not running.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            // From API 21 getAppTasks lists only this app's own tasks; older versions list every
            // running task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    Intent base = task.getTaskInfo().baseIntent;
                    if (base != null && base.getComponent() != null
                            && packageName.equals(base.getComponent().getPackageName())) {
                        return true;
                    }
                }
            } else {
                // Integer.MAX_VALUE sets no cap on how many tasks are listed.
                for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
                    if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while listing or reading tasks is logged and the method returns false.
            DebugLog.loge(e);
        }
        return false;
    }

    /** Offers the app's store link to the share targets. */
    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so services and receivers need the flag.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // With no share target, or any other failure to start, the error is logged and nothing
            // happens.
            context.startActivity(chooser);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static void shareApp(Activity activity) {
        share(activity);
    }

    /** Places are named by their full address unless the setting says short; on by default. */
    public static boolean isShowFullAddress(Context context) {
        // true is the value when the key was never saved.
        return PreferenceHelper.getBooleanSPR("KEY_SHOW_FULL_ADDRESS", context, true);
    }

    public static boolean isFullAddressEnabled(Context context) {
        return isShowFullAddress(context);
    }
}
