package com.brivatro.weather.forecast.channel.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.BuildFlags;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.adapters.BarChartAdapter;
import com.brivatro.weather.forecast.channel.adapters.DailyForecastAdapter;
import com.brivatro.weather.forecast.channel.adapters.HourlyRainAdapter;
import com.brivatro.weather.forecast.channel.custom.ChartValueFormatter;
import com.brivatro.weather.forecast.channel.custom.view.CircularSeekBar;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.models.BarChartItem;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.Currently;
import com.brivatro.weather.models.Weather.DataDay;
import com.brivatro.weather.models.Weather.DataHour;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.forecast.channel.network.WeatherClient;
import com.brivatro.weather.forecast.channel.utils.AdsHelper;
import com.brivatro.weather.forecast.channel.utils.AppActions;
import com.brivatro.weather.forecast.channel.utils.DateTimeHelper;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.forecast.channel.utils.radar.RadarTypeHelper;
import com.brivatro.weather.forecast.channel.weather.AdUnits;
import com.brivatro.weather.forecast.channel.weather.DayHeaderListener;
import com.brivatro.weather.forecast.channel.weather.ForecastItemListener;
import com.brivatro.weather.forecast.channel.weather.ItemTouchListener;
import com.brivatro.weather.fragments.BaseFragment;
import com.brivatro.weather.fragments.NavigationDrawerFragment;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HomeWeatherFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ForecastItemListener, DayHeaderListener, ItemTouchListener {

    /**
     * Static, so every page shares the two labels; onCreateView overwrites them with the current
     * locale's strings minus their placeholder token, and updateUI picks one for the precipitation
     * label.
     */
    public static String rainChanceLabel = "Chance of Rain";
    public static String snowChanceLabel = "Chance of Snow";
    /**
     * Static and shared by all pages, and nothing in this class sets it back to null. Because
     * showRadarMap only stores the location while this is null, the first radar request in the
     * process loads nothing, and every later one loads a page.
     */
    static String lastRadarLocation = null;
    private FrameLayout radarMapFrame;
    private LinearLayout radarAddressLayout;
    private RelativeLayout adsLayout;
    private LinearLayout nativeAdBottomLayout;
    private LinearLayout adViewBottom;
    private LinearLayout nativeHomeLayout, adsTwoLayout, websiteLayout, mapBackgroundLayout;
    private ImageView rateButton;
    private ImageView shareButton;
    private LinearLayout homeWeatherLayout;
    private ImageView precipTypeIcon;
    private ImageView weatherIcon;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windSpeedText;
    private TextView speedText;
    private TextView windText;
    private TextView summaryText;
    private TextView humidityText;
    private TextView humidityBottomText;
    private TextView precipitationText;
    private TextView precipProbabilityText;
    private TextView uvIndexText;
    private TextView apparentTempText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView typeTimeText;
    private TextView sunriseText;
    private TextView sunsetText;
    TextView precipLabel;
    private WebView radarWebView;
    private TextView radarText;
    private ProgressBar radarProgress;
    private TextView radarOverlayText;
    private ImageView radarAddressButton;
    private LineChart hourlyChart;
    private RecyclerView hourRecycler, dailyRecycler, dailyChartRecycler;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView weatherScroll, adsScroll;
    private LinearLayout clickLocationLayout;
    private LinearLayout nativeAdView;
    /**
     * Stays null until updateUI has shown a forecast; updateTemperatureUnits, updatePrecipAndWind,
     * updateDailyChart, showRadarMap and onDayItemClick check it, and LocationWeatherTask uses it
     * to tell whether the page already shows data.
     */
    private WeatherEntity weatherEntity;
    /**
     * These defaults are empty but not null, so a callback that runs before the first forecast
     * reads empty objects. For example, onClick sees an empty hourlyData and opens nothing.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private WeatherClient weatherNetwork;
    private ImageView fakeRadarImage;
    private ImageView mapTypeSwitch;
    /**
     * Set only by updateAddress. When it is true, updateUI stores each entity under a fixed
     * preference key, and for the device's current address it replaces the forecast offset with
     * the device's own zone offset.
     */
    private boolean shouldLoad;

    /**
     * Set in onDestroy and checked in onSuccess, so a reply that arrives after destruction starts
     * no parse task.
     */
    private boolean destroyed = false;

    /**
     * The two radar flags hold three states: both false means no load has started or the last one
     * timed out, radarLoading alone means a WebView was created and is waiting, and
     * radarPageLoaded alone means the page finished. Every caller starts showRadarMap only when
     * both are false.
     */
    private boolean radarPageLoaded = false;
    private boolean radarLoading = false;
    private String timezone;
    /**
     * Milliseconds added to UTC instants before formatting. updateUI derives it from the
     * forecast's offset in hours, so an offset of "5.5" gives 19,800,000 ms, and a string that
     * cannot be parsed keeps the previous value.
     */
    private int timeZoneOffset = 0;

    private TextView sunriseTopText;
    private TextView sunsetTopText;
    private TextView minTempTopText;
    private TextView maxTempTopText;
    private View rootView;
    private TextView tempUnitText;
    private TextView currentTimeTopText;
    private CircularSeekBar sunProgress;
    private TextView windSpeedTopText;
    /**
     * Holds the one pending parse. onSuccess cancels it before starting a new one, so only the
     * latest reply can reach updateUI.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Created lazily by startRadarTimeout or onPageFinished, both of which run on the main thread,
     * so the timeout also runs there.
     */
    private Handler radarHandler;
    LocationWeatherTask locationTask;
    CachedWeatherTask addressTask;
    /**
     * The page's position taken from the arguments. Positions 4 and up hide the radar frame in
     * onCreateView, and updateUI and setUserVisibleHint never load the radar for them.
     */
    int addressIndex = 0;
    /**
     * Set in initViews on KitKat only; it stops every radar load for the life of the page.
     */
    boolean radarDisabled = false;

    // Gives up on the radar page if it has not finished loading in time
    private Runnable radarTimeout = new Runnable() {
        @Override
        public void run() {
            // Both flags are cleared, so a later visibility change or updateUI can start a new
            // radar load; the destroyed WebView is dropped so onResume and onPause skip it.
            if (!radarPageLoaded && radarLoading && radarWebView != null) {
                radarLoading = false;
                radarPageLoaded = false;
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
                radarWebView = null;
                // The static picture stays in place of the radar, and the spinner is hidden here
                // because no onPageFinished will come to hide it.
                fakeRadarImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
            }
        }
    };

    boolean isLoaded = false;
    boolean isShown = false;
    /**
     * Written only by setUserVisibleHint: visibleWhileResumed when the page is shown while
     * resumed, pendingVisible when it is shown before resume, and wasVisible once it has been
     * shown at all.
     */
    private boolean visibleWhileResumed = false;
    private boolean pendingVisible = false;
    private boolean wasVisible = false;

    /**
     * onCreateView reads back the "Address" and "IsPageCount" entries. The address travels through
     * the Bundle as a Serializable, so each page receives it from its arguments; shouldLoad is set
     * later, by updateAddress.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean isLoadDatabase, int addressIndex) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isLoadDatabase);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", addressIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before initViews, since initViews looks up every view inside
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        // With more than three stored addresses the add-location view in the activity is hidden,
        // so four stored addresses hide it and three show it. updateAddress applies the same rule
        // again.
        List<?> addresses = Preference.getAndress(getContext());
        if (addresses != null && addresses.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        address = (Address) getArguments().getSerializable("Address");
        addressIndex = getArguments().getInt("IsPageCount");
        // Pages at position 4 or later hide the embedded radar frame, show an underlined, italic
        // "Radar" link and give the map background margins of 10 and 20 raw pixels. A tap on the
        // link or the background still opens the radar screen through onClick.
        if (addressIndex >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarText.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 20, 10, 20);
                mapBackgroundLayout.setLayoutParams(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The client receives this fragment as its callback, so weather replies come back to
        // onSuccess, onError and onErrorResponse.
        weatherNetwork = new WeatherClient(this);
        TextView tvRainChanceExplain = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvSnowChanceExplain = rootView.findViewById(R.id.tvSnowChanceExplain);
        rainChanceLabel = getString(R.string.ChanceRain);
        snowChanceLabel = getString(R.string.ChanceSnow);

        // The placeholder token is removed rather than filled in, so the explanation view and the
        // label that updateUI shows read without it. A missing view leaves that label unchanged.
        if (rainChanceLabel != null && tvRainChanceExplain != null) {
            rainChanceLabel = rainChanceLabel.replace("{rain}", "");
            tvRainChanceExplain.setText(rainChanceLabel);
        }
        if (snowChanceLabel != null & tvSnowChanceExplain != null) {
            snowChanceLabel = snowChanceLabel.replace("{snow}", "");
            tvSnowChanceExplain.setText(snowChanceLabel);
        }
        return rootView;
    }

    /**
     * Entry point for showing an address. It requires the views from onCreateView and a set
     * mainActivity. An ad page shows two native ads and loads no weather; a weather page reads
     * stored data for the address and lets CachedWeatherTask decide whether to fetch.
     */
    public void updateAddress(Address address, boolean isLoadDatabase) {
        this.address = address;
        this.shouldLoad = isLoadDatabase;
        boolean isAdPage = this.address.isAdView();
        assert mainActivity != null;
        List<?> addresses = Preference.getAndress(getContext());
        if (addresses != null && addresses.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        // The device's current address can come without a name; the localized "current location"
        // text then fills it, so the activity title is never blank for that address.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) &&
                this.address.isCurrentAddress)
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        mainActivity.setTitleText(this.address.getFormatted_address());
        if (isAdPage) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdsHelper.showNativeAd(adsTwoLayout, AdUnits.nativeSecondary);
            AdsHelper.showNativeAd(nativeHomeLayout, AdUnits.nativeHome);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(View.FOCUS_UP);
            // Without geometry nothing is loaded, and the page keeps whatever it showed before.
            if (this.address == null || this.address.getGeometry() == null)
                return;
            // The "lat,lng" key has the same format that WeatherFetchTask uses when it stores a
            // parsed reply, built there from the reply's own coordinates.
            String coordinates = address.getGeometry().getLocation().getLat() + ","
                    + address.getGeometry().getLocation().getLng();
            // AsyncTask.cancel(true) keeps onPostExecute from running, so only the newest
            // address's cached result reaches onCachedWeather.
            if (addressTask != null) {
                addressTask.cancel(true);
            }
            addressTask = new CachedWeatherTask(getContext(), coordinates);
            addressTask.execute("");
        }
    }

    /**
     * Does nothing when ads are switched off in the build flags or the device has no network. An
     * ad page fills both of its native slots; a weather page fills only the bottom slot.
     */
    public void showNativeAds() {
        if (BuildFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdsHelper.showNativeAd(nativeHomeLayout, AdUnits.nativeHome);
                AdsHelper.showNativeAd(adsTwoLayout, AdUnits.nativeSecondary);
                adsScroll.fullScroll(ScrollView.FOCUS_UP);
            } else {
                AdsHelper.showNativeAd(adViewBottom, AdUnits.nativeSecondary);
            }
        }
    }

    /**
     * Skipped when the address has no location. Any earlier LocationWeatherTask is cancelled
     * first, so a second refresh replaces the first, and an exception while starting the task is
     * swallowed.
     */
    private void fetchWeatherByLocation() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lng = address.getGeometry().getLocation().getLng();
            double lat = address.getGeometry().getLocation().getLat();
            DebugLog.loge(("\nlatitude, longitude: " + lat + "," + lng));
            try {
                if (locationTask != null) {
                    locationTask.cancel(true);
                }
                String coordinates = lat + "," + lng;
                // The task takes longitude before latitude, which matches the order of its
                // constructor's parameters.
                locationTask = new LocationWeatherTask(getContext(), coordinates, lng, lat);
                locationTask.execute("");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Pull-to-refresh goes through LocationWeatherTask, so stored data younger than 15 minutes
     * ends the refresh without a network request.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        fetchWeatherByLocation();
        mainActivity.setRefreshState(true);
    }

    /**
     * Must run once per inflated rootView before any other method touches a view. It caches every
     * view, sets the starting visibility, and wires the listeners; many controls share this
     * fragment as their click handler, and onClick tells them apart by id.
     */
    public void initViews() {
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = rootView.findViewById(R.id.ll_native_adview);
        adViewBottom = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        mapBackgroundLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        radarText = rootView.findViewById(R.id.tv_radar);
        // Radar is switched off entirely on KitKat: the map area is hidden and radarDisabled stops
        // showRadarMap from ever being called.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            mapBackgroundLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }
        fakeRadarImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        typeTimeText = rootView.findViewById(R.id.tv_type_time);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windText = rootView.findViewById(R.id.tvWind);
        speedText = rootView.findViewById(R.id.tvSpeed);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        mapTypeSwitch = rootView.findViewById(R.id.switch_map_type);

        ((TextView) rootView.findViewById(R.id.lbDewPoint)).setText(getContext().getString(R.string.DewPoint) + ":");

        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        dailyRecycler = rootView.findViewById(R.id.rvDay);
        hourRecycler = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);
        sunriseTopText = rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = rootView.findViewById(R.id.max_temp_top);
        tempUnitText = rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = rootView.findViewById(R.id.current_time_top);
        sunProgress = rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = rootView.findViewById(R.id.wind_speed);
        final FrameLayout layoutParent = rootView.findViewById(R.id.layout_parent);
        // Makes the parent layout square once its width is known
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the height is set only once. A
                // measured width of 1080 px gives a 1080 px square.
                layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = layoutParent.getMeasuredWidth();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                params.height = width;
                layoutParent.setLayoutParams(params);
            }
        });
        // All ad slots and the radar spinner start hidden; showNativeAds and the radar page
        // callbacks later change what is shown.
        nativeAdView.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottom.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        mapBackgroundLayout.setOnClickListener(this);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarText.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        // Lets the refresh layout intercept drags again. The first updateUI replaces this listener
        // with one that passes true instead.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh only while the weather page is scrolled to the top
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.rateApp(getContext());
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the language code of the default locale, such as "en", is appended to the
                // site path.
                String locale = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example/" + locale));
                startActivity(intent);
            }
        });
    }

    /**
     * Called from initHourlyChart on every redraw, so a change of clock format takes effect the
     * next time the chart is plotted. The 12-hour setting gets 16 dp on each side and the 24-hour
     * setting 7 dp, converted to pixels for the current screen.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Runs for every request type. The loading dialog and the refresh spinner are cleared
        // first, even for replies that are not weather replies.
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        WeatherUtils.dismissLoading();
        swipeRefresh.setRefreshing(false);
        // A reply that arrives after its page is gone is dropped.
        if (requestType.equals(RequestType.WEATHER_REQUEST) && !destroyed) {
            // Parsing happens off the main thread in WeatherFetchTask. Cancelling the older task
            // means that when two replies overlap, only the later one updates the page.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(response);
            weatherTask.execute("");
        }
        super.onSuccess(requestType, response, extra);
    }

    /**
     * The single place where a forecast reaches the views. Every other display method reads the
     * fields it sets, and it must run on the main thread because it touches views. Lists, charts
     * and radar are set up only after the time offset and the data fields are in place.
     */
    private void updateUI(WeatherEntity weatherEntity) {
        // When shouldLoad is set, the entity is stored under the fixed key before the null check.
        if (shouldLoad)
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;
        try {
            // The offset arrives as hours in a string: "-3.5" gives -3.5 × 3,600,000 = -12,600,000
            // ms. A NumberFormatException leaves the previous offset in place.
            timeZoneOffset = (int) (1000 * 3600 * Float.parseFloat(weatherEntity.getOffset()));
        } catch (NumberFormatException nfe) {
            // nothing, keeping the last time zone offset
        }
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();
        // For the stored home address, when it is the device's current place, the device's own
        // zone offset, DST included, replaces the forecast offset, e.g. UTC+1 in summer DST gives
        // 7,200,000 ms; a saved place on the first page keeps its own offset.
        if (shouldLoad && address.isCurrentAddress) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
            }
            if (timeZoneOffset != offset) {
                timeZoneOffset = offset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeZoneOffset, getContext());
        }
        // Forecast times are Unix seconds, so each one is multiplied by 1000 to get milliseconds
        // before it is formatted with the page's offset.
        dateText.setText(DateTimeHelper.formatLocalized(currently.getTime() * 1000, timeZoneOffset, "EEE", getContext()) + " " + DateTimeHelper.formatDate(currently.getTime() * 1000, timeZoneOffset, getContext()));
        hourText.setText(DateTimeHelper.format(currently.getTime() * 1000, timeZoneOffset, "HH:mm"));
        currentTimeTopText.setText(DateTimeHelper.format(currently.getTime() * 1000, timeZoneOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);
        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        // An empty daily list throws IndexOutOfBoundsException here, and nothing after this line
        // runs.
        today = dailyData.get(0);

        // 24-hour mode uses "HH:mm". 12-hour mode uses "hh:mm a", with the periods stripped from
        // the sunrise marker only, so "a.m." becomes "am", and the top row shows both times in
        // upper case.
        if (!is12HourFormat()) {
            String sunriseTime = DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timeZoneOffset, "HH:mm");
            String sunsetTime = DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timeZoneOffset, "HH:mm");
            sunriseText.setText(sunriseTime);
            sunsetText.setText(sunsetTime);
            sunriseTopText.setText(sunriseTime);
            sunsetTopText.setText(sunsetTime);
        } else {
            String sunriseTime = DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timeZoneOffset, "hh:mm a").replaceAll("\\.", "");
            String sunsetTime = DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timeZoneOffset, "hh:mm a");
            sunriseText.setText(sunriseTime);
            sunsetText.setText(sunsetTime);
            sunriseTopText.setText(sunriseTime.toUpperCase());
            sunsetTopText.setText(sunsetTime.toUpperCase());
        }

        updateCurrentTime();

        // Forecast temperatures are in Fahrenheit and are shown as is, or converted with
        // toCelsius, then rounded to whole degrees.
        if (isFahrenheit()) {
            String symbol = "°" + getContext().getString(R.string.F);
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            tempUnitText.setText(symbol);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            String symbol = "°" + getContext().getString(R.string.C);
            temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            tempUnitText.setText(symbol);
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "°");
        }

        // Source speeds are in mph. Unit 0, the default, shows km/h, unit 1 shows mph, and any
        // other stored value shows m/s.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity are fractions from 0 to 1, so 0.37 is shown as 37%.
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        weatherIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");
        humidityBottomText.setText(Math.round(currently.getHumidity() * 100) + "%");
        // Pressure comes from today's daily entry, not the current one. hPa is the default (1); 0
        // gives mmHg, 2 atm and 3 mbar, and any other stored value leaves the text unchanged.
        int unit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (unit == 0) {
            pressureText.setText((WeatherUtils.convertPressure(today.getPressure()) + " " + getContext().getString(R.string.mmhg_str)));
        } else if (unit == 1) {
            pressureText.setText((Math.round(today.getPressure()) + " " + getContext().getString(R.string.hpa_str)));
        } else if (unit == 2) {
            pressureText.setText((WeatherUtils.pressureToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str)));
        } else if (unit == 3) {
            pressureText.setText((WeatherUtils.pressureToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str)));
        }

        if (isFahrenheit()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");

        }

        // With the default unit 0, intensity is converted to mm, and the "#.######" pattern keeps
        // up to six decimals without trailing zeros, so 0.5 prints as "0.5". Otherwise inches are
        // shown with four fixed decimals in the default locale and no space before the unit.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat dformat = new DecimalFormat("#.######");
            precipitationText.setText(dformat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));

        precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100) + "%");

        uvIndexText.setText(Math.round(currently.getUvIndex()) + "");

        precipLabel = rootView.findViewById(R.id.lbPreciProbability);

        // The snow label is used only when the type matches "snow" in any letter case; a null or
        // other type gets the rain label. If anything throws, the generic probability string is
        // shown instead.
        try {
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow"))
                precipLabel.setText(snowChanceLabel);
            else
                precipLabel.setText(rainChanceLabel);
        } catch (Exception ex) {
            if (precipLabel != null) {
                precipLabel.setText(R.string.precip_probability_str);
            }
        }

        // Both lists read hourlyData, dailyData, timezone and timeZoneOffset, so they must run
        // after those fields are set above.
        setupHourlyList();
        setupDailyList();

        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        precipTypeIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // This listener replaces the one set just above and the one set in initViews, so touching
        // the scroll view asks the refresh layout not to intercept. The scroll-changed listener
        // below still disables refresh whenever the view is not at the top.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Position of the current time between sunrise and sunset, in percent
        DataDay todayForecast = dailyData.get(0);
        // All times are Unix seconds. With sunrise at 21,600, sunset at 64,800 and now at 43,200,
        // the span is 43,200 and the progress is 21,600 × 100 / 43,200 = 50. Before sunrise the
        // value is negative and the dial shows 0; after sunset it is above 100 and the dial shows
        // 100. Equal sunrise and sunset leave it at 0.
        int totalSunTime = (int) (todayForecast.getSunsetTime() - todayForecast.getSunriseTime());
        long currentTime = this.weatherEntity.getCurrently().getTime();
        int progress = 0;
        if (totalSunTime != 0)
            progress = (int) (((currentTime - todayForecast.getSunriseTime()) * 100) / totalSunTime);
        sunProgress.setMax(100);
        if (progress >= 0 && progress <= 100) {
            sunProgress.setProgress(progress);
        } else {
            if (progress > 100) {
                sunProgress.setProgress(100);
            }
            if (progress < 0) {
                sunProgress.setProgress(0);
            }
        }

        // A radar load starts from here only for the first four pages, when none is running or
        // finished and radar is not disabled. A failure, such as a coordinate that cannot be
        // parsed, is only printed.
        if (addressIndex < 4 && !radarPageLoaded && !radarLoading) {
            try {
                if (!radarDisabled) {
                    showRadarMap();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The radar WebView is paused and resumed together with the fragment. A WebView that timed
        // out is already null and is skipped.
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    /**
     * Needs network and a shown forecast; otherwise it only logs. The coordinates are parsed from
     * the forecast's strings, and a NumberFormatException goes to the caller's catch. Each call
     * builds a new WebView and puts it in place of whatever the radar container held.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
            Log.d("showRadarMap", "showRadarMap");
            double latitude = Double.parseDouble(weatherEntity.getLatitude());
            double longitude = Double.parseDouble(weatherEntity.getLongitude());
            // The first call only remembers the location
            if (lastRadarLocation == null) {
                lastRadarLocation = latitude + "," + longitude;
                return;
            }
            radarLoading = true;
            radarWebView = null;
            radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            radarWebView.setLayoutParams(params);
            radarAddressLayout.removeAllViews();
            radarAddressLayout.addView(radarWebView);
            // The saved home-screen map type is lowercased and then turned into the overlay key
            // and the unit parameters of the radar request.
            String mapType = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
            String radarUrl = "http://radar-host.example/en/radar-mobile?lat=" + latitude
                    + "&lng=" + longitude
                    + "&overlay=" + RadarTypeHelper.getOverlayKey(mapType)
                    + RadarTypeHelper.getMetricParam(getContext(), mapType);
            // The static picture covers the area until onPageFinished hides it, or stays if the
            // timeout fires first.
            fakeRadarImage.setVisibility(View.VISIBLE);
            // The timeout is armed before loadUrl, so a page that never finishes is torn down
            // after 15 s.
            startRadarTimeout();
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            radarWebView.loadUrl(radarUrl);
            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    DebugLog.loge(progress + "%");
                }
            });

            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (radarHandler == null) {
                        radarHandler = new Handler();
                    }
                    // Cancelling the pending timeout here keeps a finished page from being
                    // destroyed later.
                    radarHandler.removeCallbacks(radarTimeout);
                    radarPageLoaded = true;
                    radarLoading = false;
                    fakeRadarImage.setVisibility(View.GONE);
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                }
            });
        } else
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
    }

    /**
     * Removing the callback first means at most one timeout is ever pending: each new load
     * restarts the 15,000 ms window.
     */
    private void startRadarTimeout() {
        if (radarHandler == null) {
            radarHandler = new Handler();
        }
        radarHandler.removeCallbacks(radarTimeout);
        radarHandler.postDelayed(radarTimeout, 15000);
    }

    /**
     * Builds one bar per day from that day's high and low. In Celsius both values are truncated to
     * int before the range is taken. Every bar then gets the largest range as its maximum, so for
     * ranges 8 and 15 the bars are drawn as 8/15 and 15/15.
     */
    public void updateDailyChart() {
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty())
            return;

        ArrayList<BarChartItem> barChartItems = new ArrayList<>();
        int maxRange = 0, index = 0;
        for (DataDay dayItem : weatherEntity.getDaily().getData()) {
            double high = dayItem.getTemperatureMax();
            double low = dayItem.getTemperatureMin();
            if (!isFahrenheit()) {
                high = (int) WeatherUtils.toCelsius(dayItem.getTemperatureMax());
                low = (int) WeatherUtils.toCelsius(dayItem.getTemperatureMin());
            }
            int progress = (int) Math.abs(high - low);
            if (maxRange < progress) {
                maxRange = progress;
            }
            barChartItems.add(new BarChartItem(progress, (int) low, (int) high));
        }

        for (; index < barChartItems.size(); index++) {
            barChartItems.get(index).progressMax = maxRange;
        }

        setDailyChartAdapter(barChartItems);
    }

    /**
     * On Android N and later the list is given at least 56 dp per day, so seven days need 392 dp.
     */
    public void setDailyChartAdapter(ArrayList<BarChartItem> barChartItems) {

        BarChartAdapter adapter = new BarChartAdapter(getContext(), barChartItems);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(mLayoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
    }

    /**
     * Fahrenheit values are rounded as they come; Celsius values are converted first and then
     * rounded, so each chart point matches the hourly list.
     */
    public void collectHourlyTemperatures(ArrayList<DataHour> data) {
        ArrayList<Integer> temperatures = new ArrayList<>();
        for (DataHour hourlyForecast : data) {
            int temperature = (int) Math.round(hourlyForecast.getTemperature());
            if (!isFahrenheit()) {
                temperature = (int) Math.round(WeatherUtils.toCelsius(hourlyForecast.getTemperature()));
            }
            temperatures.add(temperature);
        }
        initHourlyChart(temperatures);
    }

    /**
     * A sorted copy is used, so the caller's order is kept. With values from 8 to 17 the axis runs
     * from 3 to 19: two degrees of headroom above the highest value and five below the lowest. An
     * empty list leaves the axis unchanged.
     */
    private void setAxisRange(ArrayList<Integer> values, YAxis axis) {
        ArrayList<Integer> sortedValues = new ArrayList<>(values);
        Collections.sort(sortedValues);
        if (sortedValues.isEmpty()) {
            return;
        }
        axis.setAxisMaximum((float) (sortedValues.get(sortedValues.size() - 1) + 2));
        axis.setAxisMinimum((float) (sortedValues.get(0) - 5));
    }

    public void initHourlyChart(final ArrayList<Integer> temperatureValues) {
        Log.d("initChartHourly", temperatureValues.size() + "");
        // An empty list returns early, so the chart keeps its previous plot.
        if (hourlyChart == null || temperatureValues.isEmpty())
            return;
        updateChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // In right-to-left layouts the values are reversed, so the first hour sits at the right
        // end, in line with the hourly list, which is scrolled to the right.
        if (isRtl()) {
            ArrayList<Integer> reversedArr = new ArrayList<>();
            for (int i = temperatureValues.size() - 1; i >= 0; i--) {
                reversedArr.add(temperatureValues.get(i));
            }
            setHourlyChartData(reversedArr);
        } else
            setHourlyChartData(temperatureValues);
        hourlyChart.getLegend().setEnabled(false);

        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // A color value of 0 is fully transparent, so any axis labels would be invisible even
        // before the axis is disabled.
        xAxis.setTextColor(0);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Point i is the i-th temperature, in order. The left axis range is recomputed on every call,
     * so the visible band follows the new values.
     */
    public void setHourlyChartData(ArrayList<Integer> values) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setAxisRange(values, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            int value = values.get(i);
            entries.add(new Entry(i, value, null));
        }
        // Reuse the existing data set when the chart already has one
        if (hourlyChart.getData() != null
                && hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set.setValues(entries);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#ead709"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueFormatter(new ChartValueFormatter(getContext()));
            // On API 18 and later the area under the line is filled with a drawable; older
            // versions get plain white.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataSet.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }
        hourlyChart.invalidate();
    }

    /**
     * Copies exactly the first 25 hourly entries. With fewer than 25 the copy throws, the
     * exception is logged, and neither the adapter nor the chart is updated. The adapter receives
     * the offset and the clock and temperature settings, so it must be rebuilt after any of them
     * changes.
     */
    public void setupHourlyList() {
        try {
            ArrayList<DataHour> hourly = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                hourly.add(hourlyData.get(i));
            }
            hourlyAdapter = new HourlyRainAdapter(getContext(), hourly, timeZoneOffset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(layoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);
            collectHourlyTemperatures(hourly);
            // On Android N and later each hour gets at least 60 dp in 12-hour mode and 50 dp
            // otherwise, so 25 hours need 1500 or 1250 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat())
                    hourRecycler.setMinimumWidth(hourly.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                else
                    hourRecycler.setMinimumWidth(hourly.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                // The 100 ms delay gives the scroll view time to lay out its new content before it
                // is scrolled to the right end; errors are ignored.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100);

            }
        } catch (Exception ex) {

        }
    }

    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The daily adapter receives the timezone string, not the offset that the hourly list uses.
     * updateDailyChart rebuilds the bar chart from the same forecast.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(mLayoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            updateDailyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100);

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Redraws every temperature from the cached currently and today values and then rebuilds both
     * lists, which also rebuilds both charts in the new unit. The lower minimum and maximum texts
     * and the single-letter unit label are set only here, not in updateUI.
     */
    @Override
    public void updateTemperatureUnits() {
        super.updateTemperatureUnits();
        // Nothing to redraw before updateUI has shown a forecast.
        if (weatherEntity == null)
            return;
        if (isFahrenheit()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
            tempUnitText.setText("°" + getContext().getString(R.string.F));
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
            minTempText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
            tempUnitText.setText("°" + getContext().getString(R.string.C));
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "°");
            // Single-digit positive temperatures get a leading zero
            if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10
                    & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            } else
                temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Uses the same unit choices as updateUI: mm by default, or inches with four decimals, for
     * precipitation, and km/h, mph or m/s for wind.
     */
    @Override
    public void updatePrecipAndWind() {
        super.updatePrecipAndWind();
        if (weatherEntity == null)
            return;
        int unit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (unit == 0) {
            DecimalFormat dformat = new DecimalFormat("#.######");
            precipitationText.setText(dformat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    @Override
    public void updateSunTimes() {
        super.updateSunTimes();
        // A null timezone means updateUI has not run yet, so there is nothing to redraw. The
        // hourly list is rebuilt because its time labels depend on the clock format.
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timeZoneOffset, "HH:mm"));
                sunsetText.setText(DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timeZoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timeZoneOffset, "hh:mm a"));
                sunsetText.setText(DateTimeHelper.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timeZoneOffset, "hh:mm a"));
            }
            // The top row copies the lower texts in upper case. Unlike updateUI, this path keeps
            // any periods in the 12-hour marker.
            sunriseTopText.setText(sunriseText.getText().toString().toUpperCase());
            sunsetTopText.setText(sunsetText.getText().toString().toUpperCase());
            updateCurrentTime();
            setupHourlyList();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.dismissLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + this.address.getFormatted_address());
        // For weather requests the client's loading state is cleared and the activity's refresh
        // state is reset. Error code -101 keeps the current background; any other code resets it
        // to the default image, and an empty message shows no error.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherNetwork.setLoading(false);
            mainActivity.setRefreshState(true);
            if (errorCode != -101)
                mainActivity.setBackgroundImage(R.drawable.bg1);
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty())
                showErrorMessage(message);
        }
        super.onError(requestType, errorCode, message);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A transport-level error always resets the background to the default image and stops the
        // refresh spinner.
        super.onErrorResponse(error);
        mainActivity.setBackgroundImage(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        // Four different views open the radar screen, and only when the host context is the main
        // activity. Both "more" links first check hourlyData, even the daily one, which is empty
        // until updateUI runs. The drawer is locked closed while a detail screen is added.
        switch (view.getId()) {
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyFragment();
                    Bundle args = new Bundle();
                    // The full list objects travel in the Bundle as Serializable, together with
                    // the timezone, the offset and the address name, which the detail screen uses
                    // to format its entries.
                    args.putSerializable("KEY_DAY", dailyData);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", timeZoneOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(args);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.addFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new HourlyFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_HOURLY", hourlyData);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", timeZoneOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(args);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.addFragment(mainActivity.hourlyFragment, true);
                }
                break;
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(View v, boolean isLongPressed) {
        // Same screens as the "more" links but with no empty-data check. The hour case reaches
        // default, which only breaks.
        switch (v.getId()) {
            case R.id.ll_day:
                mainActivity.dailyFragment = new DailyFragment();
                Bundle args = new Bundle();
                args.putSerializable("KEY_DAY", dailyData);
                args.putString("KEY_TIMEZONE", timezone);
                args.putInt("KEY_OFFSET", timeZoneOffset);
                args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyFragment.setArguments(args);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.addFragment(mainActivity.dailyFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.hourlyFragment = new HourlyFragment();
                args = new Bundle();
                args.putSerializable("KEY_HOURLY", hourlyData);
                args.putString("KEY_TIMEZONE", timezone);
                args.putInt("KEY_OFFSET", timeZoneOffset);
                args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyFragment.setArguments(args);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.addFragment(mainActivity.hourlyFragment, true);
            default:
                break;
        }
    }

    @Override
    public void onDayItemClick(View v, int index, boolean isLongPressed) {
        // The tapped index selects that day's time from the forecast. A missing geometry or an
        // index out of range throws, and the exception is only logged.
        switch (v.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String addressName = address.getFormatted_address();
                        double lat = this.address.getGeometry().getLocation().getLat();
                        double lng = this.address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(index).getTime();
                        mainActivity.dayDetailFragment = DayDetailFragment.newInstance(addressName, this.timezone, lat, lng, time);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.addFragment(mainActivity.dayDetailFragment, true);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemTouch(View v, int index) {
        // While a day or hour item is touched, the activity's pager is told not to intercept, so
        // horizontal list scrolling does not switch pages.
        switch (v.getId()) {
            case R.id.ll_day:
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The WebView is destroyed only if a load was started or finished. After a timeout the
            // field is already null.
            if (radarWebView != null && (radarLoading || radarPageLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            // destroyed is set before the tasks are cancelled, so any reply still arriving at
            // onSuccess is dropped.
            destroyed = true;
            // A cache read or a reply still being parsed must not reach a page that is gone.
            if (weatherTask != null) weatherTask.cancel(true);
            if (addressTask != null) addressTask.cancel(true);
            if (locationTask != null) locationTask.cancel(true);
            radarLoading = false;
            radarPageLoaded = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void updateCurrentTime() {
        // Shows the device's current clock moved by the page's offset, not the forecast's
        // timestamp. In 12-hour mode the marker loses its periods and is upper-cased, so "p.m."
        // becomes "PM"; errors are ignored.
        try {
            if (!is12HourFormat()) {
                currentTimeTopText.setText(DateTimeHelper.formatCurrentTime((timeZoneOffset), "HH:mm"));
            } else {
                String suffixName = DateTimeHelper.formatCurrentTime((timeZoneOffset), "a").replaceAll("\\.", "");
                currentTimeTopText.setText(DateTimeHelper.formatCurrentTime((timeZoneOffset), "hh:mm") + " " + suffixName.toUpperCase());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Chooses the background from the current icon, or the default image when no icon is known
     * yet.
     */
    public void updateHeaderBackground() {
        // Without mainActivity the default image goes to the host activity, if it is the home
        // screen.
        if (mainActivity != null) {

            if (currently == null || currently.getIcon() == null)
                mainActivity.setBackgroundImage(R.drawable.bg1);
            else
                mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBackgroundImage(R.drawable.bg1);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the page becomes visible while already resumed, it starts the radar load under the
        // same conditions as updateUI. A page shown before it resumes only records that state, and
        // the load then waits for updateUI.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            visibleWhileResumed = true;
            pendingVisible = false;
            wasVisible = true;
            // Load the radar once the page becomes visible
            if (addressIndex < 4 && !radarPageLoaded && !radarLoading) {
                try {
                    if (!radarDisabled) {
                        showRadarMap();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (isVisibleToUser) {
            visibleWhileResumed = false;
            pendingVisible = true;
            wasVisible = true;
        } else if (!isVisibleToUser && wasVisible) {
            pendingVisible = false;
            visibleWhileResumed = false;
        }
    }

    /**
     * Parses a reply string on a background thread, stores the result and bumps a request counter,
     * then hands the entity to updateUI on the main thread. A cancelled task never reaches
     * onPostExecute, so a replaced or destroyed page is not updated.
     */
    private class WeatherFetchTask extends AsyncTask<String, Integer, Boolean> {

        private WeatherEntity weatherResult = null;
        private String response;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        protected Boolean fetchWeather(String... args) {
            weatherResult = WeatherUtils.parseWeather(response);
            if (weatherResult != null) {
                weatherResult.setAddressFormatted(address.getFormatted_address());
                // This timestamp is what the 15-minute and 30-minute age checks in the other two
                // tasks compare against.
                weatherResult.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        // The reply's own point: a late reply for a place this page showed before
                        // must not be cached under the page's new place.
                        String coordinates = weatherResult.getLatitude() + "," + weatherResult.getLongitude();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), coordinates, weatherResult);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The request counter is bumped only when parsing succeeded.
                WeatherUtils.countWeatherRequest(getContext());
            }
            return true;
        }

        protected void onWeatherFetched(Boolean result) {
            if (weatherResult != null) {
                updateUI(weatherResult);
            }
            // The spinner and the activity's refresh state are reset even when parsing failed and
            // nothing was shown.
            swipeRefresh.setRefreshing(false);
            mainActivity.setRefreshState(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onWeatherFetched(result);
        }
    }

    /**
     * Reads stored weather for the coordinates on a background thread, then either reuses it or
     * asks the network client for a new forecast. Its reply arrives later through onSuccess.
     */
    private class LocationWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private String coordinates;
        double longitude;
        double latitude;

        public LocationWeatherTask(Context context, String coordinates, double longitude, double latitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        protected WeatherEntity loadFromDatabase(String... args) {
            return ApplicationModules.getInstants().getWeatherData(context, coordinates);
        }

        protected void handleLocationResult(WeatherEntity weatherEntity) {
            // Stored data younger than 15 minutes is used without a new request
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // Stored data replaces the view only when the page shows nothing yet; a refresh
                // within 15 minutes of the last update just stops the spinner.
                if (HomeWeatherFragment.this.weatherEntity == null)
                    updateUI(weatherEntity);
                swipeRefresh.setRefreshing(false);
                HomeWeatherFragment.this.mainActivity.setRefreshState(true);
                return;
            }
            // Without network, a stale or missing cache leaves the page as it was, with the
            // default background and a toast.
            if (WeatherUtils.isNetworkAvailable(context)) {
                WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));
                weatherNetwork.requestWeather(latitude, longitude, 0L);
            } else {
                HomeWeatherFragment.this.mainActivity.setBackgroundImage(R.drawable.bg1);
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadFromDatabase(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            handleLocationResult(weatherEntity);
        }
    }

    /**
     * First load for an address: reads the stored forecast in the background, sets the activity
     * background from it, and either shows it or fetches a new one.
     */
    private class CachedWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private String coordinates;

        public CachedWeatherTask(Context context, String coordinates) {
            this.context = context;
            this.coordinates = coordinates;
        }

        protected WeatherEntity loadCachedWeather(String... args) {
            // The read uses the fragment's context at run time rather than the one stored in the
            // task.
            return ApplicationModules.getInstants().getWeatherData(getContext(), coordinates);
        }

        protected void onCachedWeather(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                // The background follows the cached icon even when the data is too old to show.
                HomeWeatherFragment.this.mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
                // Cached data older than 30 minutes is refreshed
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 30 * 60 * 1000) {
                    fetchWeatherByLocation();
                } else
                    updateUI(weatherEntity);
            } else {
                fetchWeatherByLocation();
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onCachedWeather(weatherEntity);
        }
    }
}
