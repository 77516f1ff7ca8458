/*
 * Shows a radar map in a WebView centred on a location passed in the intent, with a title bar
 * holding the address and the current overlay type, a drop menu for choosing the type, and a
 * banner ad. onCreate reads the saved overlay type and the intent extras, then builds the
 * presenter, which reports the address back through showAddress. After that it loads the banner
 * and the page. A menu choice is applied to the page already loaded by running JavaScript through
 * loadUrl("javascript:..."), without navigating. One lazily created Handler runs both the load
 * timeout and the reveal of the web view. The pageFinishedHandled flag links onPageStarted and
 * onPageFinished so that each load is revealed once.
 */
package com.brivatro.weather.forecast.channel.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.BuildFlags;
import com.brivatro.weather.activities.BaseActivity;
import com.brivatro.weather.forecast.channel.activities.radar.dropmenu.RadarDropMenuView;
import com.brivatro.weather.forecast.channel.utils.AdManager;
import com.brivatro.weather.forecast.channel.utils.radar.RadarTypeHelper;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.models.AppSettings;
import com.brivatro.weather.forecast.channel.models.radar.RadarType;
import com.brivatro.weather.forecast.channel.weather.BannerHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;

    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    private RadarPresenter presenter;
    private Context context;
    /**
     * Whether the drop menu is open; toggleDropMenu flips it, and onRadarTypeSelected resets it
     * because hideDropMenu leaves it alone.
     */
    private boolean menuShown = false;

    private RadarDropMenuView radarMenuView;
    private String addressName;
    private boolean pageFinishedHandled = false;
    /**
     * Stay 0 when the intent has no ADDRESS_NAME extra; setLocation overwrites them so that a
     * reload re-centres on the last position.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Current overlay type key: onCreate replaces it with the saved preference and each menu
     * choice replaces it again; setLocation reapplies it after every pan.
     */
    private String overlayType = RadarTypeHelper.defaultType;
    /**
     * Created on first use by startLoadTimeout or onPageFinished; onDestroy clears every callback
     * and message still pending on it.
     */
    private Handler handler;
    /**
     * Load timeout: posted by startLoadTimeout and cancelled by onPageFinished, so it runs only
     * when a load has not finished within the delay; it stops the load and hides the progress
     * overlay.
     */
    Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        this.context = this;
        // Read before initWebView, because the initial page URL is built from overlayType.
        overlayType = PreferenceHelper.getRadarType(context);

        // Must run before the presenter is built and before initWebView, because both take
        // addressName, lat and lng at that moment.
        loadIntentData();

        // lat and lng are boxed to the Double parameters the constructor declares.
        presenter = new RadarPresenter(context, addressName, lat, lng);
        presenter.attachView(this);

        // Reports back through onAppSettingsLoaded and showAddress on the view attached just
        // above.
        presenter.loadData();

        // load banner
        initBannerAd();

        // load the radar page into the web view
        initWebView();

        // translate
        tvTypeRadar.setText(RadarTypeHelper.getTitle(context, overlayType));
    }

    /**
     * Extras are read only when ADDRESS_NAME is present; without it addressName stays null, so the
     * presenter shows no address, and the map opens at 0,0.
     */
    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            lat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            lng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
        }
    }

    /**
     * Opening the menu needs a network connection; closing it does not. Example: menu closed and
     * offline, so a toast is shown and menuShown stays false.
     */
    private void toggleDropMenu() {
        // check internet
        if (!menuShown && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        menuShown = !menuShown;
        if (menuShown) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Each opening builds a fresh RadarDropMenuView with this activity as its listener;
     * hideDropMenu removes all children, so views do not pile up across openings.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            radarMenuView = new RadarDropMenuView(getContext(), this);
            frDropMenuRadar.addView(radarMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }


    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Does not reload the page: it pans to the stored coordinates and reapplies the overlay
        // through JavaScript.
        setLocation(lat, lng);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {

    }


    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Called back from the drop menu; updates the title, closes the menu and applies the chosen
     * type's overlay key to the loaded page.
     */
    @Override
    public void onRadarTypeSelected(RadarType type) {
        menuShown = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();

        overlayType = type.type;
        setOverlayLayer(type.type);
    }

    /**
     * Sets the page's 'overlay' store value to the key for this type, then sets that overlay's
     * unit; loadUrl with a javascript: prefix runs the code in the current page.
     */
    void setOverlayLayer(String type) {
        String layer = "W.store.set('overlay', '" + RadarTypeHelper.getOverlayKey(type) + "')";
        webViewRadar.loadUrl("javascript:" + layer);
        DebugLog.loge("changeLayer\n" + layer);

        setOverlayMetric(type);
    }

    /**
     * An empty unit from RadarTypeHelper.getMetric means no metric applies to this type, so no
     * script is sent.
     */
    void setOverlayMetric(String type) {
        String unit = RadarTypeHelper.getMetric(getContext(), type);
        if (unit.isEmpty()) {
            return;
        }

        String script = "W.overlays." + RadarTypeHelper.getOverlayKey(type) + ".setMetric('" + unit + "')";
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeMetric:\n" + script);
    }


    /**
     * Besides the address, refreshes the type title from the saved preference rather than from
     * overlayType.
     */
    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        String radarType = PreferenceHelper.getRadarType(context);
        tvTypeRadar.setText(RadarTypeHelper.getTitle(context, radarType));
    }

    @Override
    public void onAppSettingsLoaded(AppSettings appSettings) {

    }

    /**
     * Exceptions are only printed, for example when the web view is no longer usable.
     */
    public void setLocation(double lat, double lng) {
        try {
            this.lat = lat;
            this.lng = lng;
            // The doubles are concatenated in Java's default form, so lat 21.03 and lng 105.85
            // give W.maps.setView([21.03,105.85]).
            String script = "W.maps.setView([" + lat + "," + lng + "])";
            webViewRadar.loadUrl("javascript:" + script);
            setOverlayLayer(overlayType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        String radarLink = "http://radar.example/en/radar-mobile?lat=" + lat +
                "&lng=" + lng +
                "&overlay=" + RadarTypeHelper.getOverlayKey(overlayType) +
                RadarTypeHelper.getMetricParam(getContext(), overlayType);

        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(radarLink);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView webView, int progress) {
                try {
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ex) {

                }
            }
        });


        webViewRadar.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // The page is hidden while loading and shown again by showWebView once this load
                // finishes.
                pageFinishedHandled = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                // Restarts the 90-second timeout for this load.
                startLoadTimeout();
            }

            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // The load finished, so the pending timeout must not hide it.
                    handler.removeCallbacks(hideLoadingRunnable);
                } catch (Exception ex) {
                }

                // The first finish after each start reveals the web view; a repeated finish for the
                // same load does not run showWebView again.
                if (!pageFinishedHandled) {
                    pageFinishedHandled = true;
                    // A zero delay still defers showWebView to a later turn of the handler's
                    // message queue instead of running it inside this callback.
                    handler.postDelayed(this::showWebView, 0);
                }
            }

            // Undoes onPageStarted: hides the progress overlay and makes the web view visible.
            private void showWebView() {
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }

            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // the default handling cancels the request
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors are only logged, with an empty message; the visible state is left to
                // onPageFinished or the timeout.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });


    }

    /**
     * Removing first keeps at most one timeout pending, so repeated page starts push the deadline
     * to 90 seconds after the latest start.
     */
    private void startLoadTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(hideLoadingRunnable);
        handler.postDelayed(hideLoadingRunnable, 90000);
    }

    /**
     * How many fallback ad IDs this chain has tried; reset to 0 on success and after the last
     * fallback fails.
     */
    int adRetryCount = 0;

    /**
     * Loads a banner with the given ID and, on failure, retries with the fallback IDs. Example:
     * retry_0 fails, count becomes 1 and retry_1 loads; that fails, count becomes 2 and retry_2
     * loads; that fails, 2 < 2 is false, so count resets and the chain stops after three IDs.
     */
    private void loadBannerAd(String adsId) {
        if (BuildFlags.adsEnabled) {
            // The banner is kept in the shared static BannerHolder.radarBanner rather than in this
            // activity, until onDestroy clears it.
            BannerHolder.radarBanner = AdManager.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    if (BannerHolder.radarBanner != null) {
                        BannerHolder.radarBanner.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + adRetryCount + "\n---");
                    if (adRetryCount < 2) {
                        // Takes the failed banner out of its layout before a new banner replaces
                        // it in BannerHolder.radarBanner.
                        if (BannerHolder.radarBanner != null && BannerHolder.radarBanner.getParent() != null) {
                            ((ViewGroup) BannerHolder.radarBanner.getParent()).removeView(BannerHolder.radarBanner);
                        }

                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBannerAd(RadarActivity.this.getString(R.string.banner_radar_retry_1));
                        } else if (adRetryCount == 2) {
                            loadBannerAd(RadarActivity.this.getString(R.string.banner_radar_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adRetryCount = 0;
                    if (BannerHolder.radarBanner != null) {
                        BannerHolder.radarBanner.setVisibility(View.VISIBLE);
                    }
                    // Places the loaded banner into llAdsRadar.
                    AdManager.attachAdView(llAdsRadar, BannerHolder.radarBanner);
                }
            });
        }
    }

    /**
     * Hides the gift button and starts the banner chain at the first ID.
     */
    public void initBannerAd() {
        btnRadarGift.setVisibility(View.GONE);
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }

    /**
     * Stops loading and clears the handler so that the timeout and showWebView cannot run after
     * destruction. It clears the shared banner only if this activity created it, detaches the
     * presenter and destroys the web view last. Exceptions are swallowed so super.onDestroy always
     * runs.
     */
    @Override
    protected void onDestroy() {
        try {
            webViewRadar.stopLoading();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (BannerHolder.radarBanner != null && BannerHolder.radarBanner.getContext() == this) {
                BannerHolder.radarBanner = null;
            }
            this.presenter.detachView();
            webViewRadar.destroy();
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

}
