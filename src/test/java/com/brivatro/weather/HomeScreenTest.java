/*
 * Robolectric tests of the home screen's start-up and paging. They cover how pages for the
 * detected place, a saved place and an ad entry are laid out and wrapped, and how back, restarts,
 * reloads, late results and location or network failures are handled. The tests drive the activity
 * through its public callbacks and the pager's adapter, waiting with Device.until for the app's
 * work to settle.
 */
package com.brivatro.weather;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;

import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.adapters.LocationPagerAdapter;
import com.brivatro.weather.forecast.channel.fragments.HomeWeatherFragment;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.network.RequestType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void device() {
        // Before each test the location is granted and fixed at one point while a different place
        // is saved, so a normal start gives two place pages.
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        Device.savePlace("London, England, United Kingdom", 51.5074, -0.1278);
    }

    /** Scrolls to the page as a swipe ends and lets the scroll settle where the pager ends up. */
    private static void swipeTo(ViewPager pager, int page, int settlesOn) {
        // Uses a smooth scroll, as a finished swipe would.
        pager.setCurrentItem(page, true);
        Device.until(() -> {
            // computeScroll advances the scroll on each check. The wait ends only when the pager
            // is on settlesOn and its scroll offset matches that page exactly; for example,
            // settlesOn 1 needs scrollX equal to one page width.
            pager.computeScroll();
            return pager.getCurrentItem() == settlesOn && pager.getScrollX() == settlesOn * pager.getWidth();
        });
    }

    @Test
    public void homeShowsTheDetectedPlaceThenTheSavedOneAndLoops() {
        MainActivity main = Device.startHome();
        ViewPager pager = main.getPager();
        // The detected place comes first. Its page is filled once the summary has text, and the
        // temperature is a whole number, possibly negative.
        Device.until(() -> Device.title(main).startsWith("Paris"));
        Device.until(() -> Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        assertTrue(Device.text(Device.page(main), R.id.tvTemperature).matches("-?\\d+"));
        // Paris, London and the ad entry kept last, with a copy at each end for the loop
        assertEquals(5, pager.getAdapter().getCount());
        // Index 1 is the first real page, since index 0 is the wrap copy of the last.
        assertEquals(1, pager.getCurrentItem());

        // Jumps without scrolling to the saved place, then to the ad entry, whose title is the
        // advertisement string.
        pager.setCurrentItem(2, false);
        Device.until(() -> Device.title(main).startsWith("London"));
        pager.setCurrentItem(3, false);
        Device.until(() -> Device.title(main).equals(main.getString(R.string.txt_advertisement)));

        // Index 4 copies the first place and index 0 copies the ad entry, so swiping onto them
        // lands on 1 and 3.
        swipeTo(pager, 4, 1);
        swipeTo(pager, 0, 3);
    }

    @Test
    public void backAsksBeforeLeavingUnlessNeverShowAgainIsTicked() {
        MainActivity main = Device.startHome();
        // The first back shows the exit dialog and leaves the activity open.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // Never show again is ticked before the negative button is pressed, and the next back
        // finishes the activity straight away.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSecondStartSkipsTheSettingsScreen() {
        // The first full start completes setup. A new settings screen then finishes itself and
        // starts MainActivity.
        Device.startHome();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPageRemovedWhileItsStoredWeatherIsReadGetsNoResult() {
        MainActivity main = Device.startHome();
        Device.until(() -> Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        ViewPager pager = main.getPager();
        HomeWeatherFragment page = (HomeWeatherFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The paused executor holds AsyncTask work, so the stored-weather read started by
        // updateAddress stays queued until runAll.
        PausedExecutorService reads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(reads);
        Address paris = Device.place("Paris", 48.8566, 2.3522);
        page.updateAddress(paris, true);
        // commitNow removes the fragment at once, before the queued read runs.
        main.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // The read completes after the page is gone, and idling the main looper delivers its
        // result. The test passes if nothing throws.
        reads.runAll();
        ShadowLooper.idleMainLooper();
        // a page not yet on screen has no header to set, and asking it does not throw
        HomeWeatherFragment.newInstance(paris, true, 1).updateHeaderBackground();
    }

    @Test
    public void aSinglePageIsReloadedAndShowsItsAds() {
        // current location off and no place saved: the ad entry is the only page, with no wrap pages
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Done starts MainActivity's intent. Current location is turned off and the saved place at
        // index 0 is removed before that activity is built from the intent.
        settings.findViewById(R.id.tvDone).performClick();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, settings);
        Preference.removeDataBase(settings, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Device.until(() -> main.getPager().getAdapter() != null && Device.page(main) != null && Device.quiet());
        LocationPagerAdapter pages = (LocationPagerAdapter) main.getPager().getAdapter();
        // There is one entry and no wrap copies.
        assertEquals(1, pages.getCount());
        // Preparing the lone page makes its ad view visible.
        pages.prepareFragment(0);
        assertEquals(View.VISIBLE, Device.page(main).findViewById(R.id.ll_adsview).getVisibility());
        // the list reloaded, as when the network returns, gives a fresh page; a late resume refreshes it
        main.updateAddresses(new ArrayList<>());
        Device.until(() -> Device.page(main) != null);
        ((LocationPagerAdapter) main.getPager().getAdapter()).refreshFragment(0);
        assertEquals(View.VISIBLE, Device.page(main).findViewById(R.id.ll_adsview).getVisibility());
    }

    @Test
    public void anIpReplyWithoutAPlaceClosesTheDetectingDialog() {
        MainActivity main = Device.startHome();
        // Waits for start-up work to end, so the dialog checked next is the one this call opens.
        Device.until(Device::quiet);
        // location refused: the place is looked up by IP, behind a dialog the user cannot close
        main.onRequestPermissionsResult(1004, new String[0], new int[0]);
        Dialog detecting = ShadowDialog.getLatestDialog();
        assertTrue(detecting.isShowing());
        // A reply that carries an error and no place must still close the dialog.
        main.onRequestSuccess(RequestType.CURRENT_LOCATION_IP, "", "{\"error\":\"not found\"}");
        assertFalse(detecting.isShowing());
    }

    @Test
    public void offlineAtStartTheNetworkDialogShows() {
        // With the network off from the start, setup completes and MainActivity is built without
        // the settings intent. The dialog shown carries the network-settings message.
        Device.offline();
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tvDone).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_network_setttings), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
