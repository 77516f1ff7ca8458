/*
 * Checks and requests runtime permissions through one shared instance. The checks go through
 * ContextCompat; the phone state request goes through ActivityCompat. The user's answer reaches
 * the activity's onRequestPermissionsResult under request code 1010.
 */
package com.brivatro.weather.forecast.channel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests.
 */
public final class PermissionHelper {
    public static final int REQUEST_PHONE_STATE = 1010;

    private static final PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {
    }

    public static PermissionHelper getInstance() {
        return instance;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /** Asks for the phone state (request code 1010); the context must be an activity. */
    public void requestPhoneStatePermission(Context context) {
        // With any other context nothing is requested, and no result callback follows.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        }
    }

    /** True when the fine or the coarse location is granted. */
    public boolean hasLocationPermissions(Context context) {
        // Either grant is enough, so a device with only coarse location also counts as allowed.
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        // Every state other than granted, including never asked, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
