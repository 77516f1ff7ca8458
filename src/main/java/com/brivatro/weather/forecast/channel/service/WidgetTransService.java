/*
 * Runs a queued weather refresh for one widget address, using the Address passed in the work
 * intent or one looked up by its id. refreshAddress stops when offline or when the screen is off;
 * otherwise it requests the current location or starts CachedWeatherTask, which reuses weather
 * stored less than 30 minutes ago or calls WeatherClient. Network replies come back through
 * onRequestReply into LocationLoadTask, which saves parsed weather or turns a location reply into
 * coordinates and re-enters refreshAddress. Failed weather requests go through onRequestFailed to
 * WeatherLoadTask, which reads the stored copy. Separately, a Handler message started in onCreate
 * redraws all widgets every 30 minutes until cancelRefresh removes it.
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

public class WidgetTransService extends MyJobIntentService implements Handler.Callback, RequestListener {
    private Context context;
    private LocationClient locationClient;
    private WeatherClient weatherClient;

    /**
     * Identifies the timer message, so removeMessages in scheduleRefresh and cancelRefresh affects
     * only that message.
     */
    private final int refreshWhat = 22;

    /**
     * Built lazily in scheduleRefresh; its first call comes from onCreate on the main thread,
     * whose Looper then delivers the timer messages.
     */
    private Handler handler;
    /**
     * Latest location or weather reply task; onRequestReply cancels it before starting a new one.
     */
    private LocationLoadTask locationTask;

    /**
     * Failures to enqueue are printed and swallowed rather than passed to the caller. The fixed
     * number differs from the one WidgetService passes.
     */
    public static void enqueueRefresh(Context context, Intent workIntent) {
        try {
            enqueueWork(context, WidgetTransService.class, 103230, workIntent);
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
        // The 30-minute redraw timer starts with the service, whether or not work arrives.
        scheduleRefresh(1800000);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Acts only on intents whose extras hold WIDGET_REFRESH. A serialized ADDRESS_ENTITY wins;
     * otherwise the address is looked up from ADDRESS_ENTITY_ID. No address means no refresh, and
     * any exception is only logged.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        final String addressId = extras.getString("ADDRESS_ENTITY_ID");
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
        // Stops only the timer; running tasks are left alone.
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
     * Synchronized because onHandleWork and LocationLoadTask's background thread both call it. An
     * offline device, a null address or a non-interactive screen end it early. A failing
     * PowerManager call leaves isScreenOn true, so the refresh continues.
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
        // A current address without coordinates first needs a location fix; the result comes back
        // through onRequestReply.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // Sent regardless of permission; the permission check below only gates starting
            // LocationService.
            locationClient.requestCurrentLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermissions(context)) {
                LocationService.startLocationService(context, new Intent(context, LocationService.class));
            }
        } else {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Cancelling the earlier lookup stops its onPostExecute, so a stale address cannot
            // request weather after this one.
            if (cacheTask != null) cacheTask.cancel(true);
            // For example, coordinates 48.85 and 2.35 give the key "48.85,2.35"; deliverCached
            // tags the network request with the same string.
            String cachePath = lat + "," + lng;

            cacheTask = new CachedWeatherTask(this, cachePath, lat, lng);
            cacheTask.execute("");
        }
    }

    /**
     * One entry point for weather and IP location replies. The earlier LocationLoadTask is
     * cancelled first. The widget redraw here runs before the new task finishes, so it reflects
     * stored data, not this reply.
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
     * Handles both weather and location replies on the background thread; onResult is empty.
     */
    private class LocationLoadTask extends AsyncTask<String, Void, Boolean> {

        private String response;
        private Context context;
        private WeatherEntity weather = null;
        private String cacheKey;
        private RequestType requestType;

        LocationLoadTask(RequestType requestType, Context context, String response, String cacheKey) {
            this.response = response;
            this.cacheKey = cacheKey;
            this.context = context;
            this.requestType = requestType;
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
                    // The timestamp set here is what CachedWeatherTask compares against the
                    // 30-minute limit.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.context, cacheKey, weather);
                    }
                    WidgetRefreshQueue.complete(cacheKey);
                    // Clears the marker that WeatherLoadTask adds when a failed request also had
                    // no stored weather.
                    if (WidgetRefreshQueue.pendingAddresses.contains(cacheKey)) {
                        WidgetRefreshQueue.pendingAddresses.remove(cacheKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork location = parseLocation(response);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    // When parseLocation returned null, this line throws, the catch puts a string
                    // resource in the name, and geometry remains null, so neither save runs.
                    currentAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    currentAddress.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Called from the background thread. Missing geometry means the reply could not be
                // read; another location request would fail the same way, so the refresh ends here.
                if (currentAddress.getGeometry() != null) {
                    WidgetTransService.this.refreshAddress(currentAddress);
                }
            }
            // Always true; onResult does nothing with it.
            return true;
        }

        protected void onResult(Boolean status) {
        }
    }

    /**
     * Latest fallback task; onRequestFailed cancels it before starting another.
     */
    WeatherLoadTask weatherTask = null;

    /**
     * After a failed weather request, it reads stored weather under the given key. A missing entry
     * adds the key to pendingAddresses, and the queue entry is completed and the widgets redrawn
     * in every case.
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
            DialogUtils.updateWidgets(WidgetTransService.this.context);
        }
    }

    /**
     * Only weather failures lead anywhere; other request types are ignored. The failure's result
     * string serves as the lookup key.
     */
    @Override
    public void onRequestFailed(RequestType requestType, int requestCode, String result) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) weatherTask.cancel(true);
            weatherTask = new WeatherLoadTask(this, result);
            weatherTask.execute("");
        }
    }

    /**
     * Latest cache lookup, cancelled by refreshAddress whenever a newer address arrives.
     */
    CachedWeatherTask cacheTask = null;

    /**
     * Fetches stored weather for the "lat,lng" key in the background and, on the main thread,
     * either reuses it or sends a new request.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String addressKey;
        double latitude;
        double longitude;
        /**
         * Holds the value fetchWeather read, which is the same object passed to deliverCached.
         */
        WeatherEntity weather;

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
            weather = ApplicationModules.getInstants().getWeatherData(context, addressKey);
            return weather;
        }

        /**
         * A latitude or longitude of exactly zero skips both branches, so coordinates such as 0.0
         * and 45.0 produce neither a redraw nor a request.
         */
        protected void deliverCached(WeatherEntity weather) {
            // cached data younger than 30 minutes is used directly, otherwise it is requested again
            if (latitude != 0 && longitude != 0) {
                if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 1800000) {
                    // Completes under DialogUtils.getLocationKey, not under the comma-joined cache
                    // key.
                    WidgetRefreshQueue.complete(DialogUtils.getLocationKey(latitude, longitude));
                    // This Handler belongs to the main thread that runs onPostExecute, and it
                    // delays the redraw by 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.updateWidgets(WidgetTransService.this.context);
                        }
                    }, 1000);
                    return;
                }
                // Tags the request with the "lat,lng" string, the same form used for the cache
                // key, before sending it.
                weatherClient.setRequestKey(latitude + "," + longitude);
                weatherClient.requestWeather(latitude, longitude, 0);
            }
        }
    }

    /**
     * Converts the reply to a JsonObject and then to LocationNetwork, returning null on any parse
     * error.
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
     * Drops any pending timer message before sending, so repeated calls leave exactly one message
     * and restart its delay. A call 5 minutes after onCreate pushes the next redraw to minute 35.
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
     * Redraws on each timer message and re-arms the timer for 30 minutes, giving a repeating
     * cycle. The false return passes the message on to Handler's own handleMessage.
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
