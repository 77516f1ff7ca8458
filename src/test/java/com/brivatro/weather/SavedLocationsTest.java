/*
 * Tests the saved-places list opened from the home title: adding places through search, deleting
 * one or a selection, the current-location switch, and the home pages that follow. Activities
 * opened for a result are chained by hand: opened() builds the child from the parent's next
 * request and records the intent in the test's requests list, and returned() hands the finished
 * child's result back to its parent. rows() and stored() compare what the list shows with what
 * Preference holds, in order. showsPages checks the pager's count and each place's page in turn.
 */
package com.brivatro.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brivatro.weather.activities.MyLocationActivity;
import com.brivatro.weather.activities.SearchLocationActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedLocationsTest {
    /**
     * Full names as search and storage give them; rows are matched on these exact texts.
     */
    private static final String SAN_DIEGO = "San Diego, California, United States";
    private static final String TOKYO = "Tokyo, Tokyo, Japan";
    private static final String LONDON = "London, England, United Kingdom";
    private static final String SYDNEY = "Sydney, New South Wales, Australia";
    private static final String CAIRO = "Cairo, Cairo Governorate, Egypt";

    @Before
    public void device() {
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
    }

    private static void save(String... names) {
        for (String name : names) {
            // Every place gets the same coordinates; only the names matter here.
            Device.savePlace(name, 10, 20);
        }
    }

    /** Starts the activity the parent opened for a result. */
    private static <T extends Activity> T opened(Activity parent, Class<T> type, List<Intent> requests) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        // Fails here if the tap opened another screen; the intent is kept so a later returned()
        // can hand the result back under it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        requests.add(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result to the parent, as the system does. */
    private static void returned(Activity parent, Intent request, Activity child) {
        // The child must have finished itself; receiveResult then delivers its code and data to
        // the parent's onActivityResult.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static MyLocationActivity openSaved(MainActivity main, List<Intent> requests) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the title takes no double tap
        main.findViewById(R.id.llTitleToolbar).performClick();
        return opened(main, MyLocationActivity.class, requests);
    }

    /** The rows' texts, once the list shows as many rows as storage holds. */
    private static List<String> rows(MyLocationActivity saved) {
        ArrayList<Address> stored = Preference.getAndress(saved);
        ViewGroup list = saved.findViewById(R.id.rv_my_location);
        // Storage is read once and the wait is on row count only; a null list from storage counts
        // as zero rows.
        Device.until(() -> list.getChildCount() == (stored == null ? 0 : stored.size()));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(Device.text(list.getChildAt(i), R.id.tvInfoLocation));
        }
        return texts;
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (Address address : Preference.getAndress(Device.app())) {
            names.add(address.getFormatted_address());
        }
        return names;
    }

    /**
     * Matches a row by any text inside it and fails listing all the list's texts when none
     * matches.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + Device.texts(list));
    }

    private static void confirm() {
        // Confirms the latest alert dialog, which in these tests is a delete confirmation.
        Device.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Types the text in the search screen and taps the place found under that name. */
    private static void add(MyLocationActivity saved, String typed, String place, List<Intent> requests) {
        // Each add opens a fresh search screen; results arrive asynchronously, hence the wait, and
        // tapping one finishes search with that place.
        saved.findViewById(R.id.ll_add_location).performClick();
        SearchLocationActivity search = opened(saved, SearchLocationActivity.class, requests);
        ((EditText) search.findViewById(R.id.et_search_location)).setText(typed);
        ListView found = search.findViewById(R.id.lv_search_location);
        Device.until(() -> Device.texts(found).contains(place));
        row(found, place).performClick();
        returned(saved, requests.get(requests.size() - 1), search);
    }

    private static void showsPages(MainActivity main, String... places) {
        ViewPager pager = main.getPager();
        // The count is places plus three, e.g. Paris and three saved places give 7 pages.
        Device.until(() -> pager.getAdapter().getCount() == places.length + 3);
        for (int i = 0; i < places.length; i++) {
            // Place pages start at position 1.
            pager.setCurrentItem(i + 1, false);
            String place = places[i];
            Device.until(() -> Device.title(main).startsWith(place));
        }
    }

    @Test
    public void searchedPlacesAreSavedOnceAndBecomePagesAfterTheCurrentPlace() {
        MainActivity main = Device.startHome();
        List<Intent> requests = new ArrayList<>();
        MyLocationActivity saved = openSaved(main, requests);
        // Search ignores case and matches inside the name ("diego" finds San Diego); adding San
        // Diego again keeps one entry, in first-added order.
        add(saved, "san", SAN_DIEGO, requests);
        add(saved, "TOK", TOKYO, requests);
        add(saved, "londo", LONDON, requests);
        add(saved, "diego", SAN_DIEGO, requests);
        assertEquals(Arrays.asList(SAN_DIEGO, TOKYO, LONDON), stored());
        assertEquals(stored(), rows(saved));

        // Back finishes the list with a result for the first request, the one home made.
        saved.onBackPressed();
        returned(main, requests.get(0), saved);
        showsPages(main, "Paris", "San Diego", "Tokyo", "London");

        // a tapped place opens home on its page
        saved = openSaved(main, requests);
        // Tokyo was added second, so its page is 3: Paris at 1, San Diego at 2.
        row(saved.findViewById(R.id.rv_my_location), TOKYO).performClick();
        returned(main, requests.get(requests.size() - 1), saved);
        assertEquals(3, main.getPager().getCurrentItem());
        Device.until(() -> Device.title(main).startsWith("Tokyo"));
    }

    @Test
    public void deletingOneRowThenASelectionKeepsListStorageAndPagesInStep() {
        save(LONDON, TOKYO, SYDNEY, CAIRO);
        MainActivity main = Device.startHome();
        List<Intent> requests = new ArrayList<>();
        MyLocationActivity saved = openSaved(main, requests);
        ViewGroup list = saved.findViewById(R.id.rv_my_location);
        rows(saved);

        // Confirming the row's delete removes only Tokyo, keeping the others in order.
        row(list, TOKYO).findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals(Arrays.asList(LONDON, SYDNEY, CAIRO), stored());
        assertEquals(stored(), rows(saved));

        // The edit icon switches to selection: delete icons hide and row taps select instead of
        // opening.
        saved.findViewById(R.id.iv_edit_location).performClick();
        Device.until(() -> list.getChildCount() == 3 && list.getChildAt(0).findViewById(R.id.ivDelete).getVisibility() == View.GONE);
        row(list, LONDON).performClick();
        row(list, CAIRO).performClick();
        // Pressing edit again with rows selected asks before deleting them all.
        saved.findViewById(R.id.iv_edit_location).performClick();
        confirm();
        assertEquals(Arrays.asList(SYDNEY), stored());
        assertEquals(stored(), rows(saved));

        saved.onBackPressed();
        returned(main, requests.get(0), saved);
        showsPages(main, "Paris", "Sydney");
    }

    @Test
    public void theSwitchDropsAndAddsTheCurrentPageAndBackNeedsOnePlace() {
        save(LONDON);
        // With this preference on, the switch must restart NotificationService.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", true, Device.app());
        MainActivity main = Device.startHome();
        List<Intent> requests = new ArrayList<>();
        MyLocationActivity saved = openSaved(main, requests);
        // Runs the starts made so far, so the next started service read below is the one the
        // switch caused.
        Device.runStartedServices();
        saved.findViewById(R.id.tg_current_location).performClick();
        assertEquals(NotificationService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(Device.app()).getBroadcastIntents();
        // The switch also sends an update broadcast, checked as the last one sent.
        assertEquals("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE", broadcasts.get(broadcasts.size() - 1).getAction());
        saved.onBackPressed();
        returned(main, requests.get(0), saved);
        ViewPager pager = main.getPager();
        // Current location off: home has London's page plus the three others, and London is shown.
        Device.until(() -> pager.getAdapter().getCount() == 4 && Device.title(main).startsWith("London"));

        saved = openSaved(main, requests);
        rows(saved);
        // With the only place deleted and current location off, back is refused with a toast and
        // the list stays open.
        saved.findViewById(R.id.ivDelete).performClick();
        confirm();
        saved.onBackPressed();
        assertFalse(saved.isFinishing());
        assertEquals(saved.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        // Turning current location back on allows back; home again has 4 pages, now showing Paris.
        saved.findViewById(R.id.tg_current_location).performClick();
        saved.onBackPressed();
        returned(main, requests.get(1), saved);
        Device.until(() -> pager.getAdapter().getCount() == 4 && Device.title(main).startsWith("Paris"));
    }

    @Test
    public void offlineAnEmptyBoxSearchesNothingAndTextGetsTheNetworkToast() {
        Device.offline();
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText box = search.findViewById(R.id.et_search_location);
        // Spaces alone start no search, so no toast appears; real text offline shows the network
        // toast and leaves the list empty.
        box.setText("   ");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        box.setText("par");
        assertEquals(search.getString(R.string.network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) search.findViewById(R.id.lv_search_location)).getAdapter().getCount());
    }
}
