/*
 * Tests the radar screen that a home page's radar button opens for a result: its titles, the radar
 * URL loaded in the WebView, the loading cover, the type menu and the type kept in preferences.
 * device() fixes the location at Paris and saves London, so home has a page for each. pressRadar
 * captures the request intent, and each test builds RadarActivity from it as the system would.
 * Page events are fired by hand through the shadow WebView's client.
 */
package com.brivatro.weather;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.activities.radar.RadarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    @Before
    public void device() {
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
        Device.savePlace("London, England, United Kingdom", 51.5074, -0.1278);
    }

    /** Presses the shown home page's radar button and returns the radar request it made. */
    private static Intent pressRadar(MainActivity main) {
        // Device.page(main) is the page now shown, so the request carries that page's place.
        Device.page(main).findViewById(R.id.btn_radar_address).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static String lastUrl(Activity radar) {
        // Script calls made through loadUrl are recorded as loaded URLs too, so this also shows
        // the last "javascript:" call.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    @Test
    public void theRadarButtonOpensThePagePlaceAndBackReturnsToIt() {
        MainActivity main = Device.startHome();
        // Page 2 is the saved London page, so the radar opens for London rather than Paris.
        main.getPager().setCurrentItem(2, false);
        Device.until(() -> Device.title(main).startsWith("London"));
        Intent request = pressRadar(main);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, request).setup().get();

        assertEquals("London, England, United Kingdom", Device.text(radar.getWindow().getDecorView(), R.id.tv_address_radar));
        assertEquals("Rain", Device.text(radar.getWindow().getDecorView(), R.id.tv_type_radar));
        // The URL carries the page's coordinates and the rain overlay, the type used when none has
        // been picked.
        assertEquals("http://radar.example/en/radar-mobile?lat=51.5074&lng=-0.1278&overlay=rain", lastUrl(radar));
        WebView web = radar.findViewById(R.id.web_view_radar);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_progress).getVisibility());
        // The cover stays until the client reports the page finished; the looper is idled so any
        // posted view change runs.
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(radar));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        // a later page load in the web view shows the page again once it has finished
        shadowOf(web).getWebViewClient().onPageStarted(web, lastUrl(radar), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(radar));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        // every banner unit fails to fill: nothing is put in the ad place
        assertEquals(0, ((ViewGroup) radar.findViewById(R.id.ll_ads_radar)).getChildCount());

        Device.click(radar.findViewById(R.id.btn_back_radar));
        assertTrue(radar.isFinishing());
        // Back finishes with a result; handing it to home must leave the pager on London's page.
        shadowOf(main).receiveResult(request, shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        assertEquals(2, main.getPager().getCurrentItem());
        assertTrue(Device.title(main).startsWith("London"));
    }

    @Test
    public void aPickedTypeRetitlesSwitchesTheLayerAndIsKeptForTheNextOpen() {
        MainActivity main = Device.startHome();
        Intent request = pressRadar(main);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, request).setup().get();
        Device.click(radar.findViewById(R.id.iv_drop_menu));
        ListView types = radar.findViewById(R.id.lv_radar_types);
        // Five types, with Clouds at position 3.
        assertEquals(5, types.getCount());
        assertEquals("Clouds", types.getItemAtPosition(3).toString());
        // performItemClick takes the row view, its position and its id, all for row 3 here.
        types.performItemClick(types.getChildAt(3), 3, 3);
        ShadowLooper.idleMainLooper();

        assertEquals("Clouds", Device.text(radar.getWindow().getDecorView(), R.id.tv_type_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        // On a loaded page the new type is set by a script call rather than by loading a new URL.
        assertEquals("javascript:W.store.set('overlay', 'clouds')", lastUrl(radar));
        // Stored as lowercase "clouds", which is what the next open puts in the overlay parameter.
        assertEquals("clouds", PreferenceHelper.getRadarType(radar));
        // the menu's own close icon closes it too
        Device.click(radar.findViewById(R.id.iv_drop_menu));
        Device.click(radar.findViewById(R.id.iv_close_drop_menu));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // The next open comes from the Paris page, so the type carries over while the place
        // follows the page.
        RadarActivity again = Robolectric.buildActivity(RadarActivity.class, pressRadar(main)).setup().get();
        assertEquals("Clouds", Device.text(again.getWindow().getDecorView(), R.id.tv_type_radar));
        assertEquals("http://radar.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=clouds", lastUrl(again));
    }

    @Test
    public void offlineTheTypeMenuIsRefusedWithTheNetworkToast() {
        MainActivity main = Device.startHome();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, pressRadar(main)).setup().get();
        // Offline after opening: the menu refuses to open and shows network_not_found instead.
        Device.offline();
        Device.click(radar.findViewById(R.id.iv_drop_menu));
        assertEquals(radar.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }
}
