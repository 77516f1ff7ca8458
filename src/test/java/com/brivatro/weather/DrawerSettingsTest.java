/*
 * Checks the home screen's navigation drawer and the settings screen: the unit and time-format
 * switches redraw the open page and are stored, drawer items start their screens, the alarm and
 * notification switches schedule and cancel AlarmManager alarms, and the background button and
 * lock-screen switch work as shown. It also covers the settings Done path reached from a widget.
 * Before each test, device() starts TestServer, grants location and fixes the device in Paris, and
 * most tests then reach home through Device.startHome and open the drawer with its toolbar button.
 * The helpers drain Robolectric's queues of started screens and services, so each look sees only
 * what came since the previous one.
 */
package com.brivatro.weather;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.brivatro.weather.activities.MyLocationActivity;
import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.service.NotificationService;
import com.brivatro.weather.service.ServiceLockScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    @Before
    public void device() {
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
    }

    /** Taps the toolbar's menu icon and lets the drawer slide open. */
    private static View openDrawer(MainActivity main) {
        // The toolbar's menu icon has no id, so any ImageButton child of the toolbar is clicked.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // computeScroll is called on every poll to advance the drawer's slide, and isDrawerOpen
        // turns true only once the drawer has settled open.
        Device.until(() -> {
            layout.computeScroll();
            return layout.isDrawerOpen(GravityCompat.START);
        });
        return main.findViewById(R.id.navigation_drawer);
    }

    /** The scheduled alarms by request code: service, first hour of day and repeat interval. */
    private static Map<Integer, String> alarms() {
        // The TreeMap orders entries by request code, so toString is stable. An alarm first due at
        // 06:xx every 86,400,000 ms reads ".service.AlarmService 6 1440", with the interval given
        // in minutes.
        Map<Integer, String> alarms = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar first = Calendar.getInstance();
            first.setTimeInMillis(alarm.getTriggerAtMs());
            alarms.put(shadowOf(alarm.operation).getRequestCode(), shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
                    + " " + first.get(Calendar.HOUR_OF_DAY) + " " + alarm.getIntervalMs() / 60000);
        }
        return alarms;
    }

    /**
     * These are three daily AlarmService alarms at hours 6, 12 and 18, with request codes 111 to
     * 113.
     */
    private static final String DAILY = "{111=.service.AlarmService 6 1440, 112=.service.AlarmService 12 1440, 113=.service.AlarmService 18 1440}";

    /** The last screen the activity started since the previous look. */
    private static Intent lastStarted(Activity activity) {
        Intent last = null;
        // This drains the queue, so a second call returns only screens started after the first; it
        // returns null when nothing was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** The last service the app started since the previous look, by class name. */
    private static String lastService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(Device.app()).getNextStartedService()) != null; ) {
            last = next;
        }
        // Returns null when no service was started since the last look; calling it also empties
        // the queue.
        return last == null ? null : last.getComponent().getClassName();
    }

    /**
     * Sends real down and up touch events at (5, 5), which go through the view's touch handling
     * that performClick skips.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void drawerUnitSwitchesRedrawTheOpenPage() {
        MainActivity main = Device.startHome();
        Device.until(() -> Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        View drawer = openDrawer(main);
        View page = Device.page(main);
        // Read before any switch is changed, while the page still shows Celsius.
        int celsius = Integer.parseInt(Device.text(page, R.id.tvTemperature));

        drawer.findViewById(R.id.tgTemperature).performClick();
        // The unit is stored as the string "true" under its own key.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TEMPERATURE", main));
        assertEquals("°F", Device.text(page, R.id.current_temp_unit_symbol));
        int fahrenheit = Integer.parseInt(Device.text(page, R.id.tvTemperature));
        // Example: 68 °F gives (68 − 32) × 5 / 9 = 20; a tolerance of 1 allows for both values
        // being rounded.
        assertEquals(celsius, (fahrenheit - 32) * 5 / 9f, 1);

        drawer.findViewById(R.id.tg_time_format_menu).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TIME_FORMAT", main));
        // After the time-format switch, the sunrise shows in 12-hour form, such as "06:42 AM".
        assertTrue(Device.text(page, R.id.tvSunrise).matches("\\d\\d:\\d\\d AM"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndHomeGoesToTheFirstPage() {
        MainActivity main = Device.startHome();
        View drawer = openDrawer(main);
        // The rate, more-apps and weather-live items are hidden.
        for (int hidden : new int[]{R.id.llRate, R.id.llMoreApp, R.id.llWeatherLive}) {
            assertEquals(View.GONE, drawer.findViewById(hidden).getVisibility());
        }
        drawer.findViewById(R.id.llShare).performClick();
        // Share goes through a chooser, and the chooser's EXTRA_INTENT carries the SEND intent.
        Intent share = lastStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        drawer.findViewById(R.id.llRemoveAds).performClick();
        assertEquals("market://details?id=com.hourlyforecastpro.weather", lastStarted(main).getDataString());
        drawer.findViewById(R.id.llLocation).performClick();
        assertEquals(MyLocationActivity.class.getName(), lastStarted(main).getComponent().getClassName());
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // After the location item is opened, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(GravityCompat.START));

        // The drawer is unlocked and moved to page 2 so that Home has something to change.
        layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        main.getPager().setCurrentItem(2, false);
        openDrawer(main).findViewById(R.id.llHome).performClick();
        // Home returns the pager to item 1, and the wait below checks that the drawer slides fully
        // shut.
        assertEquals(1, main.getPager().getCurrentItem());
        Device.until(() -> {
            layout.computeScroll();
            return !layout.isDrawerVisible(GravityCompat.START);
        });
    }

    @Test
    public void drawerAlarmAndNotificationSwitchesScheduleAndCancel() {
        MainActivity main = Device.startHome();
        View drawer = openDrawer(main);
        drawer.findViewById(R.id.tg_alarm).performClick();
        // Turning the alarm switch on schedules the three daily alarms and stores KEY_NOTIFICATION
        // as true.
        assertEquals(DAILY, alarms().toString());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", main));

        drawer.findViewById(R.id.tg_notifi_second).performClick();
        // The notification alarm has request code 0; removing the hour leaves its class and its
        // 30-minute interval.
        assertEquals(".service.NotificationService 30", alarms().get(0).replaceAll(" \\d+ ", " "));
        assertEquals(NotificationService.class.getName(), lastService());

        // Turning both switches off again removes every scheduled alarm.
        drawer.findViewById(R.id.tg_alarm).performClick();
        drawer.findViewById(R.id.tg_notifi_second).performClick();
        assertTrue(alarms().isEmpty());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_SECOND", main));
    }

    @Test
    public void autoBackgroundButtonSwapsPictureAndPlainBackgroundAndLeavesTheLockScreenOff() {
        MainActivity main = Device.startHome();
        Device.until(() -> Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        View drawer = openDrawer(main);
        // The overlay grant is given before this point so that the lock screen could be turned on,
        // and the test still expects it to stay off.
        ShadowSettings.setCanDrawOverlays(true);
        drawer.findViewById(R.id.tg_alarm).performClick();
        // Called only to empty the services queue, so the check after the button sees what the
        // button itself started.
        lastService();
        ImageView home = main.findViewById(R.id.ivHome);
        assertTrue(home.getDrawable() != null);

        // The button refreshes the drawer: its switches show what is stored, daily alarms on
        // and the lock screen still off.
        main.findViewById(R.id.auto_change_bg).performClick();
        // A null drawable on ivHome means the plain background is shown.
        assertNull(home.getDrawable());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        assertFalse(((ToggleButton) drawer.findViewById(R.id.tg_lock_screen)).isChecked());
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tg_alarm)).isChecked());
        assertNull(lastService());

        main.findViewById(R.id.auto_change_bg).performClick();
        assertTrue(home.getDrawable() != null);
    }

    @Test
    public void lockScreenSwitchNeedsTheOverlayGrantAndAsksBeforeTurningOff() {
        MainActivity main = Device.startHome();
        ToggleButton lock = openDrawer(main).findViewById(R.id.tg_lock_screen);
        // Without the overlay grant, the switch stays off and the overlay permission settings open
        // instead.
        lock.performClick();
        assertFalse(lock.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastStarted(main).getAction());

        ShadowSettings.setCanDrawOverlays(true);
        lock.performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        assertEquals(ServiceLockScreen.class.getName(), lastService());

        // Tapping the switch while it is on asks first, and the negative button leaves it on.
        tap(lock);
        Device.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(lock.isChecked());
        tap(lock);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.txt_turn_off), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(lock.isChecked());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        // Turning it off stops ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsDoneFromTheWidgetOpensItsPlaceInTheChosenUnits() {
        Address london = Device.savePlace("London, England, United Kingdom", 51.5074, -0.1278);
        // The same extra key that the widget's click fill-in uses, holding the saved place's
        // address.
        Intent fromWidget = new Intent(Device.app(), SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", london.getFormatted_address());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();
        settings.findViewById(R.id.tgTemperature_setting).performClick();
        settings.findViewById(R.id.tgDistance_setting).performClick();
        // switched on at 21:00, past every alarm hour: each alarm first rings within the next day
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The zone offset makes the local time 21:00 now. If it is 10:00 UTC, the offset is
        // 75,600,000 − 36,000,000 = +11 h; at 23:00 UTC it is 75,600,000 − 82,800,000 = −2 h.
        TimeZone.setDefault(new SimpleTimeZone((int) ((21 * 3600000L - now % 86400000L) % 86400000L), "evening"));
        // The default zone is restored in finally, so later tests do not run in the changed zone.
        try {
            settings.findViewById(R.id.tgNotifi_settings).performClick();
            assertEquals(DAILY, alarms().toString());
            for (ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                // At 21:00 all three alarm hours have passed, so each alarm first rings the next
                // day, within 24 hours.
                assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() < now + AlarmManager.INTERVAL_DAY);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        settings.findViewById(R.id.tvDone).performClick();

        com.brivatro.weather.models.Settings saved = (com.brivatro.weather.models.Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", com.brivatro.weather.models.Settings.class, settings);
        // The saved Settings object holds °F and notifications on, and the 12-hour time format
        // left off.
        assertTrue(saved.isTemperature && saved.isNotifi && !saved.isTimeFormat);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", settings));
        assertTrue(settings.isFinishing());
        // MainActivity is built from the intent that Done started, so it receives the widget's
        // place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Device.until(() -> Device.title(main).startsWith("London") && Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        assertEquals("°F", Device.text(Device.page(main), R.id.current_temp_unit_symbol));
        // The distance switch makes the wind speed show in mph.
        assertTrue(Device.text(Device.page(main), R.id.tvWindSpeed).endsWith(" mph"));
        View drawer = main.findViewById(R.id.navigation_drawer);
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tgTemperature)).isChecked());
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tgDistance)).isChecked());
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tg_alarm)).isChecked());
    }

    @Test
    public void withNoSettingsSavedTheHomeScreenOpensWithItsSwitchesOffAndAUnitSwitchIsSaved() {
        // Built directly, without the settings screen, so no KEY_SETTINGS object has been saved
        // beforehand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = main.findViewById(R.id.navigation_drawer);
        for (int id : new int[]{R.id.tgTemperature, R.id.tgDistance, R.id.tg_alarm, R.id.tg_notifi_second, R.id.tg_lock_screen}) {
            assertFalse(((ToggleButton) drawer.findViewById(id)).isChecked());
        }
        drawer.findViewById(R.id.tgTemperature).performClick();
        // A single unit switch is enough to save a Settings object with isTemperature set.
        assertTrue(((com.brivatro.weather.models.Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", com.brivatro.weather.models.Settings.class, main)).isTemperature);
    }

    @Test
    public void offlineTheSettingsNotificationSwitchesDoNotTakeTaps() {
        Device.offline();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.tgNotifi_settings, R.id.tg_notifi_second_settings}) {
            // Idling the looper after the tap lets any posted handling run before the switch is
            // checked.
            tap(settings.findViewById(id));
            ShadowLooper.idleMainLooper();
            assertFalse(((ToggleButton) settings.findViewById(id)).isChecked());
        }
        // Offline, neither notification switch schedules an alarm.
        assertTrue(alarms().isEmpty());
    }
}
