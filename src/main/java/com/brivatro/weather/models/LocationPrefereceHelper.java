/*
 * Reads and writes one saved location index under the preference key "POSITION" through
 * PreferenceHelper's static int accessors.
 */
package com.brivatro.weather.models;

import android.content.Context;

import com.brivatro.weather.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int index, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", index, context);
    }
}
