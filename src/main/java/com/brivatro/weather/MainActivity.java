/*
 * Runs the home screen: a pager of addresses whose advertisement entry is kept last, a toolbar and
 * navigation drawer, and fragments swapped into a container above the pager. onCreate registers
 * broadcast receivers, asks for location permission, starts the location service, builds the views
 * and, when online, sets up ads; onDestroy unregisters the receivers. The address list is rebuilt
 * from preferences after each location lookup, picker result or settings return, and each rebuild
 * preloads weather, moves the ad entry last and recreates the pager adapter. Back and menu presses
 * unwind the fragment back stack, then close or open the drawer or offer a rating or exit dialog.
 * A lock-screen preference drives both the toolbar lock icon and the lock-screen service.
 */
package com.brivatro.weather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brivatro.weather.activities.BaseActivity;
import com.brivatro.weather.activities.MyLocationActivity;
import com.brivatro.weather.adapters.AddressPagerAdapter;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.PermissionHelper;
import com.brivatro.weather.utils.BannerHelper;
import com.brivatro.weather.utils.LockScreenManager;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.fragments.AdFragment;
import com.brivatro.weather.fragments.HomeFragment;
import com.brivatro.weather.fragments.NavigationDrawerCallbacks;
import com.brivatro.weather.fragments.NavigationDrawerFragment;
import com.brivatro.weather.fragments.WeatherPreloader;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Geometry;
import com.brivatro.weather.models.LocationNetwork;
import com.brivatro.weather.network.BaseApplication;
import com.brivatro.weather.network.CurrentLocationRequest;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.service.LocationService;
import com.brivatro.weather.service.PhoneStateReceiver;
import com.brivatro.weather.service.ServiceLockScreen;
import com.brivatro.weather.weather.CirclePageIndicator;
import com.brivatro.weather.weather.WeatherListener;
import com.brivatro.weather.weather.WeatherState;
import com.brivatro.weather.weather.pager.PagerChangeListener;
import com.brivatro.weather.widgets.WidgetsProvider;
import com.tohsoft.lib.LibInitializer;
import com.tohsoft.lib.RateDialog;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerCallbacks, WeatherListener {

	public AdFragment adFragment;
	public HomeFragment homeFragment;
	/**
	 * Static so other classes can reach the drawer; it is assigned in initViews from the layout,
	 * so it is null before the first onCreate.
	 */
	public static NavigationDrawerFragment navigationDrawer;
	/**
	 * Set only by setHomeIcon and 0 until then; restoreBackground reads 0 as a signal to use bg1
	 * instead.
	 */
	private int defaultBackground;
	private ConnectivityManager connectivityManager;
	private RelativeLayout optionLayout;
	private LinearLayout titleLayout;
	private LinearLayout lockLayout;
	private TextView lockText;
	private LinearLayout locationLayout;
	private ImageView homeIcon;
	private ImageView locationIcon;
	ImageView giftIcon;
	ImageView lockIcon;
	private Toolbar toolbar;
	private TextView titleView;
	/**
	 * Last text given to setTitleText; back and menu handling put it back on the toolbar once the
	 * back stack empties. setTitleAndHideLocation changes the view without updating it.
	 */
	private String title;
	/**
	 * Mirror of the KEY_CURRENT_LOCATION preference, re-read in loadSavedAddresses and
	 * reloadAddressList.
	 */
	private boolean currentLocation;
	private AddressPagerAdapter adapter;
	ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private PagerChangeListener pageChangeListener;
	private InterstitialAd interstitialAd;
	public static MainActivity instance;
	private ProgressDialog progressDialog;
	/**
	 * Pages shown by the pager. After each rebuild it ends with one advertisement entry.
	 * setupPager hands this list to a new adapter and page-change listener, so code that replaces
	 * or refills it must call setupPager afterwards.
	 */
	ArrayList<Address> addresses = new ArrayList<>();
	AlertDialog exitDialog;
	WeatherListener weatherListener;
	boolean lockScreenOn = false;
	/**
	 * Read from KEY_FIRT_SETTINGS in onCreate; while true, a missing GPS provider triggers the GPS
	 * settings dialog.
	 */
	private boolean firstSettings = false;
	private Address selectedAddress = new Address();
	AlertDialog networkDialog;
	int currentIndex = 0;
	private String widgetLocation;
	/**
	 * Volatile so a write made on another thread is seen by the main thread;
	 * onRestoreInstanceState relaunches the activity when this is set.
	 */
	public volatile boolean restartRequired = false;
	/**
	 * Cleared first in onDestroy; the location request callbacks check it and skip all UI work
	 * once the activity is going away.
	 */
	public volatile boolean alive = true;
	/**
	 * Set from the launching intent together with widgetLocation; when true, every pager rebuild
	 * jumps to the widget's address.
	 */
	boolean hasWidget;

	/**
	 * Each receiver holds this activity; the four created here with it are registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver locationReceiver = new LocationReceiver(this);
	private BroadcastReceiver localeReceiver = new LocaleReceiver(this);
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	private BroadcastReceiver unlockReceiver = new UnlockReceiver(this);
	private BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver();

	/**
	 * Counterpart of startLockScreen, but it only stops the service and does not touch
	 * LockScreenManager.
	 */
	void stopLockScreen() {
		stopService(new Intent(this, ServiceLockScreen.class));
	}

	/**
	 * Library start-up errors are printed and ignored, so initAdConfig still runs after this in
	 * onCreate.
	 */
	private void initAds() {
		try {
			LibInitializer.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refills the shared list from saved addresses and appends the ad entry. It only starts a
	 * location lookup when online and the current-location preference is on; offline it shows the
	 * network dialog instead.
	 */
	private void loadSavedAddresses() {
		addresses.clear();
		currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
		// Both branches end in moveAdToEnd, so with nothing saved the list becomes just the
		// advertisement entry.
		if (Preference.getAndress(MainActivity.this) == null || Preference.getAndress(MainActivity.this).size() == 0) {
			moveAdToEnd(addresses);
		} else {
			addresses.addAll(Preference.getAndress(MainActivity.this));
			moveAdToEnd(addresses);
		}
		if (NetworkUtils.isNetworkConnected(this)) {
			if (currentLocation) {
				detectLocation(true);
			}
		} else {
			showNetworkDialog();
		}
	}

	/**
	 * Not cancelable, so the user must choose settings or cancel. It is kept in networkDialog so
	 * onActivityResult can dismiss it once a connection is back.
	 */
	void showNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.network);
		builder.setMessage(R.string.msg_network_setttings);
		builder.setPositiveButton(R.string.button_settings, new OpenSettingsListener(MainActivity.this));
		builder.setNegativeButton(R.string.button_cancel, new CancelListener(this));
		builder.setCancelable(false);
		networkDialog = builder.create();
		networkDialog.show();
	}

	/**
	 * Builds a fresh adapter and page-change listener on the current list every time; any
	 * exception is swallowed and leaves the previous pager state.
	 */
	private void setupPager() {
		try {
			adapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
			pager.setAdapter(adapter);
			pageIndicator.setViewPager(pager);
			final float density = getResources().getDisplayMetrics().density;

			// The indicator radius is 5 dp in pixels: on a density of 3.0 it is 15 px.
			pageIndicator.setRadius(5 * density);
			pageChangeListener = new PagerChangeListener(pager, adapter, addresses);
			pageIndicator.setOnPageChangeListener(pageChangeListener);
			// With two or more entries the pager opens on position 1; a list holding only the ad
			// entry stays on position 0.
			if (addresses.size() >= 2)
				pager.setCurrentItem(1);
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters: saved addresses load before the pager is found and set up, and the widget's
	 * address can only be selected once the pager has an adapter.
	 */
	private void initViews() {
		widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
		hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
		loadSavedAddresses();
		// Read separately from the field set by loadSavedAddresses; it decides whether the toolbar
		// location icon starts visible.
		boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
		pager = findViewById(R.id.pager);
		pageIndicator = findViewById(R.id.indicatorHome);
		setupPager();
		if (hasWidget)
			selectAddress(widgetLocation);
		locationLayout = findViewById(R.id.llLocation);
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		View navigationDrawerView = findViewById(R.id.navigation_drawer);
		optionLayout = findViewById(R.id.rl_option_home);
		titleLayout = findViewById(R.id.llTitleToolbar);
		homeIcon = findViewById(R.id.ivHome);
		locationIcon = findViewById(R.id.ivLocation);
		giftIcon = findViewById(R.id.iv_gift_home);
		lockIcon = findViewById(R.id.iv_lock_home);
		lockLayout = findViewById(R.id.ll_lock_home);
		lockText = findViewById(R.id.tv_lock_home);
		toolbar = findViewById(R.id.toolbar);
		assert toolbar != null;
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		titleView = toolbar.findViewById(R.id.tvTitle);
		// The title starts as the advertisement label and is replaced when a page calls
		// setTitleText.
		titleView.setText(getString(R.string.txt_advertisement));
		titleView.setSelected(true);
		// The gift icon starts hidden; loadInterstitial hides it again before each load.
		giftIcon.setVisibility(View.GONE);
		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawer.setLockListener(this);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		assert navigationDrawerView != null;
		// The drawer takes 80% of the screen width in integer pixels: 1080 px gives 1080 * 8 / 10
		// = 864 px.
		navigationDrawerView.getLayoutParams().width = width * 8 / 10;
		if (useCurrentLocation) {
			locationIcon.setVisibility(View.VISIBLE);
		} else {
			locationIcon.setVisibility(View.GONE);
		}
		navigationDrawer.setUp(R.id.navigation_drawer,
				drawerLayout, toolbar);
		setSupportActionBar(toolbar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		drawerLayout.addDrawerListener(new DrawerStateListener(this));
		toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
		titleLayout.setOnClickListener(new TitleClickListener(this));
		assert locationLayout != null;
		locationIcon.setOnClickListener(new LocationClickListener(this));
		giftIcon.setOnClickListener(new GiftClickListener(this));
		lockLayout.setOnClickListener(new LockClickListener(this));
		updateLockIcon();
	}

	/**
	 * Not cancelable; the outcome is left to the turn-off and keep listeners.
	 */
	void showTurnOffLockDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.txt_off_lock_screen);
		builder.setPositiveButton(getString(R.string.txt_turn_off), new TurnOffClickListener(this));
		builder.setNegativeButton(getString(R.string.txt_keep), new KeepLockClickListener(this));
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Re-reads the preference on each call, which is why onResume calls it to reflect changes made
	 * elsewhere.
	 */
	private void updateLockIcon() {
		lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
		if (lockScreenOn) {
			lockIcon.setImageResource(R.drawable.ic_lock_home);
		} else {
			lockIcon.setImageResource(R.drawable.ic_unlock_home);
		}
	}

	/**
	 * Unlike reloadAfterLocation it does not clear the list, so callers clear it first and may put
	 * the current location at the front before the saved addresses are appended.
	 */
	private void refreshAddresses() {
		if (Preference.getAndress(MainActivity.this) != null) {
			addresses.addAll(Preference.getAndress(this));
		}
		for (int i = 0; i < addresses.size(); i++) {
			WeatherPreloader.preload(new String[]{addresses.get(i).getFormatted_address()});
		}
		moveAdToEnd(addresses);
	}

	/**
	 * Explicit broadcast to WidgetsProvider with its custom update action, sent after the address
	 * list changes.
	 */
	private void sendWidgetUpdate() {
		final Intent broadWidget = new Intent(this, WidgetsProvider.class);
		broadWidget.setAction("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE");
		sendBroadcast(broadWidget);
	}

	/**
	 * Nulls the field even when the dialog is not showing, so the next showLocationProgress builds
	 * a new one.
	 */
	void dismissProgress() {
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
	 * Used when the current location is not available: rebuilds the pager from saved addresses
	 * only, with no current-location entry at the front.
	 */
	private void reloadAfterLocation() {
		try {
			dismissProgress();
			addresses.clear();
			if (Preference.getAndress(MainActivity.this) != null) {
				addresses.addAll(Preference.getAndress(this));
			}
			for (int i = 0; i < addresses.size(); i++) {
				WeatherPreloader.preload(new String[]{addresses.get(i).getFormatted_address()});
			}
			moveAdToEnd(addresses);
			setupPager();
		} catch (Exception e) {
		}
	}

	/**
	 * Popping to the id of entry 0 inclusively removes every entry, so this clears the whole back
	 * stack.
	 */
	private void popFirstBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(
					fm.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Re-enables the title and shows the location icon only when the current-location preference
	 * is on.
	 */
	private void restoreLocationIcon() {
		titleLayout.setEnabled(true);
		if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this)) {
			locationIcon.setEnabled(true);
			locationIcon.setVisibility(View.VISIBLE);
		} else {
			locationIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * The exit layout shows the exit banner that initAdConfig built earlier; the never-show
	 * checkbox feeds the EXIT_APP_SEL preference that handleBackPress checks before showing this
	 * dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.msg_exit_app);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
		LinearLayout adLayout = dialogView .findViewById(R.id.ll_ads_container_exit);
		NetworkUtils.showBannerAd(adLayout, WeatherState.exitBannerAd);
		CheckBox checkBox = dialogView.findViewById(R.id.cb_never_show_again);
		checkBox.setOnCheckedChangeListener(new NeverShowCheckedListener(this));
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.btn_yes, new ExitPositiveListener(this));
		builder.setNegativeButton(R.string.btn_no, new ExitNegativeListener(this));
		exitDialog = builder.create();
		exitDialog.show();
	}

	/**
	 * Runs DelayedRunnable 150 ms later on the calling thread's looper.
	 */
	void delayedInit() {
		final Handler handler = new Handler();
		final Runnable runnable = new DelayedRunnable(this);
		handler.postDelayed(runnable, 150);
	}

	public static MainActivity getInstance() {
		if (instance == null)
			instance = new MainActivity();
		return instance;
	}

	/**
	 * Moves the first entry flagged as an ad to the end, or appends a new one if none exists. For
	 * example [A, Ad, B] becomes [A, B, Ad], [A, B] becomes [A, B, Ad] and an empty list becomes
	 * [Ad]. Only the first ad entry is moved, because the loop stops there.
	 */
	private void moveAdToEnd(ArrayList<Address> list) {
		try {
			Address adItem = null;
			if (list == null)
				list = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				Address item = list.get(i);
				if (item.isAdView()) {
					list.remove(i);
					adItem = item;
					break;
				}
			}
			if (adItem != null) {
				list.add(adItem);
			} else {
				adItem = new Address(getString(R.string.txt_advertisement), true);
				list.add(adItem);
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	/**
	 * Only builds a dialog when none is showing, so repeated calls during one lookup do not stack
	 * dialogs. It cannot be cancelled by back or an outside touch; dismissProgress closes it.
	 */
	private void showLocationProgress(String message) {
		try {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, "", message);
				progressDialog.setContentView(R.layout.dialog_location);
				TextView textView = progressDialog.findViewById(R.id.tv_Loadding_Location);
				textView.setText(message);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the formatted address case-insensitively and moves the pager to the position one
	 * past the match's list index; with no match, or before the pager exists, nothing changes.
	 */
	private void selectAddress(String address) {
		if (pager != null) {
			for (int i = 0; i < addresses.size(); i++) {
				Address adr = addresses.get(i);
				if (adr.getFormatted_address().equalsIgnoreCase(address)) {
					pager.setCurrentItem(i+1);
					return;
				}
			}
		}
	}

	/**
	 * Offline, the progress dialog just shown is dismissed at once and no request is made; online,
	 * the answer arrives in onRequestSuccess or onRequestError.
	 */
	private void detectLocation(boolean showProgress) {
		if (showProgress) {
			showLocationProgress(getString(R.string.alert_detecting_data));
		}
		if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
			new CurrentLocationRequest(MainActivity.this).request(getContext());
		} else {
			dismissProgress();
		}
	}

	/**
	 * Parses twice, first into a JsonObject and then into the typed model. Any failure prints the
	 * stack trace and returns null, which onRequestSuccess handles.
	 */
	private LocationNetwork parseLocationNetwork(String response) {
		LocationNetwork result = null;
		try {
			Gson gson = new Gson();
			JsonObject data = gson.fromJson(response, JsonObject.class);
			Type resultType = new LocationNetworkTypeToken(this).getType();
			result = gson.fromJson(data, resultType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void registerPhoneStateReceiver() {
		try {
			// The activity's one receiver: unregistered first should it be registered already (if
			// not, this throws and is logged); onDestroy unregisters it.
			unregisterReceiver(phoneStateReceiver);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		try {
			registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	/**
	 * Runs 500 ms after every onStart.
	 */
	private void scheduleInterstitial() {
        new Handler().postDelayed(new AdRunnable(this), 500);
	}

	/**
	 * Runs only from onCreate when a connection was found; the exit banner it stores is later
	 * placed by showExitDialog.
	 */
	void initAdConfig() {
		loadBanner();
		WeatherState.exitBannerAd = BannerHelper.createAd(this);
		loadInterstitial();
	}

	private void loadBanner() {
		WeatherState.firstBanner = BannerHelper.loadBanner(getContext(), new FirstBannerCallback(this));
	}

	void loadSecondBanner() {
		WeatherState.secondBanner = BannerHelper.loadBanner(getContext(), new SecondBannerCallback(this));
	}

	/**
	 * interstitialAd is assigned only here, so showInterstitial needs this to have run first.
	 */
	void loadInterstitial() {
		giftIcon.setVisibility(View.GONE);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitialAd.setAdListener(new InterstitialListener(this));
		interstitialAd.loadAd(WeatherState.adRequest);
	}

	/**
	 * Asks the adapter to handle the current page again, for example after data behind it has
	 * changed.
	 */
	void refreshCurrentPage() {
		if (adapter != null && pager != null) {
			adapter.onPageSelected(pager.getCurrentItem());
		}
	}

	/**
	 * Not cancelable; the GPS listeners decide what happens next.
	 */
	void showGpsSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.title_gps_settings);
		builder.setMessage(R.string.msg_gps_settings);
		builder.setPositiveButton(R.string.button_settings, new GpsPositiveListener(this));
		builder.setNegativeButton(R.string.button_cancel, new GpsNegativeListener(this));
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Only fine location is checked; the same permission is requested with code 115, answered in
	 * onRequestPermissionsResult.
	 */
	boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	void requestLocationPermission() {
		ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 115);
	}

	/**
	 * Syncs the lock-screen service with the stored preference on each onCreate.
	 */
	private void updateLockScreenService() {
		if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
			startLockScreen();
		} else {
			stopLockScreen();
		}
	}

	/**
	 * The service starts on every call, but LockScreenManager is enabled only when it reports the
	 * lock screen is not already running.
	 */
	void startLockScreen() {
		startService(new Intent(this, ServiceLockScreen.class));
		if(!LockScreenManager.getInstance().isLockScreenRunning(getContext())) {
			LockScreenManager.getInstance().enableLockScreen(getContext());
		}
	}

	/**
	 * Hides the pager, the location icon and the option bar so a full-screen fragment shows over
	 * the home background; the back and menu handlers make the pager and option bar visible again.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBackground(int resId) {
		homeIcon.setBackgroundResource(resId);
		locationIcon.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
		optionLayout.setVisibility(View.GONE);
	}

	public void setNavigationIcon(Drawable icon) {
		toolbar.setNavigationIcon(icon);
	}

	/**
	 * With backStack true the new fragment can be popped by back; with false the existing stack is
	 * cleared first, so the fragment becomes the root. Any failure is swallowed.
	 */
	public void showFragment(Fragment fragment, Boolean backStack) {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, fragment);
			if (backStack) {
				transaction.addToBackStack(null);
			} else {
				popFirstBackStack();
			}
			transaction.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the IP-based location request is handled; once the activity is alive, the pager falls
	 * back to saved addresses.
	 */
	@Override
	public void onRequestError(RequestType requestType, int errorCode, String message) {
		super.onRequestError(requestType, errorCode, message);
		if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
			if (alive) {
				dismissProgress();
				reloadAfterLocation();
			}
		}
	}

	@Override
	public void onRequestSuccess(RequestType requestType, String response) {
		super.onRequestSuccess(requestType, response);
		if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
			if (alive) {
				locationIcon.setVisibility(View.VISIBLE);
				LocationNetwork locationNetwork = parseLocationNetwork(response);
				Type locationType = new CurrentAddressTypeToken(this).getType();
				Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", locationType, getContext());
				if (address == null) {
					// parseLocationNetwork returns null on a parse failure: then it goes on as
					// when the lookup fails.
					if (locationNetwork == null) {
						reloadAfterLocation();
						return;
					}
					address = new Address();
					// The name joins city and country with a comma and no space, for example city
					// X and country Y give "X,Y".
					address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
					address.setGeometry(new Geometry(new com.brivatro.weather.models.Location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
					PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
					PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, MainActivity.this);
				}
				addresses.clear();
				// The current location goes first, then the saved addresses, then the ad entry
				// moved to the end.
				addresses.add(0, address);
				if (Preference.getAndress(MainActivity.this) != null) {
					addresses.addAll(Preference.getAndress(this));
				}
				for (int i = 0; i < addresses.size(); i++) {
					WeatherPreloader.preload(new String[]{addresses.get(i).getFormatted_address()});
				}
				moveAdToEnd(addresses);
				dismissProgress();
				setupPager();
				// Re-applies the widget's address because setupPager reset the pager position.
				if (hasWidget)
					selectAddress(widgetLocation);
			}
		}
	}

	@Override
	public void onWeatherUpdated(boolean lock, String action) {
		if (lock) {
			lockIcon.setImageResource(R.drawable.ic_lock_home);
		} else {
			lockIcon.setImageResource(R.drawable.ic_unlock_home);
		}
	}

	/**
	 * The later button has no listener, so it just closes the dialog; a failure to show is logged,
	 * not thrown.
	 */
	public void showProDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.lbl_get_pro_version_title);
		builder.setNegativeButton(getString(R.string.lbl_later), null);
		builder.setPositiveButton(getString(R.string.lbl_ok), new ProPositiveListener(this));
		builder.setNeutralButton(getString(R.string.lbl_no_thanks), new ProNeutralListener(this));
		try {
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	/**
	 * Stores the image as the default background that restoreBackground and handleMenuPress reuse.
	 */
	public void setHomeIcon(int resourceId) {
		defaultBackground = resourceId;
		homeIcon.setImageResource(resourceId);
	}

	public void setTitleText(String title) {
		this.titleView.setText(title);
		this.title=title;
	}

	/**
	 * Same effect as setLocationLocked with the flag inverted.
	 */
	public void setLocationClickable(boolean isLocationClickable) {
		locationLayout.setClickable(isLocationClickable);
		titleLayout.setClickable(isLocationClickable);
	}

	public void setTitleAndHideLocation(String title){
		this.titleView.setText(title);
		locationIcon.setVisibility(View.GONE);
	}

	/**
	 * With animation true the background is always bg1; otherwise it is the last setHomeIcon
	 * image, or bg1 if none was set.
	 */
	public void restoreBackground(boolean animation) {
		if (!animation) {
			if (defaultBackground != 0) {
				homeIcon.setBackgroundResource(defaultBackground);
			} else {
				homeIcon.setBackgroundResource(R.drawable.bg1);
			}
		} else {
			homeIcon.setBackgroundResource(R.drawable.bg1);
		}
	}

	public void setWeatherListener(WeatherListener weatherListener) {
		this.weatherListener = weatherListener;
	}


	@Override
	public void onNavigationItemSelected(int position) {
		switch (position) {
			case 0:
				if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
					Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
					startActivityForResult(intent, 110);
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				} else {
					showNetworkDialog();
				}
				break;
			case 1:
				pager.setCurrentItem(1);
				break;
		}
	}

	/**
	 * true makes the location and title areas non-clickable.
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

	public boolean isGpsEnabled() {
		return ((LocationManager) getSystemService(LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Not a pure check: with no connected network it also opens the Wi-Fi settings with request
	 * 115, whose result onActivityResult treats like a return from the network dialog.
	 */
	public boolean isNetworkMissing() {
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return false;
		} else {
			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
			return true;
		}
	}

	public ViewPager getViewPager() {
		return pager;
	}

	/**
	 * Builds a new list, not the shared one, and swaps it in only at the end. The saved current
	 * location goes first when the preference is on, then the saved addresses, then the ad entry.
	 */
	public void reloadAddressList() {
		ArrayList<Address> newAddresses = new ArrayList<>();
		Type locationType = new AddressTypeToken(this).getType();
		Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", locationType, getContext());
		currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
		if (currentLocation) {
			newAddresses.add(address);
		}
		if (Preference.getAndress(MainActivity.this) != null && Preference.getAndress(MainActivity.this).size() != 0) {
			newAddresses.addAll(Preference.getAndress(MainActivity.this));
			if (newAddresses == null) newAddresses = new ArrayList<>();
			moveAdToEnd(newAddresses);
		} else {
			if (newAddresses == null) newAddresses = new ArrayList<>();
			moveAdToEnd(newAddresses);
		}
		for (int i = 0; i < newAddresses.size(); i++) {
			WeatherPreloader.preload(new String[]{newAddresses.get(i).getFormatted_address()});
		}
		if (newAddresses != null) {
			// The field now refers to a new list, so setupPager has to run right away to give the
			// adapter and listener that list.
			addresses = newAddresses;
			setupPager();
			if (hasWidget)
				selectAddress(widgetLocation);
		}
	}

	public TextView getLockText() {
		return lockText;
	}

	/**
	 * Synchronized on the activity so two back requests are handled one at a time.
	 */
	@Override
	public synchronized void onBackRequested() {
		handleBackPress();
	}

	/**
	 * Each step ends the press: the offline toast, then unwinding fragments, then closing the
	 * drawer, then a rating prompt, and only if that is not shown the exit choice.
	 */
	public void handleBackPress() {
		try {
			// Offline with an empty saved list, back only shows a toast and the screen stays as it
			// is.
			if (!NetworkUtils.isNetworkConnected(MainActivity.this) && Preference.getAndress(getContext()) != null && Preference.getAndress(getContext()).size() == 0) {
				Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
			} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				// The first-ad flag is cleared when the counter is 1 or 5 or any later value that
				// is one more than a multiple of 4, such as 9 or 13; at 7 it stays set.
				if (WeatherState.showFirstAd && ((WeatherState.adCounter > 4 && WeatherState.adCounter % 4 == 1) || WeatherState.adCounter == 1 || WeatherState.adCounter == 5)) {
					WeatherState.showFirstAd = false;
				}
				if (WeatherState.showSecondAd && ((WeatherState.adCounter > 4 && WeatherState.adCounter % 4 == 1) || WeatherState.adCounter == 1 || WeatherState.adCounter == 5))
					WeatherState.showSecondAd = false;
				// popBackStack only queues the pop, so the count read below still includes the
				// entry being removed: with 2 entries the back arrow stays, with 1 the home
				// toolbar is restored.
				getSupportFragmentManager().popBackStack();
				pager.setVisibility(View.VISIBLE);
				optionLayout.setVisibility(View.VISIBLE);
				NetworkUtils.showAds(MainActivity.this, false);
				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
				} else {
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					restoreBackground(false);
					setTitleText(title);
					setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
					restoreLocationIcon();
					optionLayout.setVisibility(View.VISIBLE);
					setLocationLocked(false);
				}
			} else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
				NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
			} else if (!RateDialog.showIfNeeded(MainActivity.this, 1, WeatherState.rateKey,getString(R.string.app_name))) {
				SharedPreferences sharedPrefs = MainActivity.this.getSharedPreferences("com.brivatro.weather.EXIT_APP_PREF", Context.MODE_PRIVATE);
				boolean exitSel = sharedPrefs.getBoolean("EXIT_APP_SEL", false);
				if (exitSel)
					finish();
				else
					showExitDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the ad has not finished loading, this starts another load instead of showing it; the
	 * user sees nothing this time.
	 */
	public void showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			interstitialAd.loadAd(WeatherState.adRequest);
		}
	}

	/**
	 * Same unwinding as handleBackPress, but it also resets the home image to the default
	 * background and, with nothing to unwind and the drawer closed, opens the drawer instead of
	 * offering an exit.
	 */
	public void handleMenuPress() {
		try {
			if (!NetworkUtils.isNetworkConnected(MainActivity.this) && Preference.getAndress(getContext()) != null && Preference.getAndress(getContext()).size() == 0) {
				Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
			} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				if (WeatherState.showFirstAd && ((WeatherState.adCounter > 4 && WeatherState.adCounter % 4 == 1) || WeatherState.adCounter == 1 || WeatherState.adCounter == 5)) {
					WeatherState.showFirstAd = false;
				}
				if (WeatherState.showSecondAd && ((WeatherState.adCounter > 4 && WeatherState.adCounter % 4 == 1) || WeatherState.adCounter == 1 || WeatherState.adCounter == 5)) {
					WeatherState.showSecondAd = false;
				}
				getSupportFragmentManager().popBackStack();
				pager.setVisibility(View.VISIBLE);
				optionLayout.setVisibility(View.VISIBLE);
				homeIcon.setBackgroundResource(defaultBackground);
				NetworkUtils.showAds(MainActivity.this, false);
				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
				} else {
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					restoreBackground(false);
					setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
					restoreLocationIcon();
					setTitleText(title);
					setLocationLocked(false);
					optionLayout.setVisibility(View.VISIBLE);
				}
			} else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
				NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
			} else {
				NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openLocationPicker() {
		Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
		startActivityForResult(intent, 110);
		NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
		// Code 115 is the return from network settings; the saved address decides between a fresh
		// lookup and a rebuild from preferences.
		if (requestCode == 115) {
			Type addressType = new SelectedAddressTypeToken(this).getType();
			selectedAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, MainActivity.this);
			if (NetworkUtils.isNetworkConnected(MainActivity.this)) {

				if (networkDialog != null && networkDialog.isShowing()) {
					networkDialog.dismiss();
				}
				// request location permission
				if (hasLocationPermission()) {
					if (!isGpsEnabled() && firstSettings) {
						showGpsSettingsDialog();
					}
				} else {
					requestLocationPermission();
				}
				// A new lookup is needed only when no current-location address is stored yet and
				// the preference is on.
				if ((selectedAddress == null) && useCurrentLocation) {
					detectLocation(true);
				} else {
					reloadAddressList();
				}
			} else {
				showNetworkDialog();
			}
		}
		// Code 110 is the picker started by openLocationPicker or the drawer; it is handled only
		// when the picker reports RESULT_OK.
		if (resultCode == Activity.RESULT_OK && requestCode == 110) {
			if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
				if (useCurrentLocation && NetworkUtils.isNetworkConnected(MainActivity.this)) {
					locationIcon.setVisibility(View.VISIBLE);
					Type locationType = new LocationAddressTypeToken(this).getType();
					selectedAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", locationType, MainActivity.this);
					if (selectedAddress == null) {
						detectLocation(true);
					} else {
						// The stored current location goes first, then refreshAddresses appends
						// the saved addresses and the ad entry.
						addresses.clear();
						addresses.add(selectedAddress);
						refreshAddresses();
					}
				} else {
					// With current location off or no network, the list is rebuilt from saved
					// addresses only and the location icon is hidden.
					locationIcon.setVisibility(View.GONE);
					addresses.clear();
					refreshAddresses();
				}
				sendWidgetUpdate();
				setupPager();
			}
			// Runs after any rebuild above, so the picker's chosen address is selected on the new
			// adapter.
			if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
				String address = data.getStringExtra("KEY_FORMATTED_ADDRESS");
				selectAddress(address);
			}
		}
		// When GPS is on after this result, a lookup starts through LocationService with the
		// progress dialog shown.
		if (requestCode == 116) {
			if (isGpsEnabled()) {
				showLocationProgress(getString(R.string.alert_detecting_data));
				startService(new Intent(MainActivity.this, LocationService.class));
			}
		}
		// weatherListener must have been set through setWeatherListener before this result
		// arrives; updateLockIcon then re-reads the preference to settle the icon.
		if (requestCode == DialogUtils.REQUEST_LOCK_SETTINGS) {
			// Lock screen can only be turned on when it is allowed
			if (!NetworkUtils.canUseLockScreen(MainActivity.this)) {
				weatherListener.onWeatherUpdated(false, "LOCK_HOME");
			} else {
				// Activate lock screen
				PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
				lockIcon.setImageResource(R.drawable.ic_lock_home);
				weatherListener.onWeatherUpdated(true, "LOCK_HOME");
				Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
				startLockScreen();
			}
			updateLockIcon();
		}
		// Fragments can be null in this list, so each is checked before forwarding.
		List<Fragment> frags = getSupportFragmentManager().getFragments();
		for (Fragment fragment : frags) {
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means no saved state reaches the superclass.
		super.onCreate(null);
		setContentView(R.layout.activity_home);
		UtilsLib.preventCrashError(this);
		firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", MainActivity.this);
		// Receivers are registered before anything else so events during set-up are not missed;
		// onDestroy must unregister each of these four.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		registerReceiver(locationReceiver, new IntentFilter("com.dailyforecast.weather.location.service"));
		registerReceiver(unlockReceiver, new IntentFilter("com.brivatro.weather.unlock"));
		registerPhoneStateReceiver();
		if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
			// request location permission
			if (hasLocationPermission()) {
				startService(new Intent(MainActivity.this, LocationService.class));
				if (!isGpsEnabled() && firstSettings) {
					PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
					showGpsSettingsDialog();
				}
			} else {
				requestLocationPermission();
			}
		}
		updateLockScreenService();
		// Stored before initViews so code reached through getInstance during set-up sees this
		// activity.
		instance = MainActivity.this;
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		initViews();
		// Ads are set up only when online at creation; going online later does not run this again
		// here.
		if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
			initAds();
			initAdConfig();
		}
		NetworkUtils.loadBackground(this, R.drawable.bg1, homeIcon);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the receivers go so late location callbacks skip UI work. The phone
		// receiver is wrapped because its registration may have failed and been logged.
		alive = false;
		unregisterReceiver(locationReceiver);
		unregisterReceiver(localeReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(unlockReceiver);
		try {
			unregisterReceiver(phoneStateReceiver);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		super.onDestroy();
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		super.onErrorResponse(volleyError);
		dismissProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.deactivate();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 115: {
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionGranted) {
					if (!isGpsEnabled() && firstSettings) {
						PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
						showGpsSettingsDialog();
					} else {
						showLocationProgress(getString(R.string.alert_detecting_data));
					}
					startService(new Intent(MainActivity.this, LocationService.class));
				}
				break;
			}
			case PermissionHelper.REQUEST_PHONE_STATE:
				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
				}
				break;

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (restartRequired) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseApplication.activate();
		updateLockIcon();
	}

	@Override
	protected void onStart() {
		super.onStart();
		scheduleInterstitial();
	}

	@Override
	protected void onStop() {
		NetworkUtils.showAds(MainActivity.this, false);
		super.onStop();
	}

}
