package com.brivatro.weather.forecast.channel.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates the app's ads and starts loading them; the listener hears how the load went.
 */
public final class AdManager {
    public static final AdRequest defaultAdRequest = new AdRequest.Builder().build();

    private AdManager() {
    }

    public static AdView createBanner(Context context, String unitId, AdListener listener) {
        return createAdView(context, unitId, AdSize.BANNER, listener);
    }

    public static AdView createMediumRectangleBanner(Context context, String unitId, AdListener listener) {
        return createAdView(context, unitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static InterstitialAd createInterstitialAd(Context context, String unitId, AdListener listener) {
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(unitId);
        ad.setAdListener(listener);
        ad.loadAd(defaultAdRequest);
        return ad;
    }

    /**
     * Puts the ad view into the container, taking it out of its old parent first; a null view
     * leaves the container as it is.
     */
    public static void attachAdView(LinearLayout container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        if (adView.getParent() == container) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }

    private static AdView createAdView(Context context, String unitId, AdSize size, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(unitId);
        adView.setAdSize(size);
        adView.setAdListener(listener);
        adView.loadAd(defaultAdRequest);
        return adView;
    }
}
