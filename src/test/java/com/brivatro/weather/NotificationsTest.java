/*
 * Checks the weather notifications: the drawer and settings switches that schedule a half-hourly
 * NotificationService alarm, the three daily AlarmService alarms, and which place each one posts
 * for. The expected text is fetched from the base_url forecast endpoint and formatted here by
 * weatherNow. assertShows compares that text with the posted notification and checks its tap
 * target and channel. alarmsFor tells the two services' alarms apart by the component each alarm's
 * PendingIntent targets.
 */
package com.brivatro.weather;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.brivatro.weather.activities.MyLocationActivity;
import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Location;
import com.brivatro.weather.network.BaseApplication;
import com.brivatro.weather.service.AlarmService;
import com.brivatro.weather.service.NotificationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Both are set again in device() before each test; the shadow is what reads posted
     * notifications by id.
     */
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void device() {
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    /** "text|icon" as the stand-in answers for the place now: temperature in the unit, summary, the condition's icon. */
    private static String weatherNow(Address place, boolean fahrenheit) throws Exception {
        // Builds "text|icon": 68°F gives "68°F (summary)" or, in Celsius, (68 − 32) × 5 / 9 = 20
        // gives "20°C (summary)"; an icon "clear-day" is looked up as drawable ic_clear_day, and
        // getIdentifier gives 0 when no such drawable exists.
        Location at = place.getGeometry().getLocation();
        try (InputStream in = new URL(Device.app().getString(R.string.base_url) + "forecast/" + at.getLat() + "," + at.getLng()).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token.
            JSONObject now = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("currently");
            double f = now.getDouble("temperature");
            return (fahrenheit ? Math.round(f) + "°F" : Math.round((f - 32) * 5 / 9) + "°C") + " (" + now.getString("summary") + ")|"
                    + Device.app().getResources().getIdentifier("ic_" + now.getString("icon").replace('-', '_'), "drawable", Device.app().getPackageName());
        }
    }

    /** The notification shows the place and its weather, as the stand-in answered before (or, past an hour's turn, after). */
    private void assertShows(int id, Address place, boolean fahrenheit, String before) throws Exception {
        // Waits for this id to carry the place's name, since an earlier notification for another
        // place may still be posted under the same id.
        Device.until(() -> notifications.getNotification(id) != null
                && place.getFormatted_address().equals(notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE)));
        Notification shown = notifications.getNotification(id);
        String weather = shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + shown.getSmallIcon().getResId();
        // A text equal to the one read before the action is accepted as is; only a changed text is
        // checked against a new fetch, which allows for a reply that changed in between.
        if (!weather.equals(before)) {
            assertEquals(weatherNow(place, fahrenheit), weather);
        }
        // Tapping must open MainActivity; getSavedIntent gives the intent the PendingIntent was
        // built from.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A missing channel would make the system drop the notification on Android 8 and later.
        assertNotNull("Android 8+ drops a notification without its channel", manager.getNotificationChannel(shown.getChannelId()));
    }

    private static List<ScheduledAlarm> alarmsFor(Class<?> service) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Keeps only alarms whose PendingIntent targets the given service class, so the
            // half-hourly and daily alarms don't mix.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Test
    public void drawerSwitchPostsTheCurrentPlacesWeatherEvery30MinutesAndOffRemovesIt() throws Exception {
        MainActivity main = Device.startHome();
        Device.until(() -> Device.title(main).startsWith("Paris"));
        // No half-hourly alarm exists before the switch is turned on.
        assertTrue(alarmsFor(NotificationService.class).isEmpty());
        Address paris = ApplicationModules.getCurrentAddress(main);
        // Read before the switch so assertShows can accept the same text without fetching again.
        String before = weatherNow(paris, false);

        main.findViewById(R.id.tg_notifi_second).performClick();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarmsFor(NotificationService.class).get(0).interval);
        assertShows(1122, paris, false, before);
        // The notification is ongoing, so it cannot be swiped away.
        assertTrue((notifications.getNotification(1122).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // A second click turns it off: the alarm is cancelled and the notification removed.
        main.findViewById(R.id.tg_notifi_second).performClick();
        assertTrue(alarmsFor(NotificationService.class).isEmpty());
        assertNull(notifications.getNotification(1122));
    }

    @Test
    public void onFromTheSettingsScreenTheStartPostsTheFirstSavedPlaceAndSavedPlacesChangesRepostIt() throws Exception {
        Address london = Device.savePlace("London, England, United Kingdom", 51.5074, -0.1278);
        Address tokyo = Device.savePlace("Tokyo, Japan", 35.6762, 139.6503);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Switches the unit to Fahrenheit, which is why the checks below pass true for fahrenheit.
        settings.findViewById(R.id.tgTemperature_setting).performClick();
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        // Done has already queued MainActivity; the current-location preference is turned off
        // before home starts, so the first saved place, London, is posted instead of the Paris
        // fix.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, settings);
        String before = weatherNow(london, true);
        // Home is built from the intent SettingActivity started, and its start is what schedules
        // and posts.
        Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarmsFor(NotificationService.class).get(0).interval);
        assertShows(1122, london, true, before);

        // deleting London on the saved-locations screen brings Tokyo up
        MyLocationActivity locations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        // The list has no window, so it is measured and laid out by hand to bind its rows; without
        // this findViewHolderForAdapterPosition has no holder to return.
        RecyclerView list = locations.findViewById(R.id.rv_my_location);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        before = weatherNow(tokyo, true);
        // Row 0 is London; confirming its delete makes Tokyo the first saved place and reposts.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertShows(1122, tokyo, true, before);

        // with no place at all, nothing is posted
        manager.cancelAll();
        Preference.removeAddressInDB(Device.app(), tokyo.getFormatted_address());
        // startCommand(0, 1) passes flags 0 and start id 1; with no saved place and current
        // location off, the service stops itself without posting.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications.size());
    }

    @Test
    public void dailyAlarmsAt6_12_18PostTheWeatherOfTheCurrentPlace() throws Exception {
        MainActivity main = Device.startHome();
        Device.until(() -> Device.title(main).startsWith("Paris"));
        main.findViewById(R.id.tg_alarm).performClick();
        List<ScheduledAlarm> alarms = alarmsFor(AlarmService.class);
        // The daily switch schedules exactly three AlarmService alarms.
        assertEquals(3, alarms.size());
        Calendar at = Calendar.getInstance();
        List<Integer> hours = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            at.setTimeInMillis(alarm.triggerAtTime);
            // Each trigger time becomes minutes of the day in the default time zone, e.g. 18:00
            // gives 18 × 60 = 1080; 360, 720 and 1080 must all be present.
            hours.add(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        }
        assertTrue(hours.containsAll(Arrays.asList(6 * 60, 12 * 60, 18 * 60)));

        Address paris = ApplicationModules.getCurrentAddress(main);
        String before = weatherNow(paris, false);
        // Firing one alarm by hand sends its PendingIntent; the daily notification is posted under
        // 1100 rather than 1122.
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms.get(0));
        assertShows(1100, paris, false, before);
    }

    @Test
    public void dailyAlarmOfflineLeavesItsNotificationAndWithNoPlaceRemovesIt() throws Exception {
        Address london = Device.savePlace("London, England, United Kingdom", 51.5074, -0.1278);
        String before = weatherNow(london, false);
        // Started directly with no home screen, the service posts for the only saved place.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        assertShows(1100, london, false, before);

        Device.offline();
        Preference.removeAddressInDB(Device.app(), london.getFormatted_address());
        Device.savePlace("Tokyo, Japan", 35.6762, 139.6503);
        List<Object> requests = new CopyOnWriteArrayList<>();
        // The listener records every request the queue handles, so an empty list shows the offline
        // run sent none.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> requests.add(request));
        runAlarm();
        assertTrue(requests.isEmpty());
        // Offline, the London notification stays even though Tokyo is now the only saved place.
        assertEquals(london.getFormatted_address(), notifications.getNotification(1100).extras.getString(Notification.EXTRA_TITLE));

        Preference.removeAddressInDB(Device.app(), "Tokyo, Japan");
        // With no saved place left, the run removes the notification.
        runAlarm();
        assertNull(notifications.getNotification(1100));
    }

    /** Starts AlarmService as an alarm would and waits until its worker is done with the start. */
    private static void runAlarm() {
        AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        Device.until(() -> shadowOf(service).isStoppedBySelf());
    }
}
