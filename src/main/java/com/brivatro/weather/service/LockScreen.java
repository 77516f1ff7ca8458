/*
 * Shows a full-screen weather overlay above other apps from a service. onCreate inflates the
 * layout and adds it as a system window once the overlay permission holds. It then shows the
 * cached forecast and requests a fresh one for the current or first saved address. Each reply is
 * parsed, timestamped, cached under the preference key that onCreate reads, and pushed into a new
 * pager adapter. Button and adapter callbacks close the overlay by stopping the service and
 * tearing the window down through onDestroy, sometimes after opening the app, sharing or opening a
 * store page.
 */
package com.brivatro.weather.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.R;
import com.brivatro.weather.adapters.LockScreenPagerAdapter;
import com.brivatro.weather.adapters.ViewActionListener;
import com.brivatro.weather.utils.ConnectionChecker;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.BaseApplication;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.WeatherCallback;
import com.brivatro.weather.network.WeatherRequest;
import com.brivatro.weather.forecast.channel.weather.CirclePageIndicator;
import com.brivatro.weather.weather.PagerTouchCallback;
import com.brivatro.weather.weather.ScreenCallback;
import com.brivatro.weather.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;

import java.lang.reflect.Type;

public class LockScreen extends Service implements Response.ErrorListener, ViewActionListener,
        WeatherCallback, PagerTouchCallback, ScreenCallback {
    /**
     * Inflated in onCreate and added as the full-screen overlay window; all other views are looked
     * up inside it.
     */
    private View rootView;
    /**
     * Zero-sized view added as its own window next to rootView in addOverlayViews.
     */
    private View touchBlockerView;
    private Context context;
    private WindowManager windowManager;

    /**
     * Created in onCreate and handed to every pager adapter.
     */
    private ConnectionChecker connectionChecker;

    private SwipeRefreshLayout swipeRefresh;
    private ViewPager viewPager;
    private KenBurnsView backgroundView;
    private CirclePageIndicator indicator;

    /**
     * Replaced on every showWeather call and released in onDestroy; null until the first call.
     */
    private LockScreenPagerAdapter pagerAdapter;

    /**
     * Supplies the coordinates for the next weather request and is reassigned by loadWeather.
     */
    private Address address = new Address();
    /**
     * Last weather shown, from the cache or a reply; its updated time goes with the next request,
     * or 0 when it is null.
     */
    private WeatherEntity mWeatherEntity;

    /**
     * Builds a new adapter on every call and rebinds the indicator to it. A null entity still gets
     * an adapter with null data, so the pager and indicator are always set up.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            // Background
            backgroundView.setImageResource(NetworkUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            String addressShort = weatherEntity.getAddressFormatted();
            // viewpager
            pagerAdapter = new LockScreenPagerAdapter(this, weatherEntity, addressShort, this, this, this, connectionChecker, viewPager);
            viewPager.setAdapter(pagerAdapter);
            // Indicator view
            indicator.setViewPager(viewPager);
        } else {
            pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, this, this, connectionChecker, viewPager);
            viewPager.setAdapter(pagerAdapter);
            indicator.setViewPager(viewPager);
        }
    }

    private void initViews() {
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager  = rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = rootView.findViewById(R.id.iv_bg_lock_screen);
        indicator = rootView.findViewById(R.id.indicator_lock);
        // The indicator radius is 5 dp in pixels, e.g. 10 px at density 2.0.
        float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(5 * density);

        // Pull-to-refresh is disabled so the user cannot start it; the spinner is still shown and
        // hidden from code around weather requests.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        indicator.setOnTouchListener(new PagerTouchListener(this));
    }

    /**
     * Picks the address; online, shows the spinner and requests weather. With KEY_CURRENT_LOCATION
     * set it uses the stored current-location address; otherwise it uses the first saved address.
     * The reply comes back as LOCK_WEATHER in onRequestSuccess, onRequestError or onErrorResponse.
     */
    final void loadWeather() {
        Type locationType = new AddressTypeToken().getType();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    locationType, this);
        } else {
            // A null or empty list gives an Address without geometry, so the check below sends no
            // request.
            if (Preference.getAndress(context)==null || Preference.getAndress(context).size() == 0) {
                address = new Address();

            } else {
                address = Preference.getAndress(context).get(0);
            }
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            if (NetworkUtils.isNetworkAvailable(this)) {
                swipeRefresh.setRefreshing(true);
                long weatherTime = 0;
                // The previous entity's updated time is passed along; with no entity it stays 0.
                if (mWeatherEntity != null){
                    weatherTime = mWeatherEntity.getUpdatedTime();
                }
                WeatherRequest weatherRequest = new WeatherRequest(RequestType.LOCK_WEATHER, this);
                weatherRequest.requestWeather(latitude, longitude, weatherTime);

            } else {
                // When offline, only a toast is shown and no request is made.
                Toast.makeText(this, getString(R.string.network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tries the market scheme first and falls back to the web page when no app handles it;
     * NEW_TASK is needed because the activity is started from a service.
     */
    private void openPlayStore(){
        try {
            Intent intentPlayStoreL = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brivatro.weather"));
            intentPlayStoreL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentPlayStoreL);
        } catch (ActivityNotFoundException anfe) {
            Intent intentPlayStoreWeb = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.brivatro.weather"));
            intentPlayStoreWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentPlayStoreWeb);
        }
    }

    /**
     * If the app's process is not running, it is launched from its package launch intent. If it
     * runs but is not active, the existing MainActivity is finished and a fresh one is started.
     * When it is already active nothing is started. In every case the service stops and the overlay
     * window is torn down.
     */
    @Override
    public void openMainAppAndClose() {
        if (!NetworkUtils.isAppRunning(context, "com.brivatro.weather")) {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.brivatro.weather");
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            if (!BaseApplication.isActive()) {
                MainActivity.getInstance().finish();
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        }
        stopSelf();
        onDestroy();
    }

    @Override
    public void handleButtonClick(View view, boolean isLongPress) {
        switch (view.getId()) {
            case R.id.tvDoneLock: {
                // Done closes the overlay and broadcasts the unlock action, so the home screen and
                // the drawer show the stored lock state again.
                stopSelf();
                onDestroy();
                Intent loackIntent = new Intent("com.brivatro.weather.unlock");
                sendBroadcast(loackIntent);

            }
            break;
            case R.id.iv_camera_lock: {
                // Same launch logic as openMainAppAndClose, followed by stopping the service.
                if (!NetworkUtils.isAppRunning(context, "com.brivatro.weather")) {
                    PackageManager pm = getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage("com.brivatro.weather");
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    if (!BaseApplication.isActive()) {
                        MainActivity.getInstance().finish();
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                }
                stopSelf();
                onDestroy();
            }
            break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                sendBroadcast(new Intent("com.brivatro.weather.unlock"));
                break;
            case R.id.iv_share_details_lock:
                // The overlay is removed before sharing, so the share screen is not covered by the
                // system window.
                stopSelf();
                onDestroy();
                NetworkUtils.share(context);
                break;
            case R.id.iv_rate_details_lock:
                // open play store for rate app
                stopSelf();
                onDestroy();
                openPlayStore();
                break;
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String message) {
        // A failed request only hides the spinner; the weather already shown stays on screen.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        // Only LOCK_WEATHER replies are handled. A null parse result clears mWeatherEntity, so the
        // next request sends updated time 0, while the screen keeps its old content.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            mWeatherEntity = NetworkUtils.parseWeatherEntity(response);
            if (mWeatherEntity != null) {
                // Stamped with the local receive time and the place's name, and cached under the key
                // onCreate reads, so the next overlay starts from this reply.
                mWeatherEntity.setUpdatedTime(System.currentTimeMillis());
                mWeatherEntity.setAddressFormatted(address == null ? null : address.getFormatted_address());
                PreferenceHelper.saveObjectSPR(mWeatherEntity, "KEY_ADD_DATABASE_WEATHER", context);
                showWeather(mWeatherEntity);
            }
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * From API level M, a missing overlay permission opens this package's settings page and
     * returns false without adding views. Otherwise it adds the overlay windows as a side effect
     * and returns true. Below M the views are always added.
     */
    public boolean checkOverlayPermission() {
        boolean canDrawOverlays = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                canDrawOverlays = false;
            } else {
                // Permission already granted
                addOverlayViews();
            }
        } else {//Now just add view
            addOverlayViews();
        }
        return canDrawOverlays;
    }

    /**
     * Adds two windows: first a zero-sized, non-focusable TYPE_SYSTEM_OVERLAY view, then rootView
     * as a full-screen TYPE_SYSTEM_ALERT window. FLAG_NOT_TOUCH_MODAL lets touches outside
     * rootView reach the windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH reports them as
     * ACTION_OUTSIDE. From O on, both are TYPE_APPLICATION_OVERLAY, the only type an app may add.
     */
    public void addOverlayViews() {
        boolean appOverlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        final WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                0, 0, appOverlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        ((WindowManager)getSystemService(WINDOW_SERVICE)).addView(touchBlockerView, localLayoutParams);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                appOverlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,

                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,

                PixelFormat.TRANSLUCENT);

        // Add the view to the window.
        windowManager.addView(rootView, params);

    }

    @Override
    public void onPagerTouch() {
        // Stops ancestor views, such as the refresh layout, from intercepting the touch, so the
        // pager keeps the gesture.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void closeLockScreen() {
        // Stops the service and removes the overlay at once through onDestroy.
        stopSelf();
        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        connectionChecker = new ConnectionChecker(context);

        // Init overlay view
        touchBlockerView = new View(this);

        // Get a reference to the service called "WINDOW_SERVICE"
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Iniate LayoutInflater
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = vi.inflate(R.layout.activity_lock_screen, null);

        // When this returns true, rootView is already attached; its child views are bound
        // afterwards, the cached weather is shown first, and then it is refreshed.
        if (checkOverlayPermission()) {//Got permission
            initViews();

            // Show weather from cache
            Type weatherType = new WeatherEntityTypeToken().getType();
            mWeatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                    weatherType, context);
            showWeather(mWeatherEntity);
            // The cached entity stays in mWeatherEntity so that loadWeather sends its updated
            // time.
            loadWeather();

            // Hide navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Dim the system bars
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Hide navigation bar
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                rootView.setSystemUiVisibility(uiOptions);
            }

        } else {
            // Without permission the service stops at once, and the settings screen opened by
            // checkOverlayPermission stays up for the user.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Can run more than once, because close paths call it directly as well as the system. Both
        // steps are wrapped so that removing a view that is not attached, or releasing an adapter
        // that was never created, does not throw.
        super.onDestroy();
        // Remove the overlay views
        try {
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
                windowManager.removeView(touchBlockerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Release adapter resources
        try {
            pagerAdapter.release();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors are handled like onRequestError.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
