/*
 * Refreshes the weather shown for one widget address as queued background work. onHandleWork
 * resolves the Address from the intent extras and passes it to refreshAddress, which either asks
 * for the current location or starts CachedWeatherTask. That task uses stored weather younger than
 * 30 minutes or asks WeatherClient for new data. Replies arrive in onRequestReply and are parsed
 * by LocationLoadTask, which saves weather or, for a location reply, calls refreshAddress again
 * with the found coordinates; weather failures arrive in onRequestFailed and fall back to
 * WeatherLoadTask. A Handler timer started in onCreate redraws the widgets every 30 minutes until
 * cancelRefresh.
 */
package com.brivatro.weather.forecast.channel.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.PermissionHelper;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.models.LocationNetwork;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Geometry;
import com.brivatro.weather.models.Location.Location;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.forecast.channel.network.LocationClient;
import com.brivatro.weather.forecast.channel.network.RequestListener;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.forecast.channel.network.WeatherClient;
import com.brivatro.weather.forecast.channel.widgets.WidgetRefreshQueue;
import com.brivatro.weather.service.LocationService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends MyJobIntentService implements Handler.Callback, RequestListener {
    private Context context;
    private LocationClient locationClient;
    private WeatherClient weatherClient;
    /**
     * Set only when the intent carries no serialized Address and the address is looked up by this
     * id instead.
     */
    String addressId;

    /**
     * Message code of the timer message; scheduleRefresh and cancelRefresh remove by this code, so
     * only the timer's own messages are touched.
     */
    private final int refreshWhat = 22;

    /**
     * Created by the first scheduleRefresh call, which onCreate makes on the main thread, so timer
     * messages are handled on that thread's Looper.
     */
    private Handler handler;
    private LocationLoadTask locationTask;

    /**
     * Any exception from enqueueWork is printed and swallowed, so a caller never learns that the
     * work was not queued. The fixed number differs from the one WidgetTransService passes.
     */
    public static void enqueueRefresh(Context context, Intent workIntent) {
        try {
            enqueueWork(context, WidgetService.class, 103400, workIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationClient = new LocationClient(this);
        weatherClient = new WeatherClient(this);
        // Starts the 30-minute widget redraw as soon as the service exists, independent of any
        // queued work.
        scheduleRefresh(1800000);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Only intents with a WIDGET_REFRESH extra do anything. The Address is taken from
     * ADDRESS_ENTITY, or else looked up from ADDRESS_ENTITY_ID; when neither yields one, the work
     * ends without a refresh, and any exception is only logged.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        addressId = extras.getString("ADDRESS_ENTITY_ID");
                        address = DialogUtils.getAddressById(context, addressId);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        refreshAddress(address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Only the timer is cancelled here; tasks already started keep running.
        cancelRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Synchronized because it is entered both from onHandleWork and from LocationLoadTask's
     * background thread. It returns without effect when offline, when the address is null, or when
     * the device is not interactive. If the PowerManager query throws, isScreenOn stays true and
     * the refresh goes ahead.
     */
    public synchronized void refreshAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(context) || address == null) return;
        DebugLog.logd("address_id: " + address.getFormatted_address());
        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOn = pm.isInteractive();
            } else {
                isScreenOn = pm.isScreenOn();
            }
        } catch (Exception e) {
        }
        if (!isScreenOn) return;
        // A current-location entry without coordinates cannot be looked up yet, so a location
        // request is started instead; its result returns through onRequestReply and, when it
        // gives coordinates, calls back into refreshAddress.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // The location request is sent even without location permission; the permission only
            // decides whether LocationService is started as well.
            locationClient.requestCurrentLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermissions(context)) {
                LocationService.startLocationService(context, new Intent(context, LocationService.class));
            }
        } else {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Cancelling the previous lookup keeps an older, slower one from reaching
            // onPostExecute and requesting weather after this newer address.
            if (cacheTask != null) cacheTask.cancel(true);
            // The cache key is the two doubles joined by a comma, so 21.03 and 105.85 give
            // "21.03,105.85"; deliverCached builds the same string for setRequestKey.
            String cachePath = lat + "," + lng;

            cacheTask = new CachedWeatherTask(this, cachePath, lat, lng);
            cacheTask.execute("");
        }
    }

    /**
     * Receives both weather and IP location replies. A pending LocationLoadTask is cancelled so
     * only the newest reply is handled. The widgets are redrawn at once, before the new task has
     * parsed or saved anything, so that redraw shows what was already stored.
     */
    @Override
    public void onRequestReply(RequestType requestType, String requestBody, String cacheKey) {
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new LocationLoadTask(requestType, this, requestBody, cacheKey);
        locationTask.execute("");
        DialogUtils.updateWidgets(context);
    }

    /**
     * Reads stored weather for the "lat,lng" key off the main thread, then in onPostExecute either
     * uses it or requests fresh data.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String addressKey;
        private double latitude;
        private double longitude;

        public CachedWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            deliverCached(weatherEntity);
        }

        protected WeatherEntity fetchWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        /**
         * A latitude or longitude of exactly zero ends the refresh with neither cache use nor a
         * request; for example, 0.0 and 10.5 do nothing.
         */
        protected void deliverCached(WeatherEntity weather) {
            // cached data younger than 30 minutes is used directly, otherwise it is requested again
            if (latitude != 0 && longitude != 0) {
                if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 1800000) {
                    // The queue entry is completed under DialogUtils.getLocationKey rather than
                    // under the "lat,lng" cache key string.
                    WidgetRefreshQueue.complete(DialogUtils.getLocationKey(latitude, longitude));
                    // onPostExecute runs on the main thread, so this Handler posts there, and the
                    // redraw comes one second later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.updateWidgets(WidgetService.this.context);
                        }
                    }, 1000);
                    return;
                }
                // The request is tagged with the same "lat,lng" string used as the cache key
                // before it is sent.
                weatherClient.setRequestKey(latitude + "," + longitude);
                weatherClient.requestWeather(latitude, longitude, 0);
            }
        }
    }

    /**
     * Parses in two steps, first to a JsonObject and then to LocationNetwork, and returns null for
     * malformed input. The CURRENT_LOCATION_IP branch then handles that null through its catch.
     */
    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jobject = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jobject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Despite its name, this task handles both weather and location replies. runRequest runs on
     * the background thread, and onResult does nothing.
     */
    private class LocationLoadTask extends AsyncTask<String, Void, Boolean> {

        private String response;
        private Context context;
        private WeatherEntity weather = null;
        private String cacheKey;
        private RequestType requestType;

        LocationLoadTask(RequestType requestType, Context context, String response, String cacheKey) {
            this.requestType = requestType;
            this.response = response;
            this.cacheKey = cacheKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        protected Boolean runRequest(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = DialogUtils.parseWeatherEntity(response);
                if (weather != null) {
                    // Stamping the time at parse makes CachedWeatherTask's 30-minute age check
                    // count from this save.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, cacheKey, weather);
                    }
                    WidgetRefreshQueue.complete(cacheKey);
                    // The key is taken out of pendingAddresses, where WeatherLoadTask puts keys
                    // for which it found no stored weather.
                    if (WidgetRefreshQueue.pendingAddresses.contains(cacheKey)) {
                        WidgetRefreshQueue.pendingAddresses.remove(cacheKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork location = parseLocation(response);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    // A null parse result throws here, so the catch sets a string resource as the
                    // name and the geometry stays null; both saves below are skipped as well.
                    currentAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    currentAddress.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Runs on the background thread. Without geometry the reply could not be read, and a
                // new location request would fail the same way, so the refresh ends here.
                if (currentAddress.getGeometry() != null) {
                    WidgetService.this.refreshAddress(currentAddress);
                }
            }
            // The result is always true, and onResult ignores it.
            return true;
        }

        protected void onResult(Boolean status) {
        }
    }

    /**
     * Fallback after a failed weather request. It looks up stored weather under the given key,
     * records the key in pendingAddresses when none exists, and completes the queue entry either
     * way before redrawing.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cacheKey;

        public WeatherLoadTask(Context context, String cacheKey) {
            this.context = context;
            this.cacheKey = cacheKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showWeather(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, cacheKey);
        }

        protected void showWeather(WeatherEntity weather) {
            if (weather == null) {
                WidgetRefreshQueue.pendingAddresses.add(cacheKey);
            }
            WidgetRefreshQueue.complete(cacheKey);
            DialogUtils.updateWidgets(WidgetService.this.context);
        }
    }

    WeatherLoadTask weatherTask = null;

    /**
     * Only weather failures are handled here; a failed location request gets no follow-up. The
     * result string is used as the key for the stored-weather lookup.
     */
    @Override
    public void onRequestFailed(RequestType requestType, int requestCode, String result) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) weatherTask.cancel(true);
            weatherTask = new WeatherLoadTask(this, result);
            weatherTask.execute("");
        }
    }

    CachedWeatherTask cacheTask = null;

    /**
     * Removing before sending keeps at most one timer message pending, so each call restarts the
     * delay. For example, a call at minute 10 with 1800000 ms moves the next redraw to minute 40.
     */
    public void scheduleRefresh(long delay) {
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(refreshWhat);
        Message msg = new Message();
        msg.what = refreshWhat;
        handler.sendMessageDelayed(msg, delay);
    }

    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(refreshWhat);
        }
    }

    /**
     * Each timer message redraws the widgets and schedules the next one 30 minutes later, which
     * makes the timer repeat. Returning false lets Handler still run its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == refreshWhat) {
            DialogUtils.updateWidgets(context);
            if (context != null) {
                scheduleRefresh(1800000);
            }
        }
        return false;
    }
}
