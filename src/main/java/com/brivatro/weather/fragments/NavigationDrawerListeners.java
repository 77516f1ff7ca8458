/*
 * Holds the navigation drawer's package-private listeners, each given the NavigationDrawerFragment
 * and working on its fields (lockScreenToggle, lockListener, userLearnedDrawer) and methods. The
 * unit switches save the choice in preferences before asking the MainActivity and the widgets to
 * redraw. The lock-screen switch's touch and checked listeners, together with the two dialog
 * buttons, decide whether the lock screen stays on. The alarm and notification switches store
 * their flag, then start or cancel their work.
 */
package com.brivatro.weather.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.models.Settings;
import com.brivatro.weather.service.ServiceLockScreen;
import com.google.gson.reflect.TypeToken;

/*
 * The drawer's receivers, dialog buttons and switches.
 */

/** The lock screen was closed: the switch shows the stored state. */
class UnlockReceiver extends BroadcastReceiver {
    private final NavigationDrawerFragment drawer;

    UnlockReceiver(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The drawer's switch may not be set; the broadcast is then ignored.
        if (drawer.lockScreenToggle != null) {
            drawer.lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        }
    }
}

/** Turns the lock screen off: its switch saves the choice and tells the home screen. */
class TurnOffListener implements DialogInterface.OnClickListener {
    private final NavigationDrawerFragment drawer;

    TurnOffListener(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stops the service first, then unchecks the switch; setChecked fires the switch's
        // checked-change listener because the state changes from on to off.
        drawer.getActivity().stopService(new Intent(drawer.getActivity(), ServiceLockScreen.class));
        drawer.lockScreenToggle.setChecked(false);
    }
}

class KeepOnListener implements DialogInterface.OnClickListener {
    private final NavigationDrawerFragment drawer;

    KeepOnListener(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the switch is still on, setChecked(true) changes nothing and fires no listener, so
        // nothing is saved.
        drawer.lockScreenToggle.setChecked(true);
    }
}

/** Remembers that the user has opened the drawer once. */
class DrawerToggle extends ActionBarDrawerToggle {
    private final NavigationDrawerFragment drawer;

    DrawerToggle(NavigationDrawerFragment drawer, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                 int openText, int closeText) {
        super(activity, drawerLayout, toolbar, openText, closeText);
        this.drawer = drawer;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // The flag is written to preferences only on the first opening; later openings skip the
        // write.
        if (!drawer.userLearnedDrawer) {
            drawer.userLearnedDrawer = true;
            PreferenceManager.getDefaultSharedPreferences(drawerView.getContext()).edit()
                    .putBoolean("navigation_drawer_learned", true).apply();
        }
    }
}

class ToggleSyncRunnable implements Runnable {

    @Override
    public void run() {
        // drawerToggle is a static field of the drawer and must be set before this runs; syncState
        // matches the toolbar's drawer icon to whether the drawer is open.
        NavigationDrawerFragment.drawerToggle.syncState();
    }
}

/**
 * Gson reads the generic superclass of this subclass to learn the target type Settings when
 * reading KEY_SETTINGS.
 */
class SettingsTypeToken extends TypeToken<Settings> {
}

/**
 * The unit switches: saved under their key, or in the KEY_SETTINGS object when not remembered;
 * the open pages and the widget show the new units.
 */
abstract class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    final NavigationDrawerFragment drawer;
    private final boolean isRemember;
    private final String key;

    SettingToggleListener(NavigationDrawerFragment drawer, boolean isRemember, String key) {
        this.drawer = drawer;
        this.isRemember = isRemember;
        this.key = key;
    }

    /**
     * Copies the new switch state into the one field of Settings that the subclass owns.
     */
    abstract void set(Settings settings, boolean checked);

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        Context context = button.getContext();
        // Remembered settings are stored as the text "true" or "false" under the subclass's key.
        if (isRemember) {
            PreferenceHelper.saveStringSPR(key, String.valueOf(checked), context);
        } else {
            Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new SettingsTypeToken().getType(), context);
            // With no saved object yet, a fresh Settings gets the change and is saved, so
            // KEY_SETTINGS exists afterwards.
            if (settings == null) settings = new Settings();
            set(settings, checked);
            // Saved before refreshUnits and refreshWidgets run, so they read the new unit.
            PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", context);
        }
        ((MainActivity) drawer.getActivity()).refreshUnits();
        drawer.refreshWidgets();
    }
}

