/*
 * Listeners of the settings screen. Each switch sets its field of the screen's Settings object at
 * once and, where needed, tells the WeatherState observers or schedules and cancels alarms right
 * away. Most choices are written to preferences only when Done is pressed. Done stores the whole
 * object and the flags under their own keys, marks first setup as done, opens the home screen with
 * any widget place passed on, and finishes.
 */
package com.brivatro.weather.activities;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.weather.WeatherState;

/*
 * The settings screen's switches set their field of its Settings object; Done saves the choices
 * where the drawer and the pages read them and opens the home screen.
 */

class TemperatureCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    TemperatureCheckedListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Only the in-memory settings change here; KEY_TEMPERATURE is written on Done, but
        // observers are told at once.
        activity.settings.isTemperature = checked;
        WeatherState.TemperatureObserver.notifyTemperatureChanged();
    }
}

class DistanceCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    DistanceCheckedListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Unlike the temperature, the wind unit is saved immediately, so screens notified below
        // already read the new value.
        activity.settings.isDistance = checked;
        // the pages, the days screen and the radar read the wind unit here: 0 km/h, 1 mph
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", checked ? 1 : 0, activity);
        WeatherState.DistanceObserver.notifyDistanceChanged();
    }
}

class TimeFormatCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    TimeFormatCheckedListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.isTimeFormat = checked;
        WeatherState.TimeObserver.notifyTimeFormatChanged();
    }
}

/** Without the overlay permission, its settings page is opened for result 1102. */
class LockCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    LockCheckedListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.isLockScreen = checked;
        // Turning the switch off asks nothing; turning it on when the permission is already
        // granted only records the choice.
        if (checked && !DialogUtils.hasOverlayPermission(activity)) {
            DialogUtils.requestOverlayPermission(activity);
        }
    }
}

class NotificationCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    NotificationCheckedListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.isNotifi = checked;
        // The alarms follow the switch at once, while the flag itself is saved under
        // KEY_NOTIFICATION only on Done.
        if (checked) {
            activity.scheduleDailyAlarms();
        } else {
            activity.cancelDailyAlarms();
        }
    }
}

class NotificationSecondCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    NotificationSecondCheckedListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.isNotifiSecond = checked;
        // Saved immediately, unlike most switches, in addition to the copy inside the settings
        // object saved on Done.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", checked, activity);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_SECOND", String.valueOf(checked), activity);
        if (checked) {
            activity.scheduleNotification();
        } else {
            activity.cancelNotification();
        }
    }
}

class DoneClickListener implements View.OnClickListener {
    private final SettingActivity activity;

    DoneClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The whole object is stored as one entry, and most flags again under their own keys as
        // the text "true" or "false".
        PreferenceHelper.saveObjectSPR(activity.settings, "KEY_SETTINGS", activity);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", String.valueOf(activity.settings.isTemperature), activity);
        PreferenceHelper.saveStringSPR("KEY_DISTANCE", String.valueOf(activity.settings.isDistance), activity);
        PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", String.valueOf(activity.settings.isTimeFormat), activity);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", String.valueOf(activity.settings.isNotifi), activity);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION", activity.settings.isNotifi, activity);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", activity.settings.isLockScreen, activity);
        // KEY_REMEMBER records that the settings were confirmed at least once.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", activity);
        // A first run shows the device's place first and offers the GPS settings once.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, activity);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, activity);
        Intent intent = new Intent(activity.getContext(), MainActivity.class);
        // getExtras is checked for null first because an intent started without extras has none;
        // only when KEY_LOCATION_WIDGET is present are its value and KEY_HAS_WIDGET=true passed
        // on.
        Intent from = activity.getIntent();
        if (from.getExtras() != null && from.getExtras().containsKey("KEY_LOCATION_WIDGET")) {
            intent.putExtra("KEY_LOCATION_WIDGET", from.getStringExtra("KEY_LOCATION_WIDGET"));
            intent.putExtra("KEY_HAS_WIDGET", true);
        }
        activity.startActivity(intent);
        // Finishing removes settings from the back stack, so back from the home screen does not
        // return here.
        activity.finish();
    }
}
