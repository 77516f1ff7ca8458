/*
 * Sharing is left to NetworkUtils. Rating first tries the store app's market link and falls back
 * to the web page; both go through one helper that opens a view intent.
 */
package com.brivatro.weather.forecast.channel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivatro.weather.utils.NetworkUtils;

/**
 * Share and rate buttons.
 */
public final class AppActions {

    private AppActions() {
    }

    public static void shareApp(Activity activity) {
        NetworkUtils.shareApp(activity);
    }

    /**
     * Opens the app's store page, in the store app if there is one, else in the browser.
     */
    public static void rateApp(Context context) {
        String pkg = context.getPackageName();
        try {
            open(context, "market://details?id=" + pkg);
        } catch (ActivityNotFoundException e) {
            // startActivity throws ActivityNotFoundException when no app handles market links, for
            // example when no store is installed; the https link then opens in a browser.
            open(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    private static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity has no task to start into, so NEW_TASK is added.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
