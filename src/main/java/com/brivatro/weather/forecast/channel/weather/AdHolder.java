package com.brivatro.weather.forecast.channel.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The home screen's ads, kept across its instances.
 */
public final class AdHolder {
    public static AdView mainBannerAd;
    public static AdView dialogBannerAd;
    public static AdView pageBannerAd;
    public static InterstitialAd giftAd;
    /** Cleared when the lock screen is toggled from the home screen. */
    public static boolean lockAdPending = false;
    /** Ad-unit id of the exit ad. */
    public static String exitAdId = "ca-app-pub-0000000000000000/0000000000";
    /** Hears the home screen's minute ticks; never null (the default does nothing). */
    public static TimeTicker timeTicker = new TimeTicker() {
        @Override
        public void onTimeTick() {
        }
    };

    /** Called once a minute while the home screen is registered for ACTION_TIME_TICK. */
    public interface TimeTicker {
        void onTimeTick();
    }

    private AdHolder() {
    }
}
