package com.brivatro.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivatro.weather.models.GeoPlace;
import com.google.gson.Gson;

/**
 * Addresses found for coordinates, kept as JSON under the four-decimal "lat,lng" strings, so a
 * later lookup without a geocoder still names the place.
 */
public class PlaceStore {

    private static final String PREFS_NAME = "com.brivatro.weather.PLACES";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The place stored for these coordinates, or null. */
    public static GeoPlace getPlace(Context context, String latitude, String longitude) {
        String json = preferences(context).getString(latitude + "," + longitude, null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, GeoPlace.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void savePlace(Context context, GeoPlace place) {
        preferences(context).edit()
                .putString(place.latitude + "," + place.longitude, new Gson().toJson(place)).apply();
    }
}
