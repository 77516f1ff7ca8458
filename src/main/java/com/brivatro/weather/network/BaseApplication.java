/*
 * Application subclass that stores itself as a static singleton on creation, lazily builds one
 * shared Volley request queue, and keeps a static active flag that other code toggles through
 * activate and deactivate. getInstance returns null until onCreate has run.
 */
package com.brivatro.weather.network;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BaseApplication extends MultiDexApplication {
    private static boolean active;
    public static final String TAG = BaseApplication.class.getSimpleName();
    private static BaseApplication instance;
    private RequestQueue requestQueue;

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public static synchronized BaseApplication getInstance() {
        return instance;
    }


    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Requests given a null or empty tag fall back to the class-name TAG, so they can still be
        // grouped when cancelling by tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        // Created on first use from the application context, so the one queue is shared by every
        // caller instead of being tied to an activity.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
