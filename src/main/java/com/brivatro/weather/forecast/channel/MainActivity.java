/*
 * Runs the app's home screen: a splash phase that may show an open-app interstitial, a pager with
 * one page per saved address followed by a single advertisement entry, location detection through
 * a background service or an IP lookup, lock-screen and notification services, and several ad
 * units that each retry with fallback ids. Location results come back through broadcast receivers,
 * onActivityResult and onRequestSuccess/onRequestError. Each of these paths refills the shared
 * addresses list, calls ensureAdItem so the ad entry stays last, then either rebuilds the pager
 * with setupPager or tells the existing adapter that its data changed. The receivers registered in
 * onCreate are unregistered in onDestroy. The static instance and navigationDrawerFragment fields
 * let other classes reach this screen and its drawer.
 */
package com.brivatro.weather.forecast.channel;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brivatro.lib.ExitAdController;
import com.brivatro.weather.R;
import com.brivatro.weather.activities.BaseActivity;
import com.brivatro.weather.activities.MyLocationActivity;
import com.brivatro.weather.forecast.channel.activities.radar.RadarActivity;
import com.brivatro.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.brivatro.weather.forecast.channel.custom.CustomViewPager;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.fragments.AlertsFragment;
import com.brivatro.weather.forecast.channel.fragments.DailyFragment;
import com.brivatro.weather.forecast.channel.fragments.DayDetailFragment;
import com.brivatro.weather.forecast.channel.fragments.HomeWeatherFragment;
import com.brivatro.weather.forecast.channel.fragments.HourlyFragment;
import com.brivatro.weather.fragments.NavigationDrawerFragment;
import com.brivatro.weather.forecast.channel.models.LocationNetwork;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Geometry;
import com.brivatro.weather.models.Location.Location;
import com.brivatro.weather.network.BaseApplication;
import com.brivatro.weather.forecast.channel.network.LocationClient;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.forecast.channel.news.NewsHelper;
import com.brivatro.weather.service.LocationService;
import com.brivatro.weather.service.NotificationService;
import com.brivatro.weather.service.ServiceLockScreen;
import com.brivatro.weather.forecast.channel.utils.AdManager;
import com.brivatro.weather.forecast.channel.utils.AnalyticsHelper;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.DisplayHelper;
import com.brivatro.weather.forecast.channel.utils.PermissionHelper;
import com.brivatro.weather.forecast.channel.weather.AdHolder;
import com.brivatro.weather.forecast.channel.weather.CirclePageIndicator;
import com.brivatro.weather.forecast.channel.weather.LockStateListener;
import com.brivatro.weather.forecast.channel.weather.SafeClickListener;
import com.brivatro.weather.forecast.channel.weather.customview.PageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationListener, LockStateListener {

    /**
     * Set to true as the last step of onCreate and back to false in onStop, so it is true only
     * between creation and the first stop.
     */
    public static boolean isCreated = false;

    // Splash screen
    private static int splashDelay = 2000;

    /**
     * These request codes are passed to startActivityForResult and matched in onActivityResult or
     * onRequestPermissionsResult, which test them with independent ifs and a switch, so each value
     * must stay distinct. REQUEST_LOCATION_CODE and REQUEST_CODE_CALL are matched only in
     * onRequestPermissionsResult.
     */
    private interface Const {
        int REQUEST_LOCATION_CODE = 1004;
        /**
         * Read from the launch intent in initViews; it holds the formatted address that
         * selectAddressByName should jump to when KEY_HAS_WIDGET is true.
         */
        String KEY_LOCATION_WIDGET = "KEY_LOCATION_WIDGET";
        String KEY_HAS_WIDGET = "KEY_HAS_WIDGET";
        /**
         * Only the presence of this extra in a result is tested, never its value; it makes
         * onActivityResult reload the address list and rebuild the pager.
         */
        String KEY_ADDRESS_LIST_BE_CHANGED = "KEY_ADDRESS_LIST_BE_CHANGED";
        int REQUEST_MY_LOCATION = 110;
        int REQUEST_CODE_CALL = 1010;
        int REQUEST_CODE_OPEN_WIFI_SETTING = 115;
        int REQUEST_OPEN_GPS_SETTING = 116;
        int REQUEST_LOCK_SETTINGS = 1102;
        /**
         * Used by openRadar when it launches RadarActivity; the result may carry ADDRESS_NAME,
         * which selects that page again on return.
         */
        int REQUEST_WEATHER = 888;
        /**
         * On return, the overlay service is started only if the overlay permission is now held; a
         * denial is ignored.
         */
        int REQUEST_SYSTEM_ALERT_WINDOW = 1002;
    }

    /**
     * Adapter providing one page for each address.
     */
    private LocationPagerAdapter pagerAdapter;

    /**
     * Holds either the weather background chosen through setBackgroundRes or setBackgroundImage,
     * or a solid color when automatic background change is off.
     */
    private ImageView homeImage;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private CustomViewPager pager;
    /**
     * Holds at most one dialog: showProgress dismisses any previous one before it creates a new
     * one, and dismissProgress sets the field to null afterwards.
     */
    private ProgressDialog progressDialog;
    /**
     * MAIN LAYOUT
     */
    private LinearLayout locationLayout, titleLayout;
    private RelativeLayout optionLayout;

    /**
     * The last title passed to setTitleText; handleBackPress and toggleDrawer put it back on the
     * toolbar when the user returns from a fragment to the pager.
     */
    private String title;
    /**
     * Cached by loadAddresses from KEY_CURRENT_LOCATION; the other methods read the preference
     * again instead of this cache.
     */
    private boolean currentLocationEnabled;
    private ImageView lockImage;
    private LinearLayout lockLayout;
    private TextView titleText, lockText;
    /**
     * Address
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    // Lock screen
    private boolean lockScreenEnabled = false;
    /**
     * Kept in a field because the positive button's listener dismisses this exact dialog before it
     * schedules finish.
     */
    private AlertDialog exitDialog;
    /**
     * Loaded from KEY_FIRT_SETTINGS. When it is true and GPS is off, onCreate shows the GPS
     * settings dialog once, then clears both the field and the stored preference so the prompt
     * does not appear on later launches.
     */
    private boolean firstSettings = false;
    /**
     * Set by the location button. While it is true, a location result moves the pager to page 1,
     * and cancelling the GPS dialog falls back to an IP lookup instead of starting the location
     * service.
     */
    private boolean showLocationAfterGps = false;
    private PageChangeListener pageChangeListener;
    private LockStateListener lockListener;
    private ImageView locationButton, autoChangeBgButton;
    /**
     * Performs the IP-based location lookup; its outcome is handled in onRequestSuccess and
     * onRequestError under RequestType.CURRENT_LOCATION_IP, and requestLocationByIp checks
     * isRequesting so only one lookup runs at a time.
     */
    private LocationClient locationIpRequester;
    private View splashView;
    /**
     * Drives exitCheckTask, which polls every 100 ms after an exit ad is shown.
     */
    private Handler exitHandler = new Handler();
    private AlertDialog networkDialog;
    /**
     * Sampled once in onCreate and never updated, so it describes connectivity at launch only; the
     * later checks call DialogUtils.isNetworkAvailable directly.
     */
    private boolean networkConnected;
    private PreferenceHelper preferences = new PreferenceHelper();
    private String widgetLocation;
    private boolean hasWidget;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState, which restarts the task when it is
     * true; static because the instance that hears the change is not the one the system recreates
     * for the new locale, and volatile because it is written from a receiver callback.
     */
    public static volatile boolean localeChanged = false;
    /**
     * Cleared in onDestroy; the IP lookup callbacks return early when it is false, so a late
     * response does not touch views that are being torn down.
     */
    public volatile boolean isAlive = true;
    private ImageView giftButton;
    /**
     * Public so these fragments can register themselves; refreshFragments calls refreshData on
     * each one that is not null after the main banner loads.
     */
    public DailyFragment dailyFragment;
    public HourlyFragment hourlyFragment;
    public AlertsFragment alertsFragment;
    public DayDetailFragment dayDetailFragment;
    private Toolbar toolbar;
    Handler marqueeHandler;
    /**
     * Zero until the first onResume stamps it, so the first resume never counts as stale; onResume
     * uses it to refresh the visible page at most once per minute.
     */
    private long lastRefreshTime = 0;
    private ConnectivityManager connectivityManager;
    /**
     * When true, onSplashFinished skips the open-app ad even if one is loaded and goes straight to
     * the location check.
     */
    public volatile boolean openAppAdDisabled = false;
    private CountDownTimer splashTimer;
    /**
     * Cleared when the open-app ad opens; the shown code never sets it to true.
     */
    private volatile boolean openAppPending = false;
    /**
     * The loading overlay; it is hidden only when the splash sequence ends, either directly in
     * onSplashFinished or after the open-app ad closes.
     */
    FrameLayout loadingContainer;
    /**
     * Posted by startMarquee three seconds after the title changes. It switches the title from an
     * end ellipsis to a marquee, and a repeat limit of -1 makes the text scroll indefinitely.
     */
    Runnable marqueeStarter = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };
    /**
     * Counts fallback attempts for the gift interstitial in the same way as the other retry
     * counters: 0 means the primary id, and the counter resets on success or after the third
     * failure.
     */
    int giftAdRetryCount;
    /**
     * Polls the exit-ad flag. Once the flag is seen, it is reset first so a later poll or a later
     * instance does not read a stale true; polling then stops and the activity finishes.
     */
    private Runnable exitCheckTask = new Runnable() {
        @Override
        public void run() {
            if (ExitAdController.isExitAdRequested()) {
                ExitAdController.setExitAdRequested(false);
                exitHandler.removeCallbacks(exitCheckTask);
                exitCheckTask = null;
                exitHandler = null;
                finish();
            } else {
                // There is no limit on the number of polls; the check repeats every 100 ms until
                // ExitAdController reports that the exit ad was requested.
                exitHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Handles the location service broadcast. It reloads the stored addresses, keeps the ad entry
     * last, builds the pager or refreshes it, and moves to page 1 when the user pressed the
     * location button and at least two entries exist (current location plus the ad entry). Unlike
     * onRequestSuccess, it leaves showLocationAfterGps set.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result has arrived, so the "detecting" progress dialog started by the location
            // button or the GPS settings return is closed.
            dismissProgress();
            // New address added
            List<Address> newAddresses = ApplicationModules.getInstants()
                    .getAddressList(context);
            addresses.clear();
            addresses.addAll(newAddresses);
            // Run after every refill so the list always ends with an ad entry, whatever order the
            // stored list has.
            ensureAdItem(addresses);
            // The first result may come before the posted setupPager has run; in that case the
            // pager is built now, otherwise the existing adapter is only notified.
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }

            if (pager != null) {
                // Show second page if there are more than one address on current page
                if (addresses.size() >= 2 && showLocationAfterGps) {
                    pager.setCurrentItem(1);
                }
            }
            // Page 1 is loaded explicitly, whether or not the receiver just moved the pager to it.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.setFragmentData(1);
            }
        }
    };
    /**
     * Receive change locale event from broadcast
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets the flag; the restart itself happens in onRestoreInstanceState.
            localeChanged = true;
        }
    };
    boolean pendingLocationRefresh = false;
    /**
     * Reacts to connectivity changes once the activity exists. The work runs only while
     * BaseApplication.isActive() returns true; otherwise pendingLocationRefresh is set and
     * onResume later calls retryPendingLocationRefresh, before BaseApplication.activate().
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION delivers the last sticky broadcast at once;
            // skipping it means only changes after registration trigger a reload.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean isNetworkAvailable = false;
            try {
                isNetworkAvailable = DialogUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (BaseApplication.isActive()) {
                    if (isNetworkAvailable) {
                        pendingLocationRefresh = false;
                        if (networkDialog != null && networkDialog.isShowing()) {
                            networkDialog.dismiss();
                        }
                        // Without a stored current address and with current location turned on,
                        // only an IP lookup can supply one; otherwise the stored list is reloaded
                        // and the pager is rebuilt through updateAddresses.
                        boolean currenLocationSetting = MainActivity.this.preferences
                                .getBooleanSPR("KEY_CURRENT_LOCATION",
                                        MainActivity.this);
                        if (ApplicationModules.getCurrentAddress(getContext()) == null
                                && currenLocationSetting) {
                            MainActivity.this.requestLocationByIp(true);
                        } else {
                            ArrayList<Address> newAddresses = new ArrayList<Address>(
                                    ApplicationModules.getAddressList(getContext()));
                            MainActivity.this.updateAddresses(newAddresses);
                        }
                    } else {
                        // The connection was lost, so any detecting progress dialog is closed and
                        // a toast tells the user that no network was found.
                        MainActivity.this.dismissProgress();
                        Toast.makeText(getContext(),
                                MainActivity.this.getContext().getString(R.string.network_not_found),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // Deferred instead of dropped: retryPendingLocationRefresh performs the same
                    // branch on the next onResume.
                    MainActivity.this.pendingLocationRefresh = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Triggered by the unlock broadcast. It sets the home lock icon from the stored
     * KEY_LOCK_SCREEN value and calls the drawer fragment's onResume so the drawer can show the
     * same state.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MainActivity.this.preferences
                    .getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.onResume();
            }
        }
    };
    /**
     * ACTION_TIME_TICK arrives once a minute while registered; each tick is forwarded to
     * AdHolder.timeTicker.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AdHolder.timeTicker.onTimeTick();
        }
    };
    /**
     * Set when the splash shows the open-app ad. The ad's onAdClosed then hides the loading
     * overlay and runs checkLocationAndUpdate, so location prompts appear after the ad instead of
     * beneath it.
     */
    private volatile boolean splashExitPending = false;
    private boolean firstSettingsPending = false;
    /**
     * Set each time showFullScreenAd actually shows the interstitial.
     */
    private volatile boolean fullScreenAdShown = false;
    /**
     * Assigned to this in onCreate so other classes can reach the current screen; cleared in
     * onDestroy.
     */
    public static MainActivity instance;
    /**
     * Static because many methods, and the drawer's own static drawerLayout calls, depend on it;
     * initViews assigns it from the fragment manager.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;
    private CirclePageIndicator pageIndicator;
    private InterstitialAd openAppAd;
    private InterstitialAd fullScreenAd;
    /**
     * Incremented on every back-press pop that finds a loaded interstitial; showFullScreenAd shows
     * the ad when the count is a multiple of three.
     */
    private int interstitialShowCount = 0;
    /**
     * Kept so showOverlayPermissionDialog can return early while an earlier dialog is still on
     * screen.
     */
    private MaterialDialog overlayPermissionDialog;

    /**
     * The lock toggle paths and the REQUEST_LOCK_SETTINGS result call onLockStateChanged without a
     * null check, so a listener must be set before any of them runs.
     */
    public void setLockListener(LockStateListener l) {
        lockListener = l;
    }

    /**
     * Called by the drawer once its views are bound: it becomes the static drawer, hears the lock
     * changes made here and tells this screen about the ones made in the drawer.
     */
    public void setNavigationDrawerFragment(NavigationDrawerFragment fragment) {
        navigationDrawerFragment = fragment;
        setLockListener(fragment);
        fragment.setLockListener(this);
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Loads every ad unit, but only when ads are enabled for the build and a connection exists at
     * call time.
     */
    private void loadAdsInBackground() {
        if (BuildFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(this::loadAds).run();
        }
    }

    /**
     * Each unit keeps its own retry counter and AdHolder slot, so a failure in one chain does not
     * affect the others.
     */
    private void loadAds() {
        loadBannerAd(getString(R.string.banner_id_main_retry_0));
        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftAd(getString(R.string.interstitial_gift_retry0));
        loadFullScreenAd();
    }

    /**
     * The number of fallback ids already tried for the main banner; the failure handler and the
     * success handler both read and reset it across recursive calls.
     */
    private int bannerAdRetryCount = 0;

    /**
     * Creates the main banner and stores it in AdHolder.mainBannerAd. On a failure with counter 0,
     * the counter becomes 1 and retry_1 is loaded; a second failure makes it 2 and loads retry_2;
     * a third failure sees 2, which is not below 2, resets the counter to 0 and stops. Each cycle
     * therefore tries at most three ids.
     */
    private void loadBannerAd(final String adsId) {
        if (!BuildFlags.adsEnabled) {
            return;
        }
        AdHolder.mainBannerAd = AdManager.createBanner(
                getContext(),
                adsId,
                new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // The failed view is hidden so its empty slot takes up no space while the
                        // next id loads.
                        if (AdHolder.mainBannerAd != null) {
                            AdHolder.mainBannerAd.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\n" + "adsId: " + adsId + "\n" + "tryToReloadBannerAds: "
                                + bannerAdRetryCount + "\n---");

                        // The failed view is detached from its parent before the recursive call
                        // replaces AdHolder.mainBannerAd, so the old view does not stay in the
                        // layout next to the new one.
                        if (bannerAdRetryCount < 2) {
                            // Remove current banner ad
                            if (AdHolder.mainBannerAd != null
                                    && AdHolder.mainBannerAd.getParent() != null) {
                                ((ViewGroup) AdHolder.mainBannerAd.getParent())
                                        .removeView(AdHolder.mainBannerAd);
                            }
                            bannerAdRetryCount++;

                            if (bannerAdRetryCount == 1) {
                                loadBannerAd(getString(R.string.banner_id_main_retry_1));
                            } else if (bannerAdRetryCount == 2) {
                                loadBannerAd(getString(R.string.banner_id_main_retry_2));
                            }

                        } else {
                            bannerAdRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Reset on success so the next failure starts again from retry_1.
                        bannerAdRetryCount = 0;
                        if (AdHolder.mainBannerAd != null) {
                            AdHolder.mainBannerAd.setVisibility(View.VISIBLE);
                        }
                        // Once the banner is available, the hourly, daily and alerts fragments
                        // each re-run refreshData; fragments that are null are skipped.
                        refreshFragments();
                    }
                });
    }

    private int dialogBannerRetryCount = 0;

    /**
     * Loads the medium-rectangle banner that showExitDialog attaches to the exit dialog. It uses
     * the same three-id chain as the main banner, and it also stops when offline, a check that
     * runs again on every retry.
     */
    private void loadDialogBannerAd(final String adsId) {
        if (!BuildFlags.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        AdHolder.dialogBannerAd = AdManager.createMediumRectangleBanner(
                getContext(),
                adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (AdHolder.dialogBannerAd != null) {
                            AdHolder.dialogBannerAd.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\n" + "adsId: " + adsId + "\n"
                                + "tryToReloadBannerDialogQuitApp: " + dialogBannerRetryCount
                                + "\n---");

                        // Counter trace: 0 loads dialog retry_1, 1 loads retry_2, and 2 resets to
                        // 0 and gives up with the view left hidden.
                        if (dialogBannerRetryCount < 2) {
                            // Remove current banner ad
                            if (AdHolder.dialogBannerAd != null
                                    && AdHolder.dialogBannerAd.getParent() != null) {
                                ((ViewGroup) AdHolder.dialogBannerAd.getParent())
                                        .removeView(AdHolder.dialogBannerAd);
                            }
                            dialogBannerRetryCount++;
                            if (dialogBannerRetryCount == 1) {
                                loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                            } else if (dialogBannerRetryCount == 2) {
                                loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                            }
                        } else {
                            dialogBannerRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        dialogBannerRetryCount = 0;
                        if (AdHolder.dialogBannerAd != null) {
                            AdHolder.dialogBannerAd.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private int pageBannerRetryCount = 0;

    /**
     * Loads the medium-rectangle banner stored in AdHolder.pageBannerAd. It uses the same retry
     * chain, offline check and visibility handling as the dialog banner, with its own counter.
     */
    private void loadPageBannerAd(final String adsId) {

        if (!BuildFlags.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        AdHolder.pageBannerAd = AdManager.createMediumRectangleBanner(
                getContext(),
                adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (AdHolder.pageBannerAd != null) {
                            AdHolder.pageBannerAd.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\n" + "adsId: " + adsId + "\n"
                                + "tryToReloadBannerAdsPage: " + pageBannerRetryCount + "\n---");

                        if (pageBannerRetryCount < 2) {
                            // Remove current banner ad
                            if (AdHolder.pageBannerAd != null
                                    && AdHolder.pageBannerAd.getParent() != null) {
                                ((ViewGroup) AdHolder.pageBannerAd.getParent())
                                        .removeView(AdHolder.pageBannerAd);
                            }
                            pageBannerRetryCount++;

                            if (pageBannerRetryCount == 1) {
                                loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_1));
                            } else if (pageBannerRetryCount == 2) {
                                loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_2));
                            }
                        } else {
                            pageBannerRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        pageBannerRetryCount = 0;
                        if (AdHolder.pageBannerAd != null) {
                            AdHolder.pageBannerAd.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Loads the open-app interstitial used by the splash. Beyond the ad and network checks,
     * PreferenceHelper.canShowAdsOPA must allow it; when the load is skipped, openAppAd stays null
     * and the splash timer ends at its first tick.
     */
    private void loadOpenAppAd(final String adsId) {

        if (!BuildFlags.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }

        if (!PreferenceHelper.canShowAdsOPA(getContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }

        openAppAd = AdManager.createInterstitialAd(
                getContext(),
                adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        DebugLog.loge("\n---\n" + "adsId: " + adsId + "\n"
                                + "tryToReloadInterstitialOPA: " + openAppAdRetryCount + "\n---");
                        // The same three-id chain as the banners, except that the final failure
                        // also sets openAppAd to null.
                        if (openAppAdRetryCount < 2) {
                            openAppAdRetryCount++;

                            if (openAppAdRetryCount == 1) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                            } else if (openAppAdRetryCount == 2) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                            }


                        } else {
                            // With openAppAd null, the next splash tick treats the ad as
                            // unavailable and ends the splash instead of waiting for the full
                            // timeout.
                            openAppAd = null;
                            openAppAdRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // The show time is recorded so canShowAdsOPA can hold back the next
                        // open-app ad.
                        PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                        if (openAppPending) {
                            openAppPending = false;
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        // Acts only when the ad was shown from the splash; in that case the
                        // post-splash work that onSplashFinished skipped runs now.
                        if (splashExitPending) {
                            splashExitPending = false;
                            loadingContainer.setVisibility(View.GONE);
                            checkLocationAndUpdate();
                        }
                    }
                }
        );
    }

    private int openAppAdRetryCount = 0;

    /**
     * Loads the gift interstitial. The gift button stays hidden until a load succeeds and is
     * hidden again after the final failure, so it appears only when AdHolder.giftAd can be shown.
     */
    private void loadGiftAd(final String adsId) {
        // Hidden first so a button left from an earlier ad is not tappable while a new one loads,
        // or when any of the checks below return early.
        giftButton.setVisibility(View.GONE);
        if (!BuildFlags.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // PreferenceHelper.canShowAdsGift throttles gift ads using the time saved in onAdOpened.
        if (!PreferenceHelper.canShowAdsGift(getContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }
        AdHolder.giftAd = AdManager.createInterstitialAd(
                getContext(),
                adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        DebugLog.loge("\n---\n" + "adsId: " + adsId + "\n"
                                + "tryToReloadInterstitialGift: " + giftAdRetryCount + "\n---");
                        if (giftAdRetryCount < 2) {
                            giftAdRetryCount++;

                            if (giftAdRetryCount == 1) {
                                loadGiftAd(getString(R.string.interstitial_gift_retry1));
                            } else if (giftAdRetryCount == 2) {
                                loadGiftAd(getString(R.string.interstitial_gift_retry2));
                            }

                        } else {
                            AdHolder.giftAd = null;
                            giftAdRetryCount = 0;
                            giftButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // The show time is recorded for the canShowAdsGift throttle.
                        PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());

                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdLoaded() {
                        // The button is shown only after the load, so the isLoaded check in
                        // showGiftAd normally passes when the user taps it.
                        giftButton.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
    }

    /**
     * Called after the main banner loads; each fragment that is not null re-runs its refreshData.
     */
    private void refreshFragments() {
        if (hourlyFragment != null) {
            hourlyFragment.refreshData();
        }

        if (dailyFragment != null) {
            dailyFragment.refreshData();
        }

        if (alertsFragment != null) {
            alertsFragment.refreshData();
        }

        if (dayDetailFragment != null) {
            dayDetailFragment.refreshData();
        }
    }

    /**
     * A unit or time format setting changed: the fragments refresh, and each page on screen redraws
     * its temperatures, precipitation and wind, and times with the current settings.
     */
    public void refreshUnits() {
        refreshFragments();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeWeatherFragment && fragment.getView() != null) {
                ((HomeWeatherFragment) fragment).updateTemperatureUnits();
                ((HomeWeatherFragment) fragment).updatePrecipAndWind();
                ((HomeWeatherFragment) fragment).updateSunTimes();
            }
        }
    }

    /**
     * Startup order matters: the splash is shown, the open-app ad load is posted before the splash
     * timer starts, receivers are registered, and permission and GPS are checked. The lock screen
     * service is then synced to KEY_LOCK_SCREEN, which was just reset to false and therefore stops
     * it. Views are bound, and the address loading and ad loading are posted to run after onCreate
     * returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means saved fragment state is not restored;
        // the pager and drawer are always rebuilt from the stored addresses.
        super.onCreate(null);

        setContentView(R.layout.activity_home);

        // Reset lock screen setting
        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingContainer = findViewById(R.id.progress_loading);
        // This one snapshot gates the startup location check and the deferred ad and address work
        // below.
        networkConnected = DialogUtils.isNetworkAvailable(this);

        // Posting with a delay of 0 runs after onCreate returns. Because it is posted before
        // startSplashTimer queues its first tick, openAppAd is normally assigned before that tick;
        // if it stays null (offline, throttled or ads off), the first tick ends the splash at
        // once.
        if (BuildFlags.adsEnabled && !BuildFlags.skipOpenAppAd) {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (networkConnected) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
                            }
                        }
                    }, 0);
        }
        startSplashTimer();

        try {
            // Support transparent status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);

                LinearLayout mainView = findViewById(R.id.main_view);
                mainView.setPadding(0, DisplayHelper.getStatusBarHeight(this), 0, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLib.preventCrashError(this);
        // IP lookup responses are handled in onRequestSuccess and onRequestError under
        // RequestType.CURRENT_LOCATION_IP.
        locationIpRequester = new LocationClient(this);
        firstSettings = preferences.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Register receiver
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // All five receivers registered here are unregistered in onDestroy; adding or removing one
        // requires matching changes in both places.
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.dailyforecast.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.brivatro.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Runs only with a connection at launch. With permission granted and GPS off on the first
        // run, the GPS dialog is shown once; otherwise the location service starts. Without
        // permission, the permission is requested and the flow continues in
        // onRequestPermissionsResult.
        if (networkConnected) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationDetection();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        // Start or stop the lock screen service
        updateLockScreenService();

        // Published before initViews so anything reaching MainActivity.instance during view setup
        // finds this activity.
        instance = MainActivity.this;

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        initViews();

        // Old hourly weather data is cleared on a posted callback, so this work stays out of
        // onCreate itself.
        scheduleOldDataCleanup();

        // Ads are loaded after onCreate returns, and only if the connection snapshot was online.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (networkConnected) {
                    loadAdsInBackground();
                }
            }
        }, 0);

        isCreated = true;
    }

    /**
     * If the device is not in high-accuracy mode but GPS is on, the user is asked to change the
     * location settings. The location service is started in every case, without waiting for the
     * dialog, and the method always returns true.
     */
    public boolean startLocationDetection() {
        // Launch service location here
        if (!isHighAccuracyMode()) {
            if (isGpsEnabled()) {
                showLocationSettingsDialog();
            }
        }
        LocationService.startLocationService(this, new Intent(this, LocationService.class));
        return true;
    }

    private void clearOldWeatherData() {
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
    }

    private void scheduleOldDataCleanup() {
        new Handler().postDelayed(this::clearOldWeatherData, 0);
    }

    /**
     * On API 19 and above, LOCATION_MODE is read; a missing setting leaves 0, which equals
     * LOCATION_MODE_OFF, so the result is false. Only LOCATION_MODE_HIGH_ACCURACY gives true, so
     * battery-saving and sensors-only modes give false. Below API 19, any non-empty list of
     * allowed providers counts as true.
     */
    public boolean isHighAccuracyMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            String locationProviders = Settings.Secure.getString(
                    getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The dialog cannot be dismissed by touch. Cancel clears showLocationAfterGps and closes the
     * progress dialog. Settings opens the location settings, and their return in onActivityResult
     * restarts detection or falls back to an IP lookup.
     */
    private void showLocationSettingsDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                    .negativeText(R.string.button_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            showLocationAfterGps = false;
                            MainActivity.this.dismissProgress();
                        }
                    }).positiveText(R.string.settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(gpsOptionsIntent, Const.REQUEST_OPEN_GPS_SETTING);
                        }
                    });
            MaterialDialog materialDialog = builder.build();
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lastRefreshTime == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }
        // Work is skipped while BaseApplication.isActive() is true. activate is called only
        // after this block, so the check sees the state from before this resume.
        if (!BaseApplication.isActive()) {
            if (pendingLocationRefresh) {
                retryPendingLocationRefresh();
            }
            // Example: last stamp 10:00:00, resume at 10:01:30, so 90000 ms exceeds 60000 ms and
            // the visible page is refreshed and re-stamped. The stamp moves only when a refresh
            // actually happens with an adapter in place.
            if (System.currentTimeMillis() - lastRefreshTime > DateUtils.MINUTE_IN_MILLIS) {
                if (pagerAdapter != null) {
                    lastRefreshTime = System.currentTimeMillis();
                    pagerAdapter.refreshFragment(pager.getCurrentItem());
                }
            }
        }
        BaseApplication.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.deactivate();
    }

    /**
     * Ads are hidden through DialogUtils on every stop, and isCreated is cleared, before the
     * superclass call.
     */
    @Override
    protected void onStop() {
        DialogUtils.setAdsVisible(this, false);
        isCreated = false;
        super.onStop();
    }

    /**
     * isAlive is cleared before unregistering so callbacks still in flight stop touching the UI;
     * each receiver here matches a registration in onCreate. A splash still counting down is
     * cancelled, and the static instance is released if it is this screen.
     */
    @Override
    protected void onDestroy() {
        isAlive = false;
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        if (instance == this) {
            instance = null;
        }
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    /**
     * Runs on every start, so returning from the background reschedules the notification alarm;
     * exceptions are only logged.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            scheduleNotificationService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when KEY_NOTIFICATION_SECOND is set. The first alarm fires now and then repeats
     * every half hour. FLAG_CANCEL_CURRENT
     * replaces the earlier PendingIntent, so repeated calls reschedule one alarm instead of adding
     * more, and the service is also started at once.
     */
    public void scheduleNotificationService() {

        if (preferences.getBooleanSPR(
                "KEY_NOTIFICATION_SECOND", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pIntent = PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pIntent);

            startService(new Intent(this, NotificationService.class));
        }
    }

    /**
     * When the system locale changed while the activity was in the background, the whole task is
     * cleared and a fresh MainActivity is started so every string is reloaded; this instance then
     * finishes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            localeChanged = false;
            Intent mStartActivity = new Intent(this, MainActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
            finish();
        }
    }

    /**
     * Loads the back-press interstitial, using the test id when BuildFlags.useTestAds is set. Load
     * failures are ignored without retry, and every close starts a new load so the next qualifying
     * back press has an ad ready.
     */
    private void loadFullScreenAd() {
        if (!BuildFlags.adsEnabled) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        fullScreenAd = new InterstitialAd(this);
        if (BuildFlags.useTestAds) {
            fullScreenAd.setAdUnitId(getString(R.string.interstitial_test_id));
        } else {
            fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        }

        fullScreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                try {
                    fullScreenAd.loadAd(AdManager.defaultAdRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fullScreenAd.loadAd(AdManager.defaultAdRequest);
    }

    /**
     * Checks only the GPS provider; a device that locates through the network provider alone
     * reports false here.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + enable);
        return enable;
    }

    /**
     * A dialog that cannot be cancelled. Settings opens the location settings, and their return is
     * handled under REQUEST_OPEN_GPS_SETTING. Cancel starts an IP lookup when the user pressed the
     * location button (showLocationAfterGps); otherwise it starts the location service anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(R.string.title_gps_settings);
        alertBox.setMessage(R.string.msg_gps_settings);

        alertBox.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        Intent gpsOptionsIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(gpsOptionsIntent, Const.REQUEST_OPEN_GPS_SETTING);
                    }
                });

        alertBox.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (showLocationAfterGps) {
                            MainActivity.this.requestLocationByIp(true);
                        } else {
                            LocationService.startLocationService(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                });
        alertBox.setCancelable(false);
        alertBox.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        boolean locationGranted = false;
        switch (requestCode) {
            case Const.REQUEST_LOCATION_CODE:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationGranted = true;
                }

                if (locationGranted) {
                    // Permission is granted but GPS is off: the settings prompt is shown and the
                    // first-run flag is cleared in storage. On denial, an IP lookup with a
                    // progress dialog replaces device location.
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false,
                                getContext());
                    } else {
                        startLocationDetection();
                    }
                } else {
                    showLocationAfterGps = false;
                    requestLocationByIp(true);
                }
                break;
            case Const.REQUEST_CODE_CALL:
                // A denied phone-state request only shows a toast; nothing is retried.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    UtilsLib.showToast(MainActivity.this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Returns true only when there is no connected network and Wi-Fi settings were opened; their
     * return is handled under REQUEST_CODE_OPEN_WIFI_SETTING.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Intent setNetwork = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(setNetwork, Const.REQUEST_CODE_OPEN_WIFI_SETTING);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Syncs the lock screen service with the stored KEY_LOCK_SCREEN value: the service runs when
     * it is set and is stopped otherwise.
     */
    private void updateLockScreenService() {
        if (preferences.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();

        }
    }

    /**
     * The service is started before the phone-state permission is checked, so it runs even while
     * that permission request is pending or after a denial.
     */
    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }

    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * Any previous dialog is dismissed first, so at most one progress dialog exists; it can't be
     * cancelled by the user and only dismissProgress closes it.
     */
    private void showProgress(String content) {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(content);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refills the list from storage. Online, with current location on, a current address that is
     * missing or has no geometry triggers an IP lookup; offline, the network dialog is shown
     * instead.
     */
    private void loadAddresses() {
        List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(newAddresses);
        ensureAdItem(addresses);
        currentLocationEnabled = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);
        if (networkConnected) {
            if (currentLocationEnabled) {

                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    requestLocationByIp(true);
                }
            }
        } else {
            showNetworkDialog();
        }
    }

    /**
     * Returns at once while a lookup is already running. When offline, nothing is requested and no
     * progress is shown, so the caller gets no callback.
     */
    private void requestLocationByIp(boolean showProgress) {
        if (locationIpRequester.isRequesting()) {
            return;
        }
        if (DialogUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgress(getString(R.string.alert_detecting_data));
            }
            locationIpRequester.requestCurrentLocation(getContext());
        }
    }

    /**
     * The dialog is kept in networkDialog so connectivityReceiver, retryPendingLocationRefresh and
     * the Wi-Fi settings return can dismiss it once the network comes back.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(R.string.network_not_found);
        alertBox.setMessage(R.string.msg_network_setttings);
        alertBox.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettingsIfOffline();
                        dialog.dismiss();
                    }
                });
        alertBox.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertBox.setCancelable(false);
        networkDialog = alertBox.create();
        networkDialog.show();
    }

    /**
     * Create adapter for main view pager
     */
    private void setupPager() {
        // A new adapter is built over the addresses list on every call. Four offscreen pages are
        // kept alive on each side, and the indicator radius of 5 dp is converted to pixels
        // (density 2.0 gives 10 px). With at least two entries the pager opens on page 1.
        // Exceptions are swallowed, which leaves the earlier pager state in place.
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(5 * density);

            // The page listener goes on the indicator, which is already bound to this pager.
            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The match ignores case, and the pager index is the list index plus one: a match at list
     * index 0 selects page 1. When nothing matches, the page stays where it is. An entry with a
     * null formatted address throws, which the catch logs, and the scan stops there.
     */
    private void selectAddressByName(String adderssName) {
        try {
            if (pager == null) {
                return;
            }
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(adderssName)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ensureAdItem runs before the null check. A null argument only replaces ensureAdItem's local
     * reference, so a null list still skips the update. When the launch came from a widget, its
     * location is selected again after the rebuild.
     */
    public void updateAddresses(ArrayList<Address> newAddresses) {
        ensureAdItem(newAddresses);
        if (newAddresses != null) {
            addresses.clear();
            addresses.addAll(newAddresses);
            setupPager();
            if (hasWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    private void initViews() {
        boolean currentLocationEnableds = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);
        // Both extras come from the launch intent; when they are absent, hasWidget is false and
        // widgetLocation is null, so no widget selection happens.
        widgetLocation = getIntent().getStringExtra(Const.KEY_LOCATION_WIDGET);
        hasWidget = getIntent().getBooleanExtra(Const.KEY_HAS_WIDGET, false);
        pager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // Deferred until after onCreate so that locationLayout, the drawer and the other views
        // bound below exist before loadAddresses and setupPager run.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        loadAddresses();
                        setupPager();
                        if (hasWidget) {
                            selectAddressByName(widgetLocation);
                        }
                    }
                }, 0);

        locationLayout = findViewById(R.id.llLocation);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationButton = findViewById(R.id.ivLocation);
        giftButton = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);

        lockLayout = findViewById(R.id.ll_lock_home);
        lockText = findViewById(R.id.tv_lock_home);
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);

        toolbar = findViewById(R.id.toolbar);
        autoChangeBgButton = findViewById(R.id.auto_change_bg);
        // Called before any pager exists, so only the button icon, the solid background when
        // automatic change is off, and the drawer refresh take effect here.
        updateAutoChangeBg();
        autoChangeBgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // key_auto_change_bg defaults to true, so the first tap turns automatic background
                // change off.
                if (preferences.getBooleanSPR("key_auto_change_bg",
                        MainActivity.this, true)) {
                    disableAutoChangeBg();
                } else {
                    preferences.saveBooleanSPR(
                            "key_auto_change_bg", true, MainActivity.this);
                    updateAutoChangeBg();
                }
            }
        });

        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        titleText = toolbar.findViewById(R.id.tvTitle);
        // A placeholder title that stays until a page calls setTitleText.
        titleText.setText(getString(R.string.txt_advertisement));

        titleText.setSelected(true);

        // Kept hidden until loadGiftAd's onAdLoaded reveals it.
        giftButton.setVisibility(View.GONE);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setNavigationListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        assert drawerView != null;
        ViewGroup.LayoutParams params = drawerView.getLayoutParams();
        // The drawer takes 80% of the screen width; the multiplication comes before the integer
        // division, so 1080 px gives 864 px.
        params.width = 8 * width / 10;
        if (currentLocationEnableds) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The pager stops taking clicks while the drawer covers it and takes them again
                // once the drawer closes.
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();

            }
        });

        // Ignored while the drawer is open. Online, it opens MyLocationActivity and locks the
        // drawer closed until back navigation unlocks it; offline, it shows the network dialog.
        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout
                        .isDrawerOpen(GravityCompat.START)) {
                    return;
                }
                if (DialogUtils.isNetworkAvailable(MainActivity.this)) {

                    Intent myLocationActivityIntent = new Intent(MainActivity.this,
                            MyLocationActivity.class);
                    startActivityForResult(myLocationActivityIntent, Const.REQUEST_MY_LOCATION);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }

            }
        });

        assert locationLayout != null;

        // Clears hasWidget so later results stop jumping to the widget's location, and sets
        // showLocationAfterGps so the next result moves to page 1. It then goes through network,
        // permission and GPS checks before detection starts.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop jumping to the widget location, because current
                // location is selected now
                hasWidget = false;
                showLocationAfterGps = true;
                if (DialogUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {

                        if (isGpsEnabled()) {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocationDetection();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNetworkDialog();
                }

            }
        });
        // Online, it shows the gift ad if one is loaded; offline, it opens Wi-Fi settings instead.
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isNetworkAvailable(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });

        // The lock control is hidden here, although its click handler below stays attached.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the stored lock state on each tap instead of trusting the field.
                // Turning the lock on requires the overlay permission: with it, the state is
                // saved, the listener notified and the service started; without it, the permission
                // is requested. Turning it off goes through a confirmation dialog.
                lockScreenEnabled = preferences.getBooleanSPR(
                        "KEY_LOCK_SCREEN",
                        getContext());
                AdHolder.lockAdPending = false;
                if (!lockScreenEnabled) {
                    if (DialogUtils.hasOverlayPermission(MainActivity.this)) {
                        preferences.saveBooleanSPR(
                                "KEY_LOCK_SCREEN", true,
                                getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(),
                                R.string.msg_lock_screen_on,
                                Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        // show request permission
                        DialogUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showTurnOffLockDialog();
                }
            }
        });
    }

    /**
     * The add-location button area; the pages hide it once more than three places are saved.
     */
    public View getAddLocationView() {
        return locationLayout;
    }

    /**
     * Told by a page when its weather load has ended; this screen has no refresh indicator of its
     * own to stop.
     */
    public void setRefreshState(boolean refreshed) {
    }

    public TextView getLockText() {
        return lockText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // This method is called when the up button is pressed.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn off clears KEY_LOCK_SCREEN, swaps the icon, notifies the listener and stops the
     * service; Keep does nothing. The dialog can't be dismissed any other way.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

        alertBox.setMessage(R.string.txt_off_lock_screen);

        alertBox.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false,
                                getContext());
                        lockImage.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onLockStateChanged(false, "LOCK_HOME");
                        stopLockScreenService();
                    }
                });

        alertBox.setNegativeButton(getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertBox.setCancelable(false);
        alertBox.show();
    }

    /**
     * Enables or disables clicks on both the location area and the title together.
     */
    public void setLocationClickable(boolean enable) {
        locationLayout.setClickable(enable);
        titleLayout.setClickable(enable);
    }

    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * The title is stored so handleBackPress and toggleDrawer can restore it after a fragment is
     * closed.
     */
    public void setTitleText(String title) {
        titleText.setText(title);
        startMarquee();
        this.title = title;
    }

    /**
     * Long titles first appear truncated with an ellipsis, then start scrolling after three
     * seconds. Any pending start is removed first, so two calls one second apart start scrolling
     * three seconds after the second call.
     */
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);

        if (marqueeHandler == null) {
            marqueeHandler = new Handler();
        }

        marqueeHandler.removeCallbacks(marqueeStarter);
        marqueeHandler.postDelayed(marqueeStarter, 3000);
    }

    /**
     * Zero until a background is chosen; setHomeBackground falls back to bg1 while it is still
     * zero.
     */
    private int backgroundResId;

    /**
     * With automatic background change on, the resource becomes the background and the location
     * button, pager and options are hidden; handleBackPress and toggleDrawer make the pager and
     * options visible again. With it off, the solid blue background is applied instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int resId) {
        backgroundResId = resId;
        if (preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeImage.setBackgroundResource(resId);
            locationButton.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } else {
            DialogUtils.applyBackgroundColor(this, R.color.blue_background_2, homeImage);
        }
    }

    /**
     * false restores the remembered weather background, or bg1 if none was set yet; true shows the
     * search-location background.
     */
    public void setHomeBackground(boolean searchBackground) {
        if (!searchBackground) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Unlike setBackgroundRes, this sets the image content instead of the background, and it only
     * remembers the resource while automatic change is on.
     */
    public void setBackgroundImage(int resId) {
        if (preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
            backgroundResId = resId;
            homeImage.setImageResource(resId);
        } else {
            DialogUtils.applyBackgroundColor(this, R.color.blue_background_2, homeImage);
        }
    }

    /**
     * The request checks are independent ifs, not else branches, and the current-location
     * preference is read once at the top for all of them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocationSetting = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings. Online: the network dialog is closed, the first-run GPS prompt
        // may appear, and then the current page is reloaded or detection starts. Offline: the
        // network dialog is shown again.
        if (requestCode == Const.REQUEST_CODE_OPEN_WIFI_SETTING) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (DialogUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    if (currentLocationSetting) {
                        if (!isGpsEnabled() && firstSettings) {
                            showGpsSettingsDialog();
                        }
                    }
                }
                // A usable current address, or current location turned off, means only the visible
                // page needs data. Otherwise detection starts through the device provider when
                // available and permitted, and through an IP lookup if not.
                if ((currentAddress != null && currentAddress.getGeometry() != null)
                        || !currentLocationSetting) {
                    if (pagerAdapter != null) {
                        pagerAdapter.setFragmentData(pager.getCurrentItem());
                    }
                } else {
                    if (DialogUtils.isLocationProviderAvailable(getContext())
                            && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        startLocationDetection();
                    } else {
                        requestLocationByIp(true);
                    }
                }
            } else {
                showNetworkDialog();
            }
        }
        // The indicator is hidden while the pager is rebuilt and shown again afterwards, and other
        // components are told that the address list changed.
        if (resultCode == RESULT_OK && requestCode == Const.REQUEST_MY_LOCATION) {
            if (data.hasExtra(Const.KEY_ADDRESS_LIST_BE_CHANGED)) {
                // Reload address list if MyLocationActivity changed it
                reloadAddresses();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.GONE);
                }
                setupPager();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                DialogUtils.notifyAddressesChanged(this);
            }
            // Runs after any reload, so the page chosen in MyLocationActivity is selected in the
            // rebuilt pager.
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // Back from location settings: with GPS now on, detection restarts with a progress dialog;
        // otherwise an IP lookup is used.
        if (requestCode == Const.REQUEST_OPEN_GPS_SETTING) {
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationDetection();
            } else {
                requestLocationByIp(true);
            }
        }
        // Mirrors the lock button's enable path once the user returns from the overlay permission
        // screen; without the permission, listeners are only told the lock is off.
        if (requestCode == Const.REQUEST_LOCK_SETTINGS) {
            if (!DialogUtils.hasOverlayPermission(this)) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
        }
        // The radar result only acts when it carries ADDRESS_NAME; the list is rebuilt first if it
        // changed, so the selection targets the new pages.
        if (resultCode == RESULT_OK && requestCode == Const.REQUEST_WEATHER) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra(Const.KEY_ADDRESS_LIST_BE_CHANGED)) {
                    reloadAddresses();
                    setupPager();
                    DialogUtils.notifyAddressesChanged(this);
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }

        if (requestCode == Const.REQUEST_SYSTEM_ALERT_WINDOW) {
            // check permission
            if (DialogUtils.hasOverlayPermission(this)) {
                DialogUtils.startOverlayService(this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Refills from storage and keeps the ad entry last. A current-location entry at index 0
     * without geometry triggers an IP lookup, and the location button's visibility follows
     * KEY_CURRENT_LOCATION.
     */
    private void reloadAddresses() {
        List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(newAddresses);
        ensureAdItem(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress
                && addresses.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

    }

    /**
     * Safe to call when no dialog exists; the field is nulled so the next showProgress starts
     * fresh.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup. It uses the address list from Preference; a null result
     * keeps the current list, which still gets its ad entry and a rebuilt pager. Exceptions are
     * swallowed.
     */
    private void restoreSavedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> newAddresses = Preference.getAndress(this);
            if (newAddresses != null) {
                addresses.clear();
                addresses.addAll(newAddresses);
            }
            ensureAdItem(addresses);
            setupPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    /**
     * Only IP lookup failures are handled here. When the saved KEY_OBJECT_ADDRESS is missing or
     * has no geometry, the saved list is restored and the error message is shown as a toast; a
     * usable saved address means the failure is silent.
     */
    @Override
    public void onRequestError(RequestType type, int errorCode, String msg) {
        super.onRequestError(type, errorCode, msg);
        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            // Check activity is alive or not before proccess
            if (!isAlive) {
                return;
            }
            dismissProgress();
            Address currentAddress = (Address) PreferenceHelper.getObjectSPR(
                    "KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
                    }.getType(), getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                restoreSavedAddresses();
                UtilsLib.showToast(this, msg);
            }
        }
    }

    /**
     * Handles an IP lookup result. A response without the substring country_code is ignored once
     * the progress dialog is closed. Otherwise the current address becomes "City,Country" with its
     * latitude and longitude (for example Paris and France give "Paris,France"), it is saved under
     * KEY_OBJECT_ADDRESS, current weather is marked for update, and the list and pager are
     * refreshed.
     */
    @Override
    public void onRequestSuccess(RequestType type, String url, String response) {
        super.onRequestSuccess(type, url, response);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (!isAlive) {
                    return;
                }
                if (!response.contains("country_code")) {
                    dismissProgress();
                    return;
                }
                locationButton.setVisibility(View.VISIBLE);

                LocationNetwork locationNetwork = parseLocationNetwork(response);
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                }
                // If any setter throws, the address still gets a non-empty name (the
                // current-location label) and is saved, so a partial result does not leave a blank
                // page title.
                try {
                    currentAddress
                            .setFormatted_address(locationNetwork.getCity() + "," + locationNetwork
                                    .getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(),
                            locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS",
                            getContext());
                } catch (Exception e) {
                    // fix error exception set of null value for
                    // fromated address
                    if (currentAddress.getFormatted_address() == null || currentAddress
                            .getFormatted_address().isEmpty()) {
                        currentAddress
                                .setFormatted_address(getString(R.string.txt_current_location));
                    }
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS",
                            getContext());
                }
                PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(),
                        ApplicationModules.IS_NEED_UPDATE_CURRENT);
                List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
                addresses.clear();
                addresses.addAll(newAddresses);
                ensureAdItem(addresses);
                dismissProgress();
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (pager != null) {
                    // Show second page if there are more than one
                    // address on current page
                    if (addresses.size() >= 2 && showLocationAfterGps) {
                        // Cleared here so later location results do not jump the pager again;
                        // addressReceiver does not clear it.
                        showLocationAfterGps = false;
                        pager.setCurrentItem(1);
                    }
                }
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.setFragmentData(1);
                }
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
                AnalyticsHelper.logLocationCountry(this, locationNetwork.getCountry());
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
        }
    }

    /**
     * Parses in two steps, first to a JsonObject and then to LocationNetwork; malformed JSON is
     * logged and null is returned.
     */
    private LocationNetwork parseLocationNetwork(String result) {
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(result, JsonObject.class);
            return gson.fromJson(json, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Replaces whatever is in fragment_container. A commit that fails, for example one made after
     * the state was saved, is swallowed, and the fragment is then not shown.
     */
    public void showFragment(Fragment fragment, boolean addBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a detail screen over the pages: the pager, the page options and the location button
     * are hidden, the title is not clickable and the toolbar shows the back icon; handleBackPress
     * and toggleDrawer put them back.
     */
    public void addFragment(Fragment fragment, boolean addBackStack) {
        showFragment(fragment, addBackStack);
        pager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
        locationButton.setVisibility(View.GONE);
        setLocationLocked(true);
        setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
    }

    /**
     * The counter advances only when a loaded ad exists. Over counts 0 to 6 the ad shows at 0, 3
     * and 6, and counts 1, 2, 4 and 5 are skipped.
     */
    private void showFullScreenAd() {
        if (BuildFlags.adsEnabled) {
            if (fullScreenAd != null && fullScreenAd.isLoaded()) {
                // Show on the first back press and on every third one after that
                if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                    fullScreenAd.show();
                    fullScreenAdShown = true;
                }
                interstitialShowCount++;
            }
        }
    }

    @Override
    public synchronized void onBackAction() {
        handleBackPress();
    }

    /**
     * The order of priority is: pop a fragment if one is stacked, else close an open drawer, else
     * try the exit ad, else finish directly when "never show again" was checked, or show the exit
     * dialog if not.
     */
    public void handleBackPress() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showFullScreenAd();
                DialogUtils.setAdsVisible(this, false);
                // popBackStack runs asynchronously, so the count read here still includes the
                // entry being popped; a value of 1 or less means the user is returning to the
                // pager, and the home toolbar, drawer and current page are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setTitleText(title);
                    setNavigationIcon(getResources().getDrawable(
                            R.drawable.ic_menu));
                    resetLocationButton();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationLocked(false);
                    if (pagerAdapter != null && pager != null) {
                        pagerAdapter.prepareFragment(pager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.drawerLayout
                    .isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout
                        .closeDrawer(NavigationDrawerFragment.drawerGravity);

            } else if (ExitAdController.showExitAd(
                    MainActivity.this,
                    1,
                    AdHolder.exitAdId,
                    getString(R.string.app_name) + " bggraph" +
                            getString(R.string.version_code))) {
                // Exit ad is being displayed
                // Wait and finish after ad closes
                scheduleExit();
            } else {
                // EXIT_APP_SEL is written by the checkbox in showExitDialog; once it is true, back
                // on the home screen finishes without any dialog.
                if (getSharedPreferences("com.brivatro.weather.forecast.channel.EXIT_APP_PREF", MODE_PRIVATE)
                        .getBoolean("EXIT_APP_SEL", false)) {
                    finish();
                } else {
                    requestExit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts polling; exitCheckTask finishes the activity once the exit ad reports it was
     * requested.
     */
    private void scheduleExit() {
        exitHandler.postDelayed(exitCheckTask, 100);
    }

    /**
     * Re-enables the title and shows or hides the location button according to
     * KEY_CURRENT_LOCATION.
     */
    private void resetLocationButton() {
        titleLayout.setEnabled(true);
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationButton.setEnabled(true);
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog hosts the preloaded dialog banner. The checkbox writes EXIT_APP_SEL as soon as it
     * changes, so the choice persists even if the user then presses No.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        LayoutInflater inflater = getLayoutInflater();
        View alertDialogView = inflater.inflate(R.layout.dialog_exit_app_2, null);

        LinearLayout exitAdContainer = alertDialogView
                .findViewById(R.id.ll_ads_container_exit);
        AdManager.attachAdView(exitAdContainer, AdHolder.dialogBannerAd);

        final CheckBox choice = alertDialogView
                .findViewById(R.id.cb_never_show_again);
        choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "com.brivatro.weather.forecast.channel.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });

        builder.setView(alertDialogView);
        builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialog.dismiss();
                        // finish is delayed 150 ms after the dialog is dismissed.
                        finishAfterDelay();
                    }
                });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Does nothing unless ads are enabled, a connection exists and the gift ad is loaded; the
     * button is hidden as soon as the ad shows.
     */
    public void showGiftAd() {
        if (BuildFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (AdHolder.giftAd != null && AdHolder.giftAd.isLoaded()) {
                AdHolder.giftAd.show();
                giftButton.setVisibility(View.GONE);
            }
        }
    }

    private void finishAfterDelay() {
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 150);
    }

    /**
     * Also acts as the back action while fragments are stacked. Because the pop is asynchronous, a
     * count above 1 means entries remain (two stacked gives 2 and a back icon); otherwise the home
     * state is restored. With no fragments, it toggles the drawer.
     */
    public void toggleDrawer() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundResId);
                DialogUtils.setAdsVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    resetLocationButton();
                    setTitleText(title);
                    setLocationLocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout
                        .isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout
                            .closeDrawer(NavigationDrawerFragment.drawerGravity);
                } else {
                    NavigationDrawerFragment.drawerLayout
                            .openDrawer(NavigationDrawerFragment.drawerGravity);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 0 opens MyLocationActivity when online and locks the drawer closed; item 1 jumps to
     * pager page 1; other positions are ignored.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (DialogUtils.isNetworkAvailable(this)) {
                    Intent myLocationActivityIntent = new Intent(MainActivity.this,
                            MyLocationActivity.class);
                    startActivityForResult(myLocationActivityIntent, Const.REQUEST_MY_LOCATION);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Same as drawer item 0 but without the network check.
     */
    public void openMyLocation() {
        Intent myLocationActivityIntent = new Intent(MainActivity.this,
                MyLocationActivity.class);
        startActivityForResult(myLocationActivityIntent, Const.REQUEST_MY_LOCATION);
        NavigationDrawerFragment.drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * true makes the location and title areas non-clickable, and false makes them clickable again.
     */
    public void setLocationLocked(boolean locked) {
        if (locked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    // Moves the ad item to the end of the list, adding one if missing
    private void ensureAdItem(ArrayList<Address> addresses) {
        // Examples: [A, Ad, B] becomes [A, B, Ad]; [A, B] becomes [A, B, NewAd]; [] becomes
        // [NewAd]. Only the first ad entry found is moved. A null argument is replaced only
        // locally, so the caller's reference is left unchanged.
        Address adItem = null;
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            for (int i = 0, len = addresses.size(); i < len; i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    // The loop breaks right after the removal, so the cached length and the
                    // shifted indices are never used again.
                    addresses.remove(i);

                    adItem = address;
                    break;
                }
            }
            if (adItem != null) {
                addresses.add(adItem);
            } else {
                adItem = new Address(getString(R.string.txt_advertisement), true);
                addresses.add(adItem);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Keeps the home lock icon in step with lock changes made elsewhere; the tag is not used.
     */
    @Override
    public void onLockStateChanged(boolean lock, String tag) {
        if (lock) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }

    }

    /**
     * Maps the current pager page to a list index through getRealPosition. An address without
     * geometry gets a 0,0 location assigned in place. The last entry (the ad) or an ad view is
     * replaced by the first entry, and RadarActivity then starts with that name and coordinates.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int position = pagerAdapter.getRealPosition(pager.getCurrentItem());
                if (addresses != null && addresses.size() == 0) {
                    List<Address> newAddresses = ApplicationModules.getAddressList(
                            getContext());
                    addresses.clear();
                    addresses.addAll(newAddresses);
                    ensureAdItem(addresses);
                }
                Address currentAddress = addresses.get(position);
                if (currentAddress == null || currentAddress.getGeometry() == null
                        || currentAddress.getGeometry().getLocation() == null) {
                    if (currentAddress == null) {
                        currentAddress = new Address();
                    }
                    Location location = new Location(0, 0);
                    currentAddress.setGeometry(new Geometry(location));
                }
                String addressName = "";
                try {
                    addressName = addresses.get(position).getFormatted_address();
                    // Example: for [Current, Paris, Ad], position 2 is the last index, so the
                    // radar opens for Current with its name.
                    if (position == addresses.size() - 1 || (currentAddress.isAdView()
                            && addresses.size() >= 2)) {
                        currentAddress = addresses.get(0);
                        addressName = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent wethearIntent = new Intent(getContext(), RadarActivity.class);
                wethearIntent.putExtra("ADDRESS_NAME", addressName);
                wethearIntent.putExtra("ADDRESS_LAT",
                        currentAddress.getGeometry()
                                .getLocation().getLat());
                wethearIntent.putExtra("ADDRESS_LNG",
                        currentAddress.getGeometry()
                                .getLocation().getLng());
                wethearIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(wethearIntent, Const.REQUEST_WEATHER);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Does the same work as the connectivity receiver for a deferred refresh. The pending flag is
     * cleared only when the network is available, so an offline resume keeps it set for the next
     * onResume.
     */
    private void retryPendingLocationRefresh() {
        boolean isNetworkAvailable = false;
        try {
            isNetworkAvailable = DialogUtils.isNetworkAvailable(MainActivity.this);
        } catch (Exception e) {
        }
        if (isNetworkAvailable) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currenLocationSetting = MainActivity.this.preferences
                    .getBooleanSPR("KEY_CURRENT_LOCATION",
                            MainActivity.this);
            if (ApplicationModules.getCurrentAddress(getContext()) == null
                    && currenLocationSetting) {
                MainActivity.this.requestLocationByIp(true);
            } else {
                ArrayList<Address> newAddresses = new ArrayList<Address>(
                        ApplicationModules.getAddressList(getContext()));
                MainActivity.this.updateAddresses(newAddresses);
            }
            pendingLocationRefresh = false;
        } else {
            MainActivity.this.dismissProgress();
        }
    }

    /**
     * With automatic change on, the icon is swapped and, if the current page is a
     * HomeWeatherFragment, its header background is applied again. With it off, the other icon and
     * the solid blue background are used. The drawer is refreshed in both cases.
     */
    public void updateAutoChangeBg() {
        if (autoChangeBgButton != null) {
            if (preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg);
                if(pagerAdapter != null && pagerAdapter.getItem(pager.getCurrentItem()) instanceof HomeWeatherFragment) {
                    try {
                        ((HomeWeatherFragment)pagerAdapter.getItem(pager.getCurrentItem())).updateHeaderBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg_on);
                DialogUtils.applyBackgroundColor(this, R.color.blue_background_2, homeImage);
            }
        }
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.refreshDrawer();
        }
    }

    private void disableAutoChangeBg() {
        preferences.saveBooleanSPR("key_auto_change_bg", false, this);
        updateAutoChangeBg();
    }

    /**
     * Shows the open-app ad if it is allowed and loaded, deferring the location check to the ad's
     * close; otherwise the check runs now and the loading overlay is hidden. The splash view is
     * hidden either way.
     */
    private void onSplashFinished() {
        if (!openAppAdDisabled && openAppAd != null && openAppAd.isLoaded()) {
            splashExitPending = true;
            openAppAd.show();
        } else {
            checkLocationAndUpdate();
            loadingContainer.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * The timeout is 2000 ms, plus 5000 ms unless the open-app ad is skipped, so 7000 ms with
     * ticks every 100 ms. The splash ends early when openAppAd is null, or when it is loaded and
     * BaseApplication.isActive() is true; the splash view alone is hidden once 2000 ms have
     * passed.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        // Give the open-app ad extra time to load unless it is skipped
        long timeout = splashDelay + (BuildFlags.skipOpenAppAd ? 0 : 5000);
        splashTimer = new CountDownTimer(timeout, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (openAppAd == null || (openAppAd.isLoaded() && BaseApplication.isActive())) {
                    splashTimer.cancel();
                    onSplashFinished();
                } else {
                    // Example: with a timeout of 7000 and 4900 ms left, elapsed is 2100, which is
                    // at least 2000, so the splash view is hidden while the ad is still awaited.
                    long elapsed = timeout - millisUntilFinished;
                    if (elapsed >= splashDelay) {
                        splashView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    public void requestExit() {
        showExitDialog();
    }

    /**
     * Post-splash counterpart of the onCreate location check: it checks the connection now instead
     * of the launch snapshot and uses firstSettingsPending for the GPS prompt. It then syncs the
     * lock service and handles the open-settings request.
     */
    private void checkLocationAndUpdate() {
        if (DialogUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsPending) {
                    firstSettingsPending = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationDetection();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreenService();
        handleOpenSettingsIntent();
    }

    /**
     * Only the presence of the OPEN_APP_SETTINGS extra counts; the drawer then opens after 200 ms
     * through toggleDrawer.
     */
    public void handleOpenSettingsIntent() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }

        new Handler().postDelayed(() -> openMenuIfRequested(), 200);
    }

    private void openMenuIfRequested() {
        if (openSettingsRequested) {
            toggleDrawer();
        }
    }

    public boolean openSettingsRequested = false;

    /**
     * Returns early when news is off, the overlay permission is already held, or a dialog is
     * already showing. After enough cancels, a call with canSkip passes the flag to
     * NewsHelper.setNewsEnabled instead of asking again; Grant requests the overlay permission.
     */
    public void showOverlayPermissionDialog(boolean canSkip) {
        if (!NewsHelper.isNewsEnabled(getContext()) || DialogUtils.hasOverlayPermission(this)) {
            return;
        }

        if (overlayPermissionDialog != null && overlayPermissionDialog.isShowing()) {
            return;
        }

        if (shouldSkipOverlayPrompt() && canSkip) {
            NewsHelper.setNewsEnabled(getContext(), false);
            return;
        }

        overlayPermissionDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, action) -> onOverlayPermissionCancelled(dialog, action))
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, action) -> onOverlayPermissionGranted(dialog, action))
                .build();

        overlayPermissionDialog.show();
    }

    private void onOverlayPermissionCancelled(MaterialDialog dialog, DialogAction action) {
        incrementOverlayCancelCount();
    }

    private void onOverlayPermissionGranted(MaterialDialog dialog, DialogAction action) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Cancels are counted in shared preferences: counts 0 and 1 still show the dialog, and from 2
     * on it is skipped whenever canSkip is true.
     */
    private boolean shouldSkipOverlayPrompt() {
        int count = SharedPreference.getInt(this, "com.brivatro.weatherCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    /**
     * Read-modify-write of the cancel count; each Cancel tap on the overlay dialog adds one.
     */
    private void incrementOverlayCancelCount() {
        int count = SharedPreference.getInt(this, "com.brivatro.weatherCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this, "com.brivatro.weatherCOUNT_CANCEL_OVERLAY_PERMISSION", count + 1);
    }

}