class TemperatureToggleListener extends SettingToggleListener {
    TemperatureToggleListener(NavigationDrawerFragment drawer, boolean isRemember) {
        super(drawer, isRemember, "KEY_TEMPERATURE");
    }

    @Override
    void set(Settings settings, boolean checked) {
        settings.isTemperature = checked;
    }
}

class DistanceToggleListener extends SettingToggleListener {
    DistanceToggleListener(NavigationDrawerFragment drawer, boolean isRemember) {
        super(drawer, isRemember, "KEY_DISTANCE");
    }

    @Override
    void set(Settings settings, boolean checked) {
        settings.isDistance = checked;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // the pages, the days screen and the radar read the wind unit here: 0 km/h, 1 mph
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", checked ? 1 : 0, button.getContext());
        // The wind unit is saved before super runs, so refreshUnits already sees it; for example,
        // checking the switch stores 1 (mph) and then the distance flag true.
        super.onCheckedChanged(button, checked);
    }
}

class TimeFormatToggleListener extends SettingToggleListener {
    TimeFormatToggleListener(NavigationDrawerFragment drawer, boolean isRemember) {
        super(drawer, isRemember, "KEY_TIME_FORMAT");
    }

    @Override
    void set(Settings settings, boolean checked) {
        settings.isTimeFormat = checked;
    }
}

/** A touch on the switch while the lock screen is on asks before turning it off. */
class LockScreenTouchListener implements View.OnTouchListener {
    private final NavigationDrawerFragment drawer;

    LockScreenTouchListener(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the switch is off, the touch is not consumed, so the switch turns on as usual.
        if (!drawer.lockScreenToggle.isChecked()) {
            return false;
        }
        // Down and move events are consumed too, so the switch cannot be dragged or tapped off;
        // only the lift shows the dialog.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            drawer.showTurnOffDialog();
        }
        return true;
    }
}

class LockScreenCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final NavigationDrawerFragment drawer;

    LockScreenCheckedListener(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked && !DialogUtils.hasOverlayPermission(button.getContext())) {
            // Unchecking here runs this method again with false, which saves false and tells
            // lockListener; for example, turning it on without the permission ends with the stored
            // value off, the listener told false, and the permission screen opened.
            button.setChecked(false);
            DialogUtils.requestOverlayPermission(drawer.getActivity());
            return;
        }
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", checked, button.getContext());
        // Turning off starts nothing here; the turn-off dialog's button is what stops the service.
        if (checked) {
            drawer.startLockScreen();
        }
        if (drawer.lockListener != null) {
            // The tag tells the listener that the change came from the drawer.
            drawer.lockListener.onLockStateChanged(checked, "LOCK_DRAWER");
        }
    }
}

class AlarmCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final NavigationDrawerFragment drawer;

    AlarmCheckedListener(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION", checked, button.getContext());
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", String.valueOf(checked), button.getContext());
        // The flag is saved before the alarms are scheduled or cancelled.
        if (checked) {
            drawer.scheduleDailyAlarms();
        } else {
            drawer.cancelDailyAlarms();
        }
    }
}

class NotificationCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final NavigationDrawerFragment drawer;

    NotificationCheckedListener(NavigationDrawerFragment drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", checked, button.getContext());
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_SECOND", String.valueOf(checked), button.getContext());
        // Same order as the alarm switch: store the flag, then start or cancel the notifications.
        if (checked) {
            drawer.startNotifications();
        } else {
            drawer.cancelNotifications();
        }
    }
}
