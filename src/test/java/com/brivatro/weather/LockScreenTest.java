/*
 * Drives the lock screen through Robolectric, covering three areas: the home lock button and the
 * drawer switch turn it on and off, the screen-on and boot broadcasts show it as an added window,
 * and its own controls refresh, unlock or open the app. Results are read from three places: the
 * lock preference, the views the shadow WindowManager holds, and the service starts and stops the
 * shadow application records. Robolectric only records started services, so tests call
 * Device.runStartedServices() after steps that should start one. Tests that need the overlay
 * permission grant it through ShadowSettings first.
 */
package com.brivatro.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.service.ScreenStateReceiver;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.service.LockScreen;
import com.brivatro.weather.service.ServiceLockScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen: turned on and off from home or the drawer, shown when the screen wakes. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Before
    public void device() {
        // Runs before each test: TestServer is started and a location fix at 48.8566, 2.3522 is
        // set; tests that wait for a title starting with "Paris" depend on this fix.
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
    }

    /** The lock screen's window among the windows added, or null. */
    private static View overlay() {
        // Shadow.extract gives the Robolectric shadow of the window service, whose getViews()
        // lists the views added and not yet removed; the lock view is the one holding the
        // viewpager_lock_screen pager, so a null result means the lock window was closed.
        WindowManager windows = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.viewpager_lock_screen) != null) {
                return view;
            }
        }
        return null;
    }

    private static boolean locked() {
        // The same key the screen-on test writes directly with saveBooleanSPR, so true here is
        // what makes a wake show the lock.
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", Device.app());
    }

    private static WeatherEntity cached() {
        // The weather stored under KEY_ADD_DATABASE_WEATHER; the first test compares its updated
        // time across a wake to tell a new reply from the stored one.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, Device.app());
    }

    /** The class names of the services started (or stopped) since the last call. */
    private static List<String> services(boolean started) {
        ShadowApplication app = shadowOf(Device.app());
        List<String> names = new ArrayList<>();
        // getNextStartedService and getNextStoppedService each remove the oldest recorded intent,
        // so the loop drains the queue; calling services(...) and ignoring the result clears
        // earlier records before a step.
        for (Intent i; (i = started ? app.getNextStartedService() : app.getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void turnedOnInTheDrawerItShowsThePlaceWeatherWhenTheScreenWakes() {
        // The overlay grant is set before the switch is touched; the second test covers the case
        // where it is missing.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Device.startHome();
        Device.until(() -> Device.title(main).startsWith("Paris"));
        ToggleButton lockSwitch = main.findViewById(R.id.tg_lock_screen);
        // Turning the lock on from the drawer takes one click with no confirmation: the
        // preference, the home icon and a toast all change at once.
        lockSwitch.performClick();
        assertTrue(locked());
        assertEquals(R.drawable.ic_lock_home, Device.picture(main.getWindow().getDecorView(), R.id.iv_lock_home));
        assertEquals(main.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        // Runs the services the switch started before the wake is broadcast.
        Device.runStartedServices();

        // The stored time before the wake; the wait below needs a strictly later one, which shows
        // the lock screen fetched again rather than only showing what was stored.
        long cachedAt = cached().getUpdatedTime();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcast; the started service is then run, which
        // adds the lock window found by overlay().
        ShadowLooper.idleMainLooper();
        Device.runStartedServices();
        View lock = overlay();
        SwipeRefreshLayout spinner = lock.findViewById(R.id.swipe_refresh_lock_screen);
        // the fresh reply is cached and shown
        Device.until(() -> !spinner.isRefreshing() && cached().getUpdatedTime() > cachedAt);
        WeatherEntity fresh = cached();
        List<String> texts = Device.texts(lock);
        // The stored temperature is converted with toCelsius and rounded, e.g. 68.0 gives 20.0 and
        // must appear as "20°C" among the window's texts; the full text list is the failure
        // message.
        assertTrue(texts.toString(), texts.contains(Math.round(WeatherUtils.toCelsius(fresh.getCurrently().getTemperature())) + "°C"));
        assertTrue(Device.text(lock, R.id.tv_lock_address).startsWith("Paris"));
        assertEquals(WeatherUtils.getBackgroundResource(fresh.getCurrently().getIcon()), Device.picture(lock, R.id.iv_bg_lock_screen));

        // Done closes only the window: the lock stays enabled, and home and drawer still show it
        // on.
        Device.click(lock.findViewById(R.id.tvDoneLock));
        assertNull(overlay());
        assertTrue(locked());
        assertEquals(R.drawable.ic_lock_home, Device.picture(main.getWindow().getDecorView(), R.id.iv_lock_home));
        assertTrue(lockSwitch.isChecked());
    }

    @Test
    public void homeAsksForThePermissionThenHomeAndDrawerAskBeforeTurningOff() {
        // No overlay grant here, so the home lock button opens the system overlay-permission
        // screen for a result instead of turning the lock on.
        MainActivity main = Device.startHome();
        View home = main.getWindow().getDecorView();
        ToggleButton lockSwitch = main.findViewById(R.id.tg_lock_screen);
        main.findViewById(R.id.ll_lock_home).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(1102, request.requestCode);
        assertFalse(locked());

        // back from the permission screen with the grant
        ShadowSettings.setCanDrawOverlays(true);
        // Drains earlier starts so the check after the result sees only the start the result
        // caused.
        services(true);
        // The result comes back as RESULT_CANCELED yet the lock turns on, so the return path
        // decides from the grant itself, not from the result code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(locked());
        assertTrue(lockSwitch.isChecked());
        assertEquals(R.drawable.ic_lock_home, Device.picture(home, R.id.iv_lock_home));
        assertTrue(services(true).contains(ServiceLockScreen.class.getName()));

        // With the lock on, the same home button now asks for confirmation before turning it off.
        main.findViewById(R.id.ll_lock_home).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.txt_off_lock_screen), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the dialog and leaves the lock on.
        Device.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertTrue(locked());

        // the drawer's switch asks the same on a touch
        services(false);
        // Only an ACTION_UP touch is dispatched, and it brings up the confirmation instead of
        // toggling the switch straight off.
        lockSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // This dialog casts to the framework AlertDialog while the home button's cast to the
        // support one, so the two paths build their dialogs from different classes.
        Device.click(((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(locked());
        assertFalse(lockSwitch.isChecked());
        assertEquals(R.drawable.ic_unlock_home, Device.picture(home, R.id.iv_lock_home));
        assertTrue(services(false).contains(ServiceLockScreen.class.getName()));
    }

    @Test
    public void screenOnShowsItOnlyWithNoCallAndBootShowsItToo() {
        // The receiver is called directly below, so the overlay grant, the lock preference and the
        // call state are all set on shadows first.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, Device.app());
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        ScreenStateReceiver receiver = new ScreenStateReceiver();
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);

        // Ringing and then off-hook are each tried; after both calls no service start may be
        // recorded.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        receiver.onReceive(Device.app(), screenOn);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        receiver.onReceive(Device.app(), screenOn);
        assertEquals(new ArrayList<>(), services(true));
        // Only an idle phone lets the wake start LockScreen, the first start recorded since the
        // empty drain above.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        receiver.onReceive(Device.app(), screenOn);
        assertEquals(LockScreen.class.getName(), services(true).get(0));

        // Boot completion goes through the real broadcast path; running the started service then
        // adds the lock window.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Device.runStartedServices();
        assertNotNull(overlay());
    }

    @Test
    public void itsControlsRefreshUnlockAndOpenTheAppAlsoOffline() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Address london = Device.savePlace("London, England, United Kingdom", 51.5074, -0.1278);
        // LockScreen is created with no home screen, and the address shown is the saved London
        // place rather than the Paris fix.
        Robolectric.buildService(LockScreen.class).create();
        View lock = overlay();
        SwipeRefreshLayout spinner = lock.findViewById(R.id.swipe_refresh_lock_screen);
        // Waits for the first fetch to end and for the page holding the unlock control to be
        // inflated.
        Device.until(() -> !spinner.isRefreshing() && lock.findViewById(R.id.iv_unlock) != null);
        assertEquals(london.getFormatted_address(), Device.text(lock, R.id.tv_lock_address));

        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull gesture would call it.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(spinner)).onRefresh();
        assertTrue(spinner.isRefreshing());
        Device.until(() -> !spinner.isRefreshing());

        // Unlocking removes the window and sends a broadcast, checked as the last one sent.
        lock.findViewById(R.id.iv_unlock).performClick();
        assertNull(overlay());
        List<Intent> broadcasts = shadowOf(Device.app()).getBroadcastIntents();
        assertEquals("com.brivatro.weather.unlock", broadcasts.get(broadcasts.size() - 1).getAction());

        // offline: the cached weather, a toast and no endless spinner
        Device.offline();
        // A second instance is created offline; it must not leave the spinner running, must show
        // the network toast, and still names the stored place.
        Robolectric.buildService(LockScreen.class).create();
        View again = overlay();
        assertFalse(((SwipeRefreshLayout) again.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        assertEquals(Device.app().getString(R.string.network), ShadowToast.getTextOfLatestToast());
        Device.until(() -> again.findViewById(R.id.iv_camera_lock) != null);
        assertEquals(london.getFormatted_address(), Device.text(again, R.id.tv_lock_address));
        // The camera control closes the window and starts SettingActivity; a start from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        again.findViewById(R.id.iv_camera_lock).performClick();
        assertNull(overlay());
        Intent open = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the pages' way into the app stops the service as well, so that the next start shows it again
        LockScreen service = Robolectric.buildService(LockScreen.class).create().get();
        service.openMainAppAndClose();
        assertNull(overlay());
        // isStoppedBySelf reports that the service called stopSelf, not only that its window went
        // away.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
