/*
 * Settings screen that wires each toggle to its own listener class, each of which receives the
 * activity. It registers with the distance, temperature and time-format observers in onCreate and
 * unregisters from them in onDestroy. Two pairs of helpers manage AlarmManager schedules. One pair
 * handles a NotificationService alarm that repeats every half hour with request code 0. The other
 * pair handles three daily AlarmService alarms at 6, 12 and 18 o'clock with request codes 111 to
 * 113. onResume sends the user straight on to MainActivity when KEY_REMEMBER holds "true".
 */
package com.brivatro.weather.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.R;
import com.brivatro.weather.utils.ConnectionChecker;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Settings;
import com.brivatro.weather.service.AlarmService;
import com.brivatro.weather.service.NotificationService;
import com.brivatro.weather.weather.WeatherState;
import com.brivatro.weather.weather.listener.distance.DistanceChangeListener;
import com.brivatro.weather.weather.listener.temperature.TemperatureChangeListener;
import com.brivatro.weather.weather.listener.timeformat.TimeFormatChangeListener;

import java.util.Calendar;

public class SettingActivity extends BaseActivity implements
        DistanceChangeListener,
        TemperatureChangeListener,
        TimeFormatChangeListener {

    Settings settings = new Settings();
    ConnectionChecker networkChecker;

    private ToggleButton lockToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Each registration here is paired with an unregister in onDestroy; the three callbacks do
        // nothing.
        WeatherState.DistanceObserver.register(this);
        WeatherState.TemperatureObserver.register(this);
        WeatherState.TimeObserver.register(this);
        networkChecker = new ConnectionChecker(getContext());
        TextView done = findViewById(R.id.tvDone);
        ToggleButton distanceToggle = findViewById(R.id.tgDistance_setting);
        ToggleButton temperatureToggle = findViewById(R.id.tgTemperature_setting);
        ToggleButton format = findViewById(R.id.tg_format_time_setting);
        lockToggle = findViewById(R.id.tgLock_settings);
        ToggleButton notificationToggle = findViewById(R.id.tgNotifi_settings);
        ToggleButton notificationSecondToggle = findViewById(R.id.tg_notifi_second_settings);

        // Set đơn vị nhiêt độ
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new TemperatureCheckedListener(this));

        // Set đơn vị độ dài
        assert distanceToggle != null;
        distanceToggle.setOnCheckedChangeListener(new DistanceCheckedListener(this));

        //Set định dạng thời gian
        assert format != null;
        format.setOnCheckedChangeListener(new TimeFormatCheckedListener(this));

        //Set lock setting
        lockToggle.setOnCheckedChangeListener(new LockCheckedListener(this));

        //Set notification
        notificationToggle.setOnCheckedChangeListener(new NotificationCheckedListener(this));

        //Set notification on second layout
        notificationSecondToggle.setOnCheckedChangeListener(new NotificationSecondCheckedListener(this));

        // Connectivity is checked only once, at creation, so both notification toggles stay
        // unclickable until the activity is created again while online.
        if (networkChecker.isConnected()) {
            notificationToggle.setClickable(true);
            notificationSecondToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
            notificationSecondToggle.setClickable(false);
        }

        assert done != null;
        done.setOnClickListener(new DoneClickListener(this));

    }


    // Handle Destroy Activity
    @Override
    protected void onDestroy() {
        WeatherState.DistanceObserver.unregister(this);
        WeatherState.TemperatureObserver.unregister(this);
        WeatherState.TimeObserver.unregister(this);
        super.onDestroy();
    }

    // Implement Interface
    @Override
    public void onDistanceUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    protected synchronized void handleBack() {
        // Runs the base handling first, then closes the screen.
        super.handleBack();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the lock-settings request, the lock toggle is unchecked if overlay
        // permission is still missing. If the toggle was checked, this also runs its
        // LockCheckedListener.
        if (requestCode == DialogUtils.REQUEST_LOCK_SETTINGS) {
            if (!DialogUtils.hasOverlayPermission(this)) {
                lockToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // KEY_REMEMBER is stored as a string; parseBoolean is true only for "true" in any case,
        // and false for null.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this))) {
            Intent i = new Intent(SettingActivity.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Widget launch extras are forwarded so MainActivity can open the widget's location.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                i.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                i.putExtra("KEY_HAS_WIDGET", true);
            }
            // The no-animation flag and overridePendingTransition(0, 0) together make the handoff
            // to MainActivity show no transition.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(i);
            overridePendingTransition(0, 0);
        }

    }

    // schedules a daily repeating alarm at the given time of day
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {

        // Construct an intent that will execute the AlarmService
        Intent intent = new Intent(getContext(), AlarmService.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this request code and intent,
        // so scheduling the same code again replaces the previous alarm.
        PendingIntent pIntent = PendingIntent.getService(this, requestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Only the hour, minute and second are set; milliseconds keep the current value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // a time of day already past today first rings tomorrow
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);

        // Example: called at 14:30 with 12:00, the first trigger is tomorrow at 12:00; with 18:00,
        // it is today at 18:00.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

    /**
     * The first trigger is the current time, so the service runs at once and then every half hour.
     */
    final void scheduleNotification() {
        Intent myIntent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long repeatInterval = AlarmManager.INTERVAL_HALF_HOUR;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTime, repeatInterval, pendingIntent);
    }

    final void cancelNotification() {
        Intent myIntent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Built with the same intent and request code 0 as in scheduleNotification so that
        // AlarmManager.cancel matches that alarm.
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        // Also removes a notification already on screen, identified by
        // NotificationService.NOTIFICATION_ID.
        NotificationManagerCompat.from(this).cancel(NotificationService.NOTIFICATION_ID);
    }

    //hủy thông báo thời gian khác nhau
    final void cancelDailyAlarms() {
        // The request codes must match those used in scheduleDailyAlarms, or cancel matches
        // nothing.
        Intent intent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

    final void scheduleDailyAlarms() {
        // Each time of day has its own request code, so the three alarms coexist and can be
        // cancelled separately.
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);

    }

}
