/*
 * Drives the home-screen widget end to end under Robolectric. Each test saves places through
 * Device, lets the shadow manager create a widget for WidgetsProvider, clicks its buttons, and
 * polls the page built by WidgetViewFactory until the expected place and temperature appear. The
 * Host shadow applies partial updates to the live view, so later clicks and visibility checks see
 * the redrawn state. The second half calls the refresh services' onHandleWork directly, after
 * checking that their jobs were scheduled, and then watches the weather cache and the provider's
 * update broadcasts. Every test relies on device() resetting the shared WeatherState and starting
 * the local server before any weather is requested.
 */
package com.brivatro.weather;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.forecast.channel.service.WidgetService;
import com.brivatro.weather.forecast.channel.service.WidgetTransService;
import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.BaseApplication;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.service.LocationService;
import com.brivatro.weather.weather.WeatherState;
import com.brivatro.weather.widgets.WidgetViewFactory;
import com.brivatro.weather.widgets.WidgetsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: the system adds it (ShadowAppWidgetManager plays the host), its buttons
 * send the provider's broadcasts, and its page is read from WidgetViewFactory, which Robolectric's
 * host does not run. The refresh services WidgetService and WidgetTransService are entered by their
 * enqueueRefresh, which no screen calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

    /** The host's part of a partial update, which Robolectric's leaves out: the views are applied to the widget as it is. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        /**
         * Reapplies the given actions onto the view the shadow already holds for each id, so only
         * what the update sets changes. Without this, button visibility and the refresh icon would
         * stay as the first full update left them, and the assertions on them would read stale
         * views.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                views.reapply(Device.app(), getViewFor(id));
            }
        }
    }

    /**
     * page().get(0) is compared to these with equals, so each must match, character for character,
     * the formatted address the widget shows.
     */
    private static final String PARIS = "Paris, France";
    private static final String LONDON = "London, England, United Kingdom";
    private static final String BERLIN = "Berlin, Germany";

    /**
     * Built anew for each test instance from the application's manager, so createWidget,
     * getViewFor and the Host override all act on the same shadow.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(Device.app()));

    /**
     * The local server must be up before any widget asks for weather.
     */
    @Before
    public void device() {
        TestServer.start();
        // WeatherState is static and would keep the previous test's entity and page. Position 0
        // makes every widget start on the first saved place.
        WeatherState.weatherEntity = null;
        WeatherState.currentPosition = 0;
    }

    /**
     * The order matters: Paris is saved first, so it is the first page, and the right arrow moves
     * on to London.
     */
    private static void savePlaces() {
        Device.savePlace(PARIS, 48.8566, 2.3522);
        Device.savePlace(LONDON, 51.5074, -0.1278);
    }

    /** The widget's page as the host shows it: place, temperature, summary, time. */
    private static List<String> page() {
        // A fresh factory on each call, as the host would build one. onCreate and then
        // onDataSetChanged load the current places and weather before getCount is read.
        WidgetViewFactory factory = new WidgetViewFactory(Device.app(), new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        // An empty collection gives an empty list, so waitForPage keeps polling instead of failing
        // on get(0). Only item 0 is read, inflated into a throwaway FrameLayout.
        return factory.getCount() == 0 ? new ArrayList<>()
                : Device.texts(factory.getViewAt(0).apply(Device.app(), new FrameLayout(Device.app())));
    }

    /**
     * Polls until the page has four texts, the given place first, and a temperature other than
     * "--". "--" is the offline value, so a Paris page still showing "--" keeps the wait going.
     */
    private static void waitForPage(String place) {
        Device.until(() -> {
            List<String> page = page();
            return page.size() == 4 && page.get(0).equals(place) && !page.get(1).equals("--");
        });
    }

    @Test
    public void addedWidgetShowsTheFirstPlaceAndItsTapOpensTheSettings() throws Exception {
        savePlaces();
        int id = host.createWidget(WidgetsProvider.class, R.layout.widget_viewpager);
        waitForPage(PARIS);
        List<String> page = page();
        // A whole number with a Celsius sign, e.g. 18°C or -3°C. The time must be two-digit hours
        // and minutes, since the 12-hour setting is not saved in this test.
        assertTrue(page.get(1), page.get(1).matches("-?\\d+°C"));
        assertTrue(page.get(2).length() > 0 && page.get(3).matches("\\d\\d:\\d\\d"));
        View widget = host.getViewFor(id);
        // With a place saved, the content panel and both arrows are shown and the no-place panel
        // is hidden.
        for (int shown : new int[]{R.id.rl_widgets, R.id.iv_left, R.id.iv_right}) {
            assertEquals(View.VISIBLE, widget.findViewById(shown).getVisibility());
        }
        assertEquals(View.GONE, widget.findViewById(R.id.rl_no_location_widget).getVisibility());

        // The host's part of a tap: the page, a collection child, in the flipper, clicked
        AdapterView<?> flipper = widget.findViewById(R.id.adapter_view_flipper);
        // The flipper in the widget's view is never filled here, so the first page is built again
        // and marked as a collection child, as a host would mark it. It is added through
        // addViewInLayout by reflection, because AdapterView rejects addView.
        RemoteViews item = new WidgetViewFactory(Device.app(), new Intent()).getViewAt(0);
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View itemView = item.apply(Device.app(), flipper);
        Method add = ViewGroup.class.getDeclaredMethod("addViewInLayout", View.class, int.class, ViewGroup.LayoutParams.class);
        add.setAccessible(true);
        add.invoke(flipper, itemView, 0, itemView.getLayoutParams());
        // The item click must go through the flipper's click template and start the settings
        // screen, with the shown place passed as KEY_LOCATION_WIDGET.
        flipper.performItemClick(itemView, 0, 0);
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PARIS, opened.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void nextAndPreviousWrapAroundThePlacesAndRefreshAnimatesTheIcon() {
        savePlaces();
        Device.savePlace(BERLIN, 52.52, 13.405);
        View widget = host.getViewFor(host.createWidget(WidgetsProvider.class, R.layout.widget_viewpager));
        waitForPage(PARIS);
        String parisTemperature = page().get(1);
        // With three places, three right clicks from Paris go London, Berlin, Paris, and three
        // left clicks go Berlin, London, Paris, so both ends of the list wrap. Each step waits for
        // the new page to load before the next click.
        for (Object[] step : new Object[][]{{R.id.iv_right, LONDON}, {R.id.iv_right, BERLIN}, {R.id.iv_right, PARIS},
                {R.id.iv_left, BERLIN}, {R.id.iv_left, LONDON}, {R.id.iv_left, PARIS}}) {
            widget.findViewById((Integer) step[0]).performClick();
            waitForPage((String) step[1]);
        }
        // Back on Paris, the temperature must equal the first one, so the page shows Paris's data
        // rather than that of the last place loaded.
        assertEquals(parisTemperature, page().get(1));

        assertEquals(R.drawable.ic_refresh, Device.picture(widget, R.id.iv_refresh));
        widget.findViewById(R.id.iv_refresh).performClick();
        // Only the first task the click posted is run, which catches the animated icon before the
        // reply swaps it back. The until below then waits for the static icon to return.
        ShadowLooper.shadowMainLooper().runOneTask();
        assertEquals(R.drawable.ic_animation_refresh, Device.picture(widget, R.id.iv_refresh));
        Device.until(() -> Device.picture(widget, R.id.iv_refresh) == R.drawable.ic_refresh);
        // A refresh keeps the current place rather than moving to another one.
        assertEquals(PARIS, page().get(0));
    }

    /** Whether the widget, rebuilt from what it was last given in full (as the host does on a rotation), has its buttons. */
    private boolean rebuiltWithItsButtons(int id) {
        // hasOnClickListeners is true only when the rebuilt views carry a click intent for the
        // button. A full update that omits any of the three buttons' intents makes this false.
        host.reconstructWidgetViewAsIfPhoneWasRotated(id);
        View widget = host.getViewFor(id);
        return widget.findViewById(R.id.iv_left).hasOnClickListeners() && widget.findViewById(R.id.iv_right).hasOnClickListeners()
                && widget.findViewById(R.id.iv_refresh).hasOnClickListeners();
    }

    @Test
    public void theButtonsOutliveTheHostRebuildingTheWidget() {
        savePlaces();
        int id = host.createWidget(WidgetsProvider.class, R.layout.widget_viewpager);
        waitForPage(PARIS);
        assertTrue(rebuiltWithItsButtons(id));
        // Each button is checked twice after its click: once the looper has run what the click
        // posted, and again once Device.quiet reports no work left. A late full update that drops
        // the intents is therefore caught as well.
        for (int button : new int[]{R.id.iv_right, R.id.iv_left, R.id.iv_refresh}) {
            host.getViewFor(id).findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(rebuiltWithItsButtons(id));
            Device.until(Device::quiet);
            assertTrue(rebuiltWithItsButtons(id));
        }
        // the app's redraw, as after the places changed
        DialogUtils.updateWidgets(Device.app());
        ShadowLooper.idleMainLooper();
        assertTrue(rebuiltWithItsButtons(id));
        // offline, a refresh shows the offline state
        Device.offline();
        host.getViewFor(id).findViewById(R.id.iv_refresh).performClick();
        // Offline, the page keeps the place but shows "--" and the network message, and it has
        // only three texts, with no time among them.
        Device.until(() -> page().get(1).equals("--"));
        assertEquals(Arrays.asList(PARIS, "--", Device.app().getString(R.string.network_not_found)), page());
        assertTrue(rebuiltWithItsButtons(id));
    }

    @Test
    public void offlineTheNextPlaceShowsTheOfflineState() {
        savePlaces();
        View widget = host.getViewFor(host.createWidget(WidgetsProvider.class, R.layout.widget_viewpager));
        waitForPage(PARIS);
        // Going offline only after Paris has loaded means that only the next click's request meets
        // the missing network.
        Device.offline();
        widget.findViewById(R.id.iv_right).performClick();
        Device.until(() -> page().get(0).equals(LONDON));
        // The widget still moves to London, shows the offline values, and also raises the network
        // toast.
        assertEquals(Arrays.asList(LONDON, "--", Device.app().getString(R.string.network_not_found)), page());
        assertEquals(Device.app().getString(R.string.network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaceItShowsTodayAndTheTimeUntilAPlaceIsSaved() {
        // With no saved place, the content panel is hidden and the no-place panel shows the date
        // as dd-MM-yyyy and the time with a one- or two-digit hour, e.g. 9:05.
        View widget = host.getViewFor(host.createWidget(WidgetsProvider.class, R.layout.widget_viewpager));
        assertEquals(View.GONE, widget.findViewById(R.id.rl_widgets).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rl_no_location_widget).getVisibility());
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), Device.text(widget, R.id.tv_day_widgets_no_location));
        assertTrue(Device.text(widget, R.id.tv_date_time_widgets_no_location).matches("\\d{1,2}:\\d\\d"));
        // A refresh with no place leaves the no-place panel in view.
        Device.click(widget.findViewById(R.id.iv_refresh));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rl_no_location_widget).getVisibility());

        // The 12-hour clock as the settings screen's Done saves it; the app's update broadcast redraws
        PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", "true", Device.app());
        DialogUtils.updateWidgets(Device.app());
        // After the redraw, the clock must use the 12-hour form with two-digit hours, e.g. 09:05
        // PM.
        Device.until(() -> Device.text(widget, R.id.tv_date_time_widgets_no_location).matches("\\d\\d:\\d\\d [AP]M"));

        // Saving a place and announcing the change switches the widget to the content panel. With
        // a single place, the right arrow is hidden.
        Device.savePlace(LONDON, 51.5074, -0.1278);
        DialogUtils.notifyAddressesChanged(Device.app());
        waitForPage(LONDON);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rl_widgets).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.iv_right).getVisibility());
    }

    // ---- The refresh services (WidgetService, WidgetTransService)

    private static final String PARIS_KEY = "48.8566,2.3522";

    /** The job system's part: the enqueued job is there; the service is created and handed the work. */
    private static void runJob(Class<? extends Service> type, int jobId, Intent work) throws Exception {
        // getPendingJob finds the job only if enqueueRefresh scheduled it under this id, and the
        // job must name the service about to run. onHandleWork is then called through reflection
        // on a created service, so its access level does not matter.
        JobInfo job = ((JobScheduler) Device.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        assertEquals(type.getName(), job.getService().getClassName());
        Service service = Robolectric.buildService(type).create().get();
        Method onHandleWork = type.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
    }

    /**
     * Reads the cached entity for a "lat,lng" key such as "48.8566,2.3522". Null means nothing has
     * been cached for it yet.
     */
    private static WeatherEntity cached(String key) {
        return ApplicationModules.getInstants().getWeatherData(Device.app(), key);
    }

    /**
     * True once any recorded broadcast carries the provider's update action and names
     * WidgetsProvider as its component. Broadcasts of that action to other receivers do not count.
     */
    private static boolean widgetsRedrawn() {
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE".equals(sent.getAction())
                    && WidgetsProvider.class.getName().equals(sent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enqueueRefreshFillsTheCacheRedrawsAndReusesItForHalfAnHour() throws Exception {
        Address paris = Device.place(PARIS, 48.8566, 2.3522);
        List<String> requested = new ArrayList<>();
        // Only requests that enter the queue are counted. A redraw from the cache queues nothing,
        // so the count shows whether the cache was used.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requested.add(request.getUrl());
        });
        Intent work = new Intent().putExtra("WIDGET_REFRESH", true).putExtra("ADDRESS_ENTITY", paris);
        WidgetService.enqueueRefresh(Device.app(), work);
        // The id must match the one enqueueRefresh schedules, or runJob finds no job.
        runJob(WidgetService.class, 103400, work);
        Device.until(() -> cached(PARIS_KEY) != null && widgetsRedrawn());
        long updated = cached(PARIS_KEY).getUpdatedTime();
        // An update time under a minute old shows that this refresh wrote the entry.
        assertTrue(System.currentTimeMillis() - updated < 60000);
        assertEquals(1, requested.size());

        // Cached less than 30 minutes ago: redrawn from the cache, no request
        shadowOf(Device.app()).clearBroadcastIntents();
        // The entry is seconds old, well under 30 minutes, so it is reused: the request count
        // stays at 1 and the update time is unchanged.
        runJob(WidgetService.class, 103400, work);
        Device.until(WidgetTest::widgetsRedrawn);
        assertEquals(1, requested.size());
        assertEquals(updated, cached(PARIS_KEY).getUpdatedTime());

        // 31 minutes old, a saved place named by its id: requested again
        WeatherEntity old = cached(PARIS_KEY);
        // Backdating to 31 minutes makes the entry stale. The next work names the place only by
        // ADDRESS_ENTITY_ID, so the service must find "Paris, France" among the places saved with
        // addDataBase before it can request again.
        old.setUpdatedTime(System.currentTimeMillis() - 31 * 60000);
        ApplicationModules.getInstants().saveWeatherData(Device.app(), PARIS_KEY, old);
        Preference.addDataBase(Device.app(), paris);
        runJob(WidgetService.class, 103400, new Intent().putExtra("WIDGET_REFRESH", true).putExtra("ADDRESS_ENTITY_ID", PARIS));
        Device.until(() -> cached(PARIS_KEY).getUpdatedTime() > updated);
    }

    @Test
    public void aCurrentPlaceWithoutCoordinatesIsLocatedFirst() throws Exception {
        // A current place with isCurrentAddress set and no coordinates makes the service start
        // LocationService before asking for weather.
        Device.grantLocation();
        Address here = new Address(Device.app().getString(R.string.txt_current_location), false);
        here.isCurrentAddress = true;
        Intent work = new Intent().putExtra("WIDGET_REFRESH", true).putExtra("ADDRESS_ENTITY", here);
        WidgetTransService.enqueueRefresh(Device.app(), work);
        runJob(WidgetTransService.class, 103230, work);
        assertEquals(LocationService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        // The stand-in places this machine's address in San Francisco
        TestServer.await(() -> cached("37.7749,-122.4194") != null);
        // The located address is saved under KEY_OBJECT_ADDRESS as "City,Country", with no space
        // after the comma.
        Address located = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, Device.app());
        assertEquals("San Francisco,United States", located.getFormatted_address());
        // By the time the cache is filled, the redraw broadcast must already have been recorded.
        assertTrue(widgetsRedrawn());

        // a reply that cannot be read is not asked for again and again
        Device.until(Device::quiet);
        List<String> requested = new CopyOnWriteArrayList<>();
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requested.add(request.getUrl());
        });
        // An empty IP reply with a null key must make neither service queue another request.
        Robolectric.buildService(WidgetService.class).create().get().onRequestReply(RequestType.CURRENT_LOCATION_IP, "", null);
        Robolectric.buildService(WidgetTransService.class).create().get().onRequestReply(RequestType.CURRENT_LOCATION_IP, "", null);
        Device.until(Device::quiet);
        assertEquals(new ArrayList<>(), requested);
    }
}
