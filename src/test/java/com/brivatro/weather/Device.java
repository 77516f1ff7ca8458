package com.brivatro.weather;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Geometry;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.BaseApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part: location permission and fix, the services the app starts, and
 * reading or photographing the screen.
 */
public final class Device {

    /** The home screen's broadcast that the device's place was found. */
    public static final String PLACE_FOUND = "com.dailyforecast.weather.location.service";

    /** The app's background reads (AsyncTasks) started and not ended. */
    private static final AtomicInteger reads = new AtomicInteger();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Turns GPS on and gives the device a fix at this point. */
    public static void fixAt(double lat, double lng) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadow.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadow.setLastKnownLocation(provider, location);
        }
    }

    /** Takes the device offline and returns the network it had, for a test that brings it back. */
    public static NetworkInfo offline() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        return network;
    }

    /** A place with its coordinates, not saved. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new com.brivatro.weather.models.Location.Location(lat, lng)));
        return address;
    }

    /** Saves a place with its coordinates among the user's places. */
    public static Address savePlace(String name, double lat, double lng) {
        Address address = place(name, lat, lng);
        Preference.addDataBase(app(), address);
        return address;
    }

    /** Runs the services the app has started since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    // its work runs on its own thread; it stops itself when the work has ended
                    TestServer.await(() -> shadowOf(service).isStoppedBySelf());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the looper (100 ms of clock a step), the requests and the started services run until
     * the condition holds, for at most thirty seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not reach the expected state");
            }
            runStartedServices();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pause();
        }
    }

    /** How many times the app has sent this broadcast. */
    public static long sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * The app is at rest: every counted background read has ended (its result is posted before
     * the count drops), nothing is due on the main looper, no request is out and no service waits.
     */
    public static boolean quiet() {
        if (reads.get() > 0 || !ShadowLooper.shadowMainLooper().isIdle()) {
            return false;
        }
        int[] requests = {0};
        // the filter counts the queue's unfinished requests and cancels none
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> requests[0]++ < 0);
        return requests[0] == 0 && shadowOf(app()).peekNextStartedService() == null;
    }

    /** The shown page has the forecast fetched for these coordinates ("lat,lng"). */
    public static boolean showsWeatherOf(MainActivity main, String coordinates) {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(main, coordinates);
        View page = page(main);
        return weather != null && text(page, R.id.tvSummary).equals(weather.getCurrently().getSummary())
                && text(page, R.id.tvTemperature).matches("0?" + Math.round(WeatherUtils.toCelsius(weather.getCurrently().getTemperature())));
    }

    /** Counts the app's background reads from here on; they still run on AsyncTask's own executor. */
    static void countReads() {
        ShadowPausedAsyncTask.overrideExecutor(read -> {
            reads.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    read.run();
                } finally {
                    reads.decrementAndGet();
                }
            });
        });
    }

    /**
     * Drops the work still under way as a test ends: the requests out are cancelled, so that their
     * replies reach no listener, the queue stops, and the reads end, so that the results they post
     * are cleared with the looper (at most ten seconds).
     */
    static void dropWork() {
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        queue.cancelAll(request -> true);
        queue.stop();
        long end = System.currentTimeMillis() + 10000;
        while (reads.get() > 0 && System.currentTimeMillis() < end) {
            pause();
        }
    }

    /** Lets the app's other threads run for ten milliseconds. */
    static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's path: the settings screen's Done, then the home screen with its first page loaded. */
    public static MainActivity startHome() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tvDone).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        until(() -> main.findViewById(R.id.rl_splash).getVisibility() != View.VISIBLE
                && main.getPager().getAdapter() != null && title(main).length() > 0);
        return main;
    }

    /** Clicks the view and lets the main looper run what the click posted (debounced clicks, dialog buttons' listeners). */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view of the home page the pager shows. */
    public static View page(MainActivity main) {
        return ((Fragment) main.getPager().getAdapter().instantiateItem(main.getPager(), main.getPager().getCurrentItem())).getView();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawable resource the image view with this id shows. */
    public static int picture(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The texts of the shown text views, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
