/*
 * Static helpers that read and write app settings in SharedPreferences, turning objects into JSON
 * with Gson. Most keys live in the default shared preferences. The boolean helpers instead use a
 * separate private file named after the key itself, so a value must be read back with the helper
 * family that wrote it. Every write uses commit, which finishes before returning. The class also
 * keeps the last-shown times for two kinds of ad and checks them against fixed intervals, and it
 * reads the chosen radar overlay.
 */
package com.brivatro.weather.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * lưu và lấy dữ liệu từ SharedPreferences
 */
public class PreferenceHelper {
	private static final String PREFERENCE_NAME = "preference";
	private static String TAG = "PreferenceHelper";
	private static Context context;
	public PreferenceHelper() {
	}

	private static SharedPreferences getPreference() {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

    public static String getApiKeyFindLocation (Context context){
        // Returns an empty string when no key was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("API_KEY", "");
    }

    public static void saveApiKeyFindLocation (Context context, String apiKey){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("API_KEY", apiKey);
        editor.commit();
    }

    public static boolean getBooleanSPR(String key, Context context){
        // Uses a preferences file named after the key, not the default file.
        // saveBooleanSPR("KEY_LOCK_SCREEN", true, c) is seen by getBooleanSPR but not by
        // getStringKey or getIntSPR with the same key. A missing value reads as false.
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue){
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getStringKey(String key, Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key returns "fail", which Boolean.parseBoolean turns into false for callers
        // that parse it.
        return  sharedPreferences.getString(key, "fail");
    }

    public static void saveStringSPR(String key, String value, Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static int getIntSPR(String key, Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0.
        return  sharedPreferences.getInt(key, 0);
    }

    public static int getIntSPR(String key, Context context, int defValue){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void saveIntSPR(String key, int value, Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static Object getObjectSPR(String key,  Type typeToken, Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives Gson the empty string, for which fromJson returns null. Callers cast
        // the result to the type they passed in.
        return new Gson().fromJson(sharedPreferences.getString(key, ""), typeToken);
    }

    public static void saveObjectSPR(Object object, String key, Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The whole object is stored as one JSON string, and getObjectSPR reads it back with a
        // matching Type.
        String objectToJson = new Gson().toJson(object);
        editor.putString(key, objectToJson);
        editor.commit();
    }

    /**
     * Marks the current place's weather as changed, so that it is fetched again.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean value){
        // Goes to the file named after this key through saveBooleanSPR, so readers must use
        // getBooleanSPR.
        saveBooleanSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }

    /**
     * The open-app ad shows at most once in ten minutes, the gift ad once in two.
     */
    public static boolean canShowAdsOPA(Context context){
        return canShowAds(context, "KEY_TIME_SHOW_ADS_OPA", 10 * 60 * 1000);
    }

    public static void saveTimeShowAdsOPA(Context context, long time){
        // commit writes before returning, so a check made straight after sees the new time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).commit();
    }

    public static boolean canShowAdsGift(Context context){
        return canShowAds(context, "KEY_TIME_SHOW_ADS_GIFT", 2 * 60 * 1000);
    }

    public static void saveTimeShowAdsGift(Context context, long time){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).commit();
    }

    /**
     * Compares the time since the saved timestamp with the interval in milliseconds. With the
     * ten-minute interval of 600000 ms and a save at time T, the check is false up to T+599999 and
     * true from T+600000. A key that was never saved reads 0, so the first check passes. The
     * saveTime methods must store System.currentTimeMillis values for this to hold.
     */
    private static boolean canShowAds(Context context, String key, long interval){
        long shown = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
        return System.currentTimeMillis() - shown >= interval;
    }

    /**
     * The radar overlay last chosen on the radar screen; the home screen's radar card shows the same.
     */
    public static String getRadarType(Context context){
        // Defaults to "rain" when no overlay was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_RADAR_TYPE", "rain");
    }

    public static String getRadarHomeScreenType(Context context){
        // Delegates to getRadarType, so both screens read the same stored value.
        return getRadarType(context);
    }
}
