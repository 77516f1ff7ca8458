/*
 * Tests how the current place is found and shown, driving MainActivity through Device and
 * TestServer. With the permission granted, the fix is named by the reverse lookup, stored as the
 * current address and shown on page 1 with its forecast, and the location button repeats this for
 * a new fix. A denied permission, Cancel on the GPS prompt and a returning network each end in the
 * IP lookup, which these tests expect to answer San Francisco. Each test runs device() first and
 * waits with Device.until for the title and a closed detecting dialog before it asserts.
 */
package com.brivatro.weather;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.utils.PlaceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current place: the device's fix named by the reverse lookup and shown first, and the IP
 * lookup when the permission is denied, GPS is off or the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    /**
     * This is the broadcast the app sends to update its widgets; the first test compares how often
     * it was sent before and after the button.
     */
    private static final String WIDGET_UPDATE = "tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE";
    /**
     * The tests set this flag to false and later expect true, which shows that the IP fallback
     * stored it again.
     */
    private static final String REFRESH_FLAG = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";

    @Before
    public void device() {
        // Runs before every test, so each one starts with TestServer up and the location mode
        // already set.
        TestServer.start();
        // GPS and network on: the high-accuracy mode, so no low-accuracy prompt comes up
        Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** The last "Detecting your location…" dialog, or null. */
    private static ProgressDialog detecting() {
        // All shown dialogs are scanned so that the most recent match wins; the result is null
        // when none was shown, which the offline test relies on.
        ProgressDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && Device.app().getString(R.string.alert_detecting_data)
                    .equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                last = (ProgressDialog) dialog;
            }
        }
        return last;
    }

    private static boolean detectingClosed() {
        ProgressDialog dialog = detecting();
        // A dialog that was never shown counts as closed, so waits on this also end in paths that
        // skip detection.
        return dialog == null || !dialog.isShowing();
    }

    /** The last dialog shown that asks to turn location services on. */
    private static AlertDialog gpsDialog() {
        // The dialog is matched by the text of its android.R.id.message view against
        // msg_gps_settings, and the last match wins.
        AlertDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && Device.app().getString(R.string.msg_gps_settings).equals(
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString())) {
                last = (AlertDialog) dialog;
            }
        }
        return last;
    }

    /** Home once the place found at start is on the first page (onCreate and the splash's end each detect it). */
    private static MainActivity startHomeAt(String place) {
        MainActivity main = Device.startHome();
        // Waiting for exactly two PLACE_FOUND broadcasts makes sure both detections at start have
        // finished before the test acts.
        Device.until(() -> Device.sent(Device.PLACE_FOUND) == 2 && Device.title(main).equals(place) && detectingClosed());
        return main;
    }

    private static void assertCurrentPlace(String name, double lat, double lng) {
        // Coordinates are compared with a 1e-9 tolerance, so the stored doubles must match the fix
        // almost exactly.
        Address current = ApplicationModules.getCurrentAddress(Device.app());
        assertEquals(name, current.getFormatted_address());
        assertEquals(lat, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(lng, current.getGeometry().getLocation().getLng(), 1e-9);
    }

    /** The shown page ends up with the forecast fetched for these coordinates. */
    private static void assertShowsWeatherOf(MainActivity main, String coordinates) {
        // The forecast arrives asynchronously, so this waits instead of checking once.
        Device.until(() -> Device.showsWeatherOf(main, coordinates));
    }

    @Test
    public void theFixIsNamedAndShownFirstAndTheButtonFindsTheNewPlace() {
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        MainActivity main = startHomeAt("Paris, Île-de-France, France");
        // Pager item 1 is the page of the current place.
        assertEquals(1, main.getPager().getCurrentItem());
        assertCurrentPlace("Paris, Île-de-France, France", 48.8566, 2.3522);
        assertShowsWeatherOf(main, "48.8566,2.3522");
        // The count is recorded before the button press so that the check at the end proves at
        // least one more widget update came from it.
        long widgetUpdates = Device.sent(WIDGET_UPDATE);

        // The new fix is set before the click, so the lookup that the button starts reads Tokyo.
        Device.fixAt(35.6762, 139.6503);
        main.findViewById(R.id.ivLocation).performClick();
        // The detecting dialog is already showing as the click returns.
        assertTrue(detecting().isShowing());
        Device.until(() -> Device.title(main).equals("Tokyo, Tokyo, Japan") && detectingClosed());
        assertEquals(1, main.getPager().getCurrentItem());
        assertCurrentPlace("Tokyo, Tokyo, Japan", 35.6762, 139.6503);
        assertShowsWeatherOf(main, "35.6762,139.6503");
        assertTrue(Device.sent(WIDGET_UPDATE) > widgetUpdates);
    }

    @Test
    public void theShortFormNamesStateAndCountryAndAFixWithNoPlaceChangesNothing() {
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        MainActivity main = startHomeAt("Paris, Île-de-France, France");
        // With the full-address preference off, the title uses the short form, here the state and
        // country.
        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", false, main);

        Device.fixAt(43.6532, -79.3832);
        main.findViewById(R.id.ivLocation).performClick();
        Device.until(() -> Device.title(main).equals("Ontario, Canada") && detectingClosed());
        // PlaceStore is keyed by the latitude and longitude strings exactly as passed here.
        assertEquals("Ontario, Canada", PlaceStore.getPlace(main, "43.6532", "-79.3832").short_address_name);

        // the open sea: the lookup has no result, the answer still comes and nothing is replaced
        Device.fixAt(0, -140);
        // The title will not change here, so the broadcast count is what shows that the answer
        // came.
        long found = Device.sent(Device.PLACE_FOUND);
        main.findViewById(R.id.ivLocation).performClick();
        Device.until(() -> Device.sent(Device.PLACE_FOUND) > found && detectingClosed());
        assertEquals("Ontario, Canada", Device.title(main));
        assertCurrentPlace("Ontario, Canada", 43.6532, -79.3832);
        // No entry is stored for the point that had no place.
        assertNull(PlaceStore.getPlace(main, "0", "-140"));
    }

    /** The device's own geocoder, which gives an address with these lines for any point. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * These lines are static and set by each test before the lookup; getFromLocation ignores
         * the point and max and always returns one address made of these lines.
         */
        static String[] lines;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address address = new android.location.Address(Locale.getDefault());
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i]);
            }
            List<android.location.Address> found = new ArrayList<>();
            found.add(address);
            return found;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void theDevicesGeocoderNamesTheFixByAllItsLinesOrTheLastTwo() {
        // With the full-address preference on, all three lines are joined with ", ".
        DeviceGeocoder.lines = new String[]{"8 Rue de Rivoli", "75004 Paris", "France"};
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        MainActivity main = startHomeAt("8 Rue de Rivoli, 75004 Paris, France");

        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", false, main);
        // In the short form the last two lines are used, giving "75001 Paris, France".
        DeviceGeocoder.lines = new String[]{"75001 Paris", "France"};
        Device.fixAt(48.8606, 2.3376);
        main.findViewById(R.id.ivLocation).performClick();
        Device.until(() -> Device.title(main).equals("75001 Paris, France") && detectingClosed());
        assertEquals("75001 Paris, France", PlaceStore.getPlace(main, "48.8606", "2.3376").short_address_name);
    }

    @Test
    public void aDeniedPermissionFallsBackToTheIpLookup() {
        // No grantLocation is called here, so the start asks for the permission.
        MainActivity main = Device.startHome();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1004, request.requestCode);
        // the start looks the place up by IP already, while the question is open
        Device.until(() -> ApplicationModules.getCurrentAddress(main) != null && detectingClosed());
        // The flag is cleared here so that the assertion after the denial shows it was the denial
        // path that set it.
        PreferenceHelper.saveBooleanSPR(REFRESH_FLAG, false, main);

        // Two denials are passed, one for each of the two requested permissions.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(detecting().isShowing());
        Device.until(CurrentLocationTest::detectingClosed);
        assertTrue(PreferenceHelper.getBooleanSPR(REFRESH_FLAG, main));
        assertCurrentPlace("San Francisco,United States", 37.7749, -122.4194);
        assertEquals("San Francisco,United States", Device.title(main));
    }

    @Test
    public void withGpsOffTheSettingsAreOfferedAndCancelFallsBackToTheIpLookup() {
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        LocationManager manager = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        // fixAt turns both providers on, so GPS is switched off again afterwards.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Device.startHome();
        // the first start asks once; its Cancel looks the place up all the same
        Device.click(gpsDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // Even after Cancel, both start detections still broadcast PLACE_FOUND.
        Device.until(() -> Device.sent(Device.PLACE_FOUND) == 2 && detectingClosed());

        PreferenceHelper.saveBooleanSPR(REFRESH_FLAG, false, main);
        main.findViewById(R.id.ivLocation).performClick();
        assertTrue(gpsDialog().isShowing());
        // Cancel opens a fresh detecting dialog, so the last one found differs from the one before
        // the click.
        ProgressDialog before = detecting();
        Device.click(gpsDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNotSame(before, detecting());
        Device.until(() -> Device.title(main).equals("San Francisco,United States") && detectingClosed());
        assertCurrentPlace("San Francisco,United States", 37.7749, -122.4194);
        assertTrue(PreferenceHelper.getBooleanSPR(REFRESH_FLAG, main));

        // Settings, GPS turned on there, back: the device's place again
        main.findViewById(R.id.ivLocation).performClick();
        // Positive opens the location source settings for a result.
        Device.click(gpsDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Setting a new fix here turns GPS back on, as if the user had enabled it in settings.
        Device.fixAt(35.6762, 139.6503);
        // RESULT_CANCELED is what coming back from settings gives, and the app detects the place
        // again all the same.
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        Device.until(() -> Device.title(main).equals("Tokyo, Tokyo, Japan") && detectingClosed());
    }

    @Test
    public void offlineNothingIsLookedUpAndTheListReloadsWhenTheNetworkReturns() {
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        // The current network is kept so it can be restored further down.
        NetworkInfo network = Device.offline();
        MainActivity main = Device.startHome();
        // The start shows a dialog when offline, and its negative button dismisses it before the
        // button is tried.
        Device.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        main.findViewById(R.id.ivLocation).performClick();
        Dialog networkDialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_network_setttings),
                ((TextView) networkDialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(networkDialog.isShowing());
        // Offline, the button shows only the network dialog: no detecting dialog, no started
        // service and no current address.
        assertNull(detecting());
        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertNull(ApplicationModules.getCurrentAddress(main));

        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // Sends the connectivity broadcast that the app reacts to, now that a network is active
        // again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.until(() -> Device.title(main).equals("San Francisco,United States") && detectingClosed());
        // The network dialog is closed by the app once the place has been found.
        assertFalse(networkDialog.isShowing());
        assertNotNull(ApplicationModules.getCurrentAddress(main).getGeometry());
    }
}
