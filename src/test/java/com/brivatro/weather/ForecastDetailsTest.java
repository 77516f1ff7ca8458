/*
 * Robolectric tests that cache a fixed forecast for a saved place, start the home screen, and
 * check how each view turns that forecast's °F, mph and inch numbers into shown text under each
 * unit and time setting. forecast builds the JSON. cache parses and stores it under the point's
 * "lat,lng" key with a chosen age. open starts the app and moves the pager to the saved place's
 * page. openDetail and assertBackOnThePager check the toolbar and drawer state on entering and
 * leaving a detail screen. The tests wait with Device.until until a condition holds, so every
 * assertion reads views only after the awaited work has ended.
 */
package com.brivatro.weather;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.custom.view.CircularSeekBar;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.forecast.channel.fragments.HomeWeatherFragment;
import com.brivatro.weather.fragments.NavigationDrawerFragment;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.utils.NetworkUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page's parts, the hours, days and day screens, and the unit settings, over a known
 * forecast of a place at UTC+5:30: now is Sat 15 Jun 2024 10:30 UTC (16:00 there), sunrise 06:00,
 * sunset 19:00; 68°F, feels 77, dew 50, 10 mph from 90°, 0.02 in/h, hours from 50°F up by 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastDetailsTest {

    private static final String PLACE = "Bengaluru, Karnataka, India";
    private static final double LAT = 12.9716, LNG = 77.5946;
    /**
     * FIRST_HOUR is 1800 s before NOW, so the first hourly row is the half hour before now, 15:30
     * local. MIDNIGHT is 57600 s (16 hours) before NOW, which is the local start of the current
     * day at UTC+5:30.
     */
    private static final long NOW = 1718447400L, FIRST_HOUR = 1718445600L, MIDNIGHT = 1718389800L;

    @Before
    public void device() {
        // Runs before each test. The device's location is granted and fixed far from the saved
        // place, so the detected place gets a page of its own ahead of the saved one.
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);
    }

    /**
     * Builds 25 hourly entries an hour apart from FIRST_HOUR, at 50+i °F with a 40% chance of
     * rain, and 7 daily entries a day apart from MIDNIGHT. For example, hour 24 is at 74 °F.
     */
    private static String forecast(double lat, double lng) {
        StringBuilder hours = new StringBuilder(), days = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            // Every entry but the first is preceded by a comma, so the array stays valid JSON.
            hours.append(i > 0 ? "," : "").append("{\"time\":").append(FIRST_HOUR + i * 3600)
                    .append(",\"icon\":\"rain\",\"temperature\":").append(50 + i).append(",\"precipProbability\":0.4}");
        }
        for (int i = 0; i < 7; i++) {
            long day = MIDNIGHT + i * 86400L;
            // Sunrise and sunset sit 21600 s and 68400 s after each midnight, which is 06:00 and
            // 19:00 local. Every day carries the same values, so any day's row shows 86/59 °F, or
            // 30/15 °C.
            days.append(i > 0 ? "," : "").append("{\"time\":").append(day).append(",\"sunriseTime\":").append(day + 21600)
                    .append(",\"sunsetTime\":").append(day + 68400).append(",\"icon\":\"clear-day\",\"temperatureMin\":59,"
                    + "\"temperatureMax\":86,\"apparentTemperatureMax\":90,\"dewPoint\":50,\"humidity\":0.6,\"windSpeed\":10,"
                    + "\"windBearing\":180,\"cloudCover\":0.5,\"uvIndex\":9,\"pressure\":1013.25,\"precipIntensity\":0.01,"
                    + "\"precipProbability\":0.3,\"precipType\":\"rain\"}");
        }
        // The place's timezone and its 5.5-hour offset travel with the data. The tests expect all
        // times on the place's clock rather than the device's.
        return "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lng + "\",\"timezone\":\"Asia/Kolkata\",\"offset\":5.5,"
                + "\"currently\":{\"time\":" + NOW + ",\"summary\":\"Light Rain\",\"icon\":\"rain\",\"temperature\":68,"
                + "\"apparentTemperature\":77,\"dewPoint\":50,\"humidity\":0.65,\"windSpeed\":10,\"windBearing\":90,"
                + "\"cloudCover\":0.42,\"uvIndex\":7,\"precipIntensity\":0.02,\"precipProbability\":0.3,\"precipType\":\"rain\"},"
                + "\"hourly\":{\"data\":[" + hours + "]},\"daily\":{\"data\":[" + days + "]}}";
    }

    /** Caches the known forecast for the point as fetched minutes ago. */
    private static void cache(double lat, double lng, long minutesAgo) {
        // Goes through the app's parser, then stamps the age as minutesAgo × 60000 ms back from
        // now. For example, 20 gives a copy 1,200,000 ms old.
        WeatherEntity entity = NetworkUtils.parseWeatherEntity(forecast(lat, lng));
        entity.setUpdatedTime(System.currentTimeMillis() - minutesAgo * 60000);
        // Stored under the point written as lat + "," + lng, for example "12.9716,77.5946". The
        // failed-request test uses the same key form with a latitude of 95.
        ApplicationModules.getInstants().saveWeatherData(Device.app(), lat + "," + lng, entity);
    }

    /** Saves the place with its forecast cached, starts the app and shows the place's page. */
    private static MainActivity open(double lat, double lng, long minutesAgo) {
        // The place is saved before the app starts, so it is among the pages built at start.
        Device.savePlace(PLACE, lat, lng);
        cache(lat, lng, minutesAgo);
        MainActivity main = Device.startHome();
        // the device's place is found at start and again at the splash's end, and each time its
        // page loads and sets the shared background: those loads end before the place's page shows
        Device.until(() -> Device.sent(Device.PLACE_FOUND) == 2 && Device.quiet());
        // Index 0 holds the wrap copy of the last page and index 1 the place found from the
        // device, so the saved place sits at 2. Passing false jumps there without scrolling.
        main.getPager().setCurrentItem(2, false);
        // Waits until the toolbar shows the saved place's name and the summary has text, so the
        // page has bound the cached forecast before any assertion.
        Device.until(() -> Device.title(main).equals(PLACE) && Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        return main;
    }

    /**
     * Takes alternating view ids and expected texts, such as (R.id.tvHour, "16:00", …). The count
     * must be even, and each id is cast to Integer.
     */
    private static void assertTexts(View view, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            assertEquals(idsAndTexts[i + 1], Device.text(view, (Integer) idsAndTexts[i]));
        }
    }

    /** The list's row once the list has laid it out. */
    private static View row(ViewGroup list, int index) {
        // getChildAt counts laid-out children, so index matches the item position only while the
        // list is at its start.
        Device.until(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    /** The hourly chart's points. */
    private static List<Entry> points(View page) {
        // Reads the hourly line chart's first data set. Each Y is a shown temperature, for example
        // 10 for the first hour's 50 °F in °C.
        return ((LineChart) page.findViewById(R.id.line_chart_hourly)).getData().getDataSetByIndex(0).getEntries();
    }

    private static int navigationIcon(MainActivity main) {
        // Gives the resource id that the navigation icon was created from, so it can be compared
        // with R.drawable.ic_back or ic_menu.
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    /** Opens a detail screen from the page and waits for its list. */
    private static View openDetail(MainActivity main, View button, int list) {
        // The wait ends once the detail list exists and has a width, that is, once it has been
        // laid out. The pager is then hidden, the toolbar shows the back icon, and the drawer is
        // locked shut so it cannot be swiped open over the screen.
        button.performClick();
        Device.until(() -> main.findViewById(list) != null && main.findViewById(list).getWidth() > 0);
        assertEquals(View.GONE, main.getPager().getVisibility());
        assertEquals(R.drawable.ic_back, navigationIcon(main));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));
        return main.findViewById(list);
    }

    private static void assertBackOnThePager(MainActivity main) {
        // Back pops the detail fragment. Once the back stack is empty, the pager, the place's
        // title, the menu icon and an unlocked drawer must all return.
        Device.until(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(View.VISIBLE, main.getPager().getVisibility());
        assertEquals(PLACE, Device.title(main));
        assertEquals(R.drawable.ic_menu, navigationIcon(main));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void theHomePageShowsEveryPartOfTheForecast() {
        // A copy 0 minutes old is younger than 15 minutes, so the page shows it without a new
        // request.
        MainActivity main = open(LAT, LNG, 0);
        View page = Device.page(main);
        // Default units are metric. 68 °F gives 20, feels-like 77 gives 25, dew point 50 gives 10,
        // and max 86 and min 59 give 30 and 15. 10 mph gives 16 km/h, bearing 90 gives E, and 0.02
        // in gives 0.508 mm. The 16:00 hour is NOW at UTC+5:30.
        assertTexts(page, R.id.tvDate, "Sat Jun 15", R.id.tvHour, "16:00", R.id.tvTemperature, "20",
                R.id.current_temp_unit_symbol, "°C", R.id.max_temp_top, "30°", R.id.min_temp_top, "15°",
                R.id.tvWillHome, "25", R.id.tvSummary, "Light Rain", R.id.tvWindSpeed, "16 km/h", R.id.wind_speed, "16 km/h",
                R.id.tvWind, "E", R.id.tvHumidity, "65%", R.id.tvDewPoint, "10", R.id.tvPressure, "1013 hPa",
                R.id.tvCloudCover, "42%", R.id.tvUvIndex, "7", R.id.tvPrecipitation, "0.508 mm",
                R.id.lbPreciProbability, "Chance of rain", R.id.tvPreciProbability, "30%",
                R.id.tvSunrise, "06:00", R.id.tvSunset, "19:00", R.id.tv_sunrise_top, "06:00");
        // 16:00 is 10 of the 13 hours between sunrise and sunset
        assertEquals(76, ((CircularSeekBar) page.findViewById(R.id.sun_progress)).getProgress());
        RecyclerView hours = page.findViewById(R.id.rvHour);
        // All 25 hours are listed. The first row is FIRST_HOUR, 15:30 local, with its 40% chance.
        assertEquals(25, hours.getAdapter().getItemCount());
        assertTexts(row(hours, 0), R.id.tvHourItem, "15:30", R.id.tvRainChanceValue, "40%");
        assertEquals(25, points(page).size());
        // The chart's ends are 50 °F and 74 °F in °C: (50−32)×5/9 = 10, and (74−32)×5/9 = 23.3,
        // shown as 23.
        assertEquals(10f, points(page).get(0).getY(), 0f);
        assertEquals(23f, points(page).get(24).getY(), 0f);
        RecyclerView days = page.findViewById(R.id.rvDay);
        // Seven days are listed. The first is the day of NOW, Saturday, with its 30% chance.
        assertEquals(7, days.getAdapter().getItemCount());
        assertTexts(row(days, 0), R.id.tv_day_of_week, "Sat", R.id.tvRainChanceValue, "30%");
        // The daily chart marks degrees with ᵒ, not the ° used at the top of the page.
        assertTexts(row(page.findViewById(R.id.rvChartDaily), 0), R.id.tv_temp_max, "30ᵒ", R.id.tv_temp_min, "15ᵒ");
        // The background is chosen from the current icon, which is rain here.
        assertEquals(R.drawable.bg_rain, shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void moreHoursShowsEveryHourAndBackRestoresThePager() {
        MainActivity main = open(LAT, LNG, 0);
        // llMoreHour opens the hourly screen with the same 25 hours. Row 1 is 16:30 at 51 °F,
        // which is 10.56 °C, shown as 11.
        RecyclerView hours = (RecyclerView) openDetail(main, Device.page(main).findViewById(R.id.llMoreHour), R.id.rv_hourly);
        assertEquals(25, hours.getAdapter().getItemCount());
        assertTexts(row(hours, 1), R.id.tvHourItem, "16:30", R.id.tvTemperature, "11");
        // Back from the activity pops the hourly screen.
        main.onBackPressed();
        assertBackOnThePager(main);
    }

    @Test
    public void moreDaysShowsOneDetailRowPerDay() {
        MainActivity main = open(LAT, LNG, 0);
        // llMoreDay opens the daily screen, with one expanded row per day.
        ListView days = (ListView) openDetail(main, Device.page(main).findViewById(R.id.llMoreDay), R.id.lv_daily);
        assertEquals(7, days.getCount());
        // Feels-like 90 °F gives 32, precipitation 0.01 in gives 0.254 mm, bearing 180 gives S,
        // and 1013.25 hPa shows as 1013.
        assertEquals(List.of("Jun 15", "Saturday", "30", "° / ", "15", "°", "Chance of rain: 30%", "Precipitation: 0.254 mm",
                "Humidity: 60%", "Wind speed: 16 km/h", "Wind direction: S", "Feels like: 32", "Dew point: 10",
                "Cloud cover: 50%", "Pressure: 1013 hPa", "UV index: 9"), Device.texts(row(days, 0)));
        // the toolbar's back icon
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The back icon is reached as an ImageButton child of the toolbar rather than by id, and
        // every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertBackOnThePager(main);
    }

    @Test
    public void tappingADayShowsThatDay() {
        MainActivity main = open(LAT, LNG, 0);
        // Row 2 of the home daily list is two days after NOW's day, which is Monday.
        View day = row(Device.page(main).findViewById(R.id.rvDay), 2);
        RecyclerView days = (RecyclerView) openDetail(main, day.findViewById(R.id.rl_day_of_week), R.id.rv_day_detail);
        // Waits until position 2 has a view holder, that is, until the tapped day is laid out on
        // the detail list.
        Device.until(() -> days.findViewHolderForAdapterPosition(2) != null);
        // The title joins the place and the tapped day with a line break. The list still holds all
        // 7 days.
        assertEquals(PLACE + "\nMonday, Jun 17", Device.text(main.dayDetailFragment.getView(), R.id.tv_day_detail_title));
        assertEquals(7, days.getAdapter().getItemCount());
        assertTexts(days.findViewHolderForAdapterPosition(2).itemView, R.id.tvDayItem, "Monday", R.id.tvMaxTemperature, "30", R.id.tvMinTemperature, "15");
    }

    @Test
    public void changedUnitsRedrawTheOpenPageAndTheDaysScreen() {
        MainActivity main = open(LAT, LNG, 0);
        View page = Device.page(main);
        // The °F temperature and inch precipitation units are saved first. Here they show up once
        // the wind switch below redraws the pages.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", main);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, main);
        // the drawer's wind speed switch, km/h to mph, redraws the pages
        ToggleButton windSwitch = main.findViewById(R.id.tgDistance);
        // The click turns wind to mph and redraws the page with the saved units. It shows 68, 86,
        // 77 and 50 as given, 10 mph, and 0.02 in as 0.0200in.
        windSwitch.performClick();
        assertTexts(page, R.id.tvTemperature, "68", R.id.current_temp_unit_symbol, "°F", R.id.max_temp_top, "86°",
                R.id.tvWillHome, "77", R.id.tvDewPoint, "50", R.id.tvWindSpeed, "10 mph", R.id.tvPrecipitation, "0.0200in");
        // In °F no view's text is a lone "F", because the unit sits in the °F label.
        assertFalse(Device.texts(page).contains("F"));
        // The chart's first point is the unconverted 50 °F.
        assertEquals(50f, points(page).get(0).getY(), 0f);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, main);
        // refreshUnits applies the new wind unit: 10 mph is 4.47 m/s, shown as 4.
        main.refreshUnits();
        assertTexts(page, R.id.tvWindSpeed, "4 m/s");

        ListView days = (ListView) openDetail(main, page.findViewById(R.id.llMoreDay), R.id.lv_daily);
        // Each entry is a preference key, its value, and the text that row 0 of the days screen
        // must then show. 1013.25 hPa is 760 mmHg, 1.0 atm or 1013 mbar, and 0.01 in is 0.0100 in
        // or 0.254 mm.
        String[][] settings = {{"key_pressure_unit", "0", "Pressure: 760 mmHg"}, {"key_pressure_unit", "2", "Pressure: 1.0 atm"},
                {"key_pressure_unit", "3", "Pressure: 1013 mbar"}, {"key_precipitation_unit", "1", "Precipitation: 0.0100 in"},
                {"key_precipitation_unit", "0", "Precipitation: 0.254 mm"}};
        for (String[] setting : settings) {
            PreferenceHelper.saveIntSPR(setting[0], Integer.parseInt(setting[1]), main);
            main.refreshUnits();
            // Each setting waits for its redraw before the next is saved. Since each expected text
            // differs from the one before, a match cannot come from the earlier value.
            Device.until(() -> Device.texts(row(days, 0)).contains(setting[2]));
        }
        // the switch off, then on again
        for (String wind : new String[]{"Wind speed: 16 km/h", "Wind speed: 10 mi/h"}) {
            // The first click shows km/h again (16), and the second shows 10 mi/h, spelled
            // differently from the home page's mph.
            windSwitch.performClick();
            Device.until(() -> Device.texts(row(days, 0)).contains(wind));
        }
        // Temperature stays in °F throughout, so the day's max is 86.
        assertTexts(row(days, 0), R.id.tvMaxTemperature, "86");
    }

    @Test
    public void timesAreThePlacesInBothFormatsOnTheFirstPageToo() {
        // current location off: the place is the first page
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Done starts MainActivity's intent. That activity is built by hand below, after the
        // current-location preference and the place are stored.
        settings.findViewById(R.id.tvDone).performClick();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, settings);
        Preference.addDataBase(settings, Device.place(PLACE, LAT, LNG));
        cache(LAT, LNG, 0);
        // Created from the intent that the settings screen started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits until the pager has an adapter and the page shows its sunrise, so the cached
        // forecast is bound.
        Device.until(() -> main.getPager().getAdapter() != null && Device.text(Device.page(main), R.id.tvSunrise).length() > 0);
        View page = Device.page(main);
        // Times are the place's own (UTC+5:30), in 24-hour form by default.
        assertTexts(page, R.id.tvHour, "16:00", R.id.tvSunrise, "06:00", R.id.tvSunset, "19:00");

        // KEY_TIME_FORMAT set to "true" gives 12-hour times once refreshUnits runs: 06:00 becomes
        // 06:00 AM, and 19:00 becomes 07:00 PM.
        PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", "true", main);
        main.refreshUnits();
        assertTexts(page, R.id.tvSunrise, "06:00 AM", R.id.tv_sunset_top, "07:00 PM");
        // The home hourly row uses lower-case pm, while the hourly screen uses PM.
        assertTexts(row(page.findViewById(R.id.rvHour), 0), R.id.tvHourItem, "03:30 pm");
        RecyclerView hours = (RecyclerView) openDetail(main, page.findViewById(R.id.llMoreHour), R.id.rv_hourly);
        assertTexts(row(hours, 0), R.id.tvHourItem, "03:30 PM");
    }

    @Test
    public void aFailedRequestKeepsThePageAndPullingRequestsAgain() {
        // a point the weather service refuses, its forecast shown from a 20-minute-old copy
        MainActivity main = open(95, LNG, 20);
        View page = Device.page(main);
        // The page's fragment is taken from the pager adapter at index 2, so onRefresh can be
        // called as a pull would call it.
        HomeWeatherFragment fragment = (HomeWeatherFragment) main.getPager().getAdapter().instantiateItem(main.getPager(), 2);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout);
        // Toasts already shown are the baseline, and pull n expects baseline + n.
        int toasts = ShadowToast.shownToastCount();
        for (int pull = 1; pull <= 2; pull++) {
            // count is final for each pull so the lambda below can read it.
            int count = toasts + pull;
            fragment.onRefresh();
            Device.until(() -> ShadowToast.shownToastCount() == count);
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
            // After the failure the spinner is off, and the cached values still show: 20 °C and
            // 06:00.
            assertFalse(swipe.isRefreshing());
            assertTexts(page, R.id.tvTemperature, "20", R.id.tvSunrise, "06:00");
            assertEquals(PLACE, Device.title(main));
        }
        // a copy younger than 15 minutes is used without a request
        cache(95, LNG, 5);
        // The 5-minute copy needs no request, so no new toast appears and the total stays at
        // baseline + 2.
        fragment.onRefresh();
        Device.until(() -> !swipe.isRefreshing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }
}
