/*
 * Builds the app's side drawer. Its rows switch the home screen between the home view (item 1) and
 * the location view (item 0), or open Play Store pages and sharing. Its switches show and change
 * the temperature, distance, time-format, lock-screen, daily-alarm and repeating-notification
 * settings. Lifecycle order matters: onAttach takes the host as NavigationDrawerCallbacks,
 * onCreate makes the ConnectionChecker and registers the unlock receiver on MainActivity, and
 * onCreateView inflates the layout, runs initViews and hands this fragment to the activity. The
 * host then calls setUp to bind the DrawerLayout and its toggle into static fields. Alarms go
 * through AlarmManager with fixed request codes so that the cancel methods can match them.
 */
package com.brivatro.weather.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.R;
import com.brivatro.weather.utils.ConnectionChecker;
import com.brivatro.weather.utils.LockScreenManager;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Settings;
import com.brivatro.weather.service.AlarmService;
import com.brivatro.weather.service.NotificationService;
import com.brivatro.weather.service.ServiceLockScreen;
import com.brivatro.weather.forecast.channel.weather.LockStateListener;
import com.brivatro.weather.widgets.WidgetsProvider;

import java.util.Calendar;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockStateListener {

    /**
     * These fields are static, so the drawer view and layout bound in setUp are shared by every
     * instance of this fragment.
     */
    public static View                  drawerView;
    public static DrawerLayout          drawerLayout;
    public static int                   drawerGravity = GravityCompat.START;
    /**
     * Bound in setUp; onOptionsItemSelected uses it, so menu handling needs setUp to have run
     * first.
     */
    static ActionBarDrawerToggle        drawerToggle;
    LockStateListener lockListener;
    /**
     * Read in onCreate from the default store, and false when it was never saved.
     */
    boolean                         userLearnedDrawer;
    ConnectionChecker               connectionChecker;
    private View                        rootView;
    private NavigationDrawerCallbacks   callbacks;
    ToggleButton                        lockScreenToggle;
    /**
     * Last tag passed to onLockStateChanged.
     */
    private String                      tag;
    ToggleButton                        alarmToggle;
    ToggleButton                        notificationSecondToggle;
    /**
     * Current drawer item, where 1 is home and 0 is the location view, as onClick uses them. It is
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private int                         selectedPosition = 1;
    private MainActivity                mainActivity;

    /**
     * Registered in onCreate for the unlock action and unregistered in onDestroy, so the two calls
     * must stay paired.
     */
    private BroadcastReceiver           unlockReceiver = new UnlockReceiver(this);

    /**
     * đặt  thông báo theo default time, lặp lại mỗi ngày
     */
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {
        Intent it = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The request code tells the three daily alarms apart, since they share the same intent.
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code, and
        // setRepeating replaces an alarm for a matching intent, so calling this twice with one
        // code leaves one alarm.
        PendingIntent pi = PendingIntent.getService(getActivity(), requestCode, it, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first alarm is today, or tomorrow if the hour has already passed, then daily.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Only the hour, minute and second are set. At 14:30, hour 12 gives today at 12:00, which
        // has passed, so the first run moves to tomorrow at 12:00; hour 18 stays today at 18:00.
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    final void startLockScreen() {
        // start lock screen
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent it =  new Intent(getActivity(), ServiceLockScreen.class);
        // Starts the lock-screen service first, then enables LockScreenManager only if it is not
        // already on.
        getActivity().startService(it);

        if (!LockScreenManager.getInstance().isEnabled(getContext()))
            LockScreenManager.getInstance().enable(getContext());
    }

    final void showTurnOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        // The dialog cannot be cancelled, so it closes only through one of these two buttons;
        // their listeners receive this fragment.
        builder.setPositiveButton(getString(R.string.txt_turn_off), new TurnOffListener(this));
        builder.setNegativeButton(getString(R.string.txt_keep), new KeepOnListener(this));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Đóng menu
     */
    private void closeDrawer() {
        // drawerLayout is null until setUp runs, so calls before then do nothing here.
        if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Refresh widget đang hoạt động
     */
    final void refreshWidgets() {
        AppWidgetManager appManager = AppWidgetManager.getInstance(getContext());
        ComponentName widget = new ComponentName(getContext(), WidgetsProvider.class);
        int[] ids = appManager.getAppWidgetIds(widget);
        // Tells every placed widget of this provider that the flipper's collection changed, so
        // each one asks for its items again. With no widgets placed, the id array is empty and
        // nothing is updated.
        appManager.notifyAppWidgetViewDataChanged(ids, R.id.adapter_view_flipper);
    }

    private void openHourlyForecastProPage() {
        try {
            // Tries the store app's market link first and falls back to the web page when no app
            // handles it. The other store links below follow the same two steps.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hourlyforecastpro.weather")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.hourlyforecastpro.weather")));
        }
    }

    private void openWeatherLivePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather.live")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather.live")));
        }
    }

    private void rateApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brivatro.weather")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brivatro.weather")));
        }
    }

    private void openDeveloperPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=example+developer")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example+developer")));
        }
    }

    final void startNotifications() {
        Intent it = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Repeats every 30 minutes, starting now.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);
        // Also starts the service directly, in addition to the alarm.
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    final void cancelNotifications() {
        Intent it = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
        // Rebuilds the intent with request code 0 from startNotifications, which is how
        // AlarmManager finds the alarm to cancel.
        alarmManager.cancel(pi);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // Clears the notification already shown, because cancelling the alarm only stops new runs.
        notificationManager.cancel(NotificationService.NOTIFICATION_ID);
    }

    final void scheduleDailyAlarms() {
        // Request codes 111 to 113 must match those in cancelDailyAlarms.
        scheduleAlarm(111, 6,0,0);
        scheduleAlarm(112, 12,0,0);
        scheduleAlarm(113, 18,0,0);
    }

    final void cancelDailyAlarms() {
        Intent it = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Rebuilds the same intent with each request code, which is how AlarmManager matches each
        // alarm to cancel.
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111, it, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112, it, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113, it, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The host must call this after onCreateView. It binds the static drawer fields used by
        // closeDrawer, selectItem, onClick and onOptionsItemSelected.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new DrawerToggle(this, getActivity(), this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Posted to the layout's message queue, so it runs later rather than inside setUp.
        this.drawerLayout.post(new ToggleSyncRunnable());
    }

    public void selectItem(int position, boolean hasAnimated) {
        selectedPosition = position;
        // Closes the drawer only when hasAnimated is true. The callback fires either way, unless
        // the fragment is detached.
        if (drawerLayout != null && hasAnimated) drawerLayout.closeDrawer(drawerView);
        if (callbacks != null) callbacks.onDrawerItemSelected(position);
    }

    /**
     * The home screen's callbacks for the drawer items.
     */
    public interface NavigationListener extends NavigationDrawerCallbacks {
    }

    public void setNavigationListener(NavigationListener listener) {
        // Replaces the host set in onAttach, so selections go to this listener until onDetach
        // clears it.
        callbacks = listener;
    }

    /**
     * Shows the stored state of the switches again.
     */
    public void refreshDrawer() {
        // lockScreenToggle is set in initViews, so this skips the reread until the views exist.
        if (lockScreenToggle != null) {
            onResume();
        }
    }

    public void setLockListener(LockStateListener lockListener) {
        this.lockListener = lockListener;
    }

    @Override
    public void onLockStateChanged(boolean isOn, String tag) {
        // If the state changes, setChecked also runs the checked listener attached in initViews.
        lockScreenToggle.setChecked(isOn);
        this.tag = tag;
    }

    public void initViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // Any failure here leaves the version text as the layout has it.
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pi.versionName);
        }
        catch (Exception ignored){}

        LinearLayout llNavigation    = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome          = rootView.findViewById(R.id.llHome);
        LinearLayout llShare         = rootView.findViewById(R.id.llShare);
        LinearLayout llRate          = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp       = rootView.findViewById(R.id.llMoreApp);

        // hide rate app and more app
        llRate.setVisibility(View.GONE);
        // These hidden rows still get click listeners below.
        llMoreApp.setVisibility(View.GONE);

        LinearLayout llLocation      = rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds     = rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherLive   = rootView.findViewById(R.id.llWeatherLive);

        // hide "download weatherlive"
        llWeatherLive.setVisibility(View.GONE);

        ToggleButton tgTemperature    = rootView.findViewById(R.id.tgTemperature);
        ToggleButton tgDistance       = rootView.findViewById(R.id.tgDistance);
        ToggleButton tg24h            = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle              = rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle                   = rootView.findViewById(R.id.tg_alarm);
        notificationSecondToggle      = rootView.findViewById(R.id.tg_notifi_second);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherLive.setOnClickListener(this);

        // With KEY_SETTINGS never saved, the not-remember branch shows every switch off.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new SettingsTypeToken().getType(), getContext());
        if (settings == null) settings = new Settings();
        // KEY_REMEMBER is read as a string from the default store. A missing key reads "fail",
        // which parses to false and picks the settings branch.
        boolean isRemember  = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // When offline, the alarm switch cannot be tapped.
        if (connectionChecker.isConnected()) {
            alarmToggle.setClickable(true);
            notificationSecondToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            notificationSecondToggle.setChecked(false);
        }

        if (isRemember) {
            tg24h.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", getActivity())));
            tgTemperature.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getActivity())));
            tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DISTANCE", getActivity())));
            // This switch and the lock-screen switch read the per-key boolean files, while the
            // other four read strings from the default store.
            alarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
            notificationSecondToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_SECOND", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            tg24h.setChecked(settings.isTimeFormat);
            tgTemperature.setChecked(settings.isTemperature);
            tgDistance.setChecked(settings.isDistance);
            alarmToggle.setChecked(settings.isNotifi);
            notificationSecondToggle.setChecked(settings.isNotifiSecond);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Listeners are attached only after the first setChecked calls, so setting up the views
        // does not run them.
        tgTemperature.setOnCheckedChangeListener(new TemperatureToggleListener(this, isRemember));
        tgDistance.setOnCheckedChangeListener(new DistanceToggleListener(this, isRemember));
        tg24h.setOnCheckedChangeListener(new TimeFormatToggleListener(this, isRemember));
        // The lock switch gets a touch listener as well as a checked listener.
        lockScreenToggle.setOnTouchListener(new LockScreenTouchListener(this));
        lockScreenToggle.setOnCheckedChangeListener(new LockScreenCheckedListener(this));
        alarmToggle.setOnCheckedChangeListener(new AlarmCheckedListener(this));
        notificationSecondToggle.setOnCheckedChangeListener(new NotificationCheckedListener(this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks, or attaching fails with
            // this message.
            callbacks = (NavigationDrawerCallbacks)activity;
        } catch (ClassCastException ignored) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Taps on this row do nothing.
            case R.id.llNavigation     : break;
            case R.id.llHome           :
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation       : {
                closeDrawer();
                // Locks the drawer closed so it cannot be swiped open; nothing in this class
                // unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
            } break;
            case R.id.llWeatherLive    :
                closeDrawer();
                openWeatherLivePage();
                break;
            case R.id.llRemoveAds      :
                closeDrawer();
                openHourlyForecastProPage();
                break;
            case R.id.llRate           :
                closeDrawer();
                rateApp();
                break;
            case R.id.llMoreApp        :
                closeDrawer();
                openDeveloperPage();
                break;
            case R.id.llShare          :
                closeDrawer();
                NetworkUtils.shareApp(getActivity());
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created here because initViews, run from onCreateView, needs it.
        connectionChecker = new ConnectionChecker(getContext());
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        // Restores the position written in onSaveInstanceState.
        if (bundle != null) selectedPosition = bundle.getInt("selected_navigation_drawer_position");
        // The host must be MainActivity. The receiver is registered on it here and unregistered on
        // it in onDestroy.
        mainActivity = (MainActivity) getActivity();
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.brivatro.weather.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_navigation_drawer, viewGroup, false);
        setHasOptionsMenu(true);
        initViews();
        // Hands this fragment to MainActivity once its views exist.
        mainActivity.setNavigationDrawerFragment(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreate on the same activity.
        mainActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // selectItem checks for null, so selections made after detach are not forwarded.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The drawer toggle handles the toolbar's drawer button first, and other items go to the
        // default handling.
        return drawerToggle.onOptionsItemSelected(menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads each key from the store initViews reads it from.
        alarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
        // The listeners from initViews are in place by now, so a state change here runs them.
        notificationSecondToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_SECOND", getActivity())));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key must match the one read in onCreate.
        bundle.putInt("selected_navigation_drawer_position", selectedPosition);
    }
}
