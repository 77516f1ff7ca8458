package com.brivatro.weather.forecast.channel.weather;

import com.google.android.gms.ads.AdView;

/**
 * The radar screen's banner, until the screen that built it is destroyed.
 */
public final class BannerHolder {
    public static AdView radarBanner;

    private BannerHolder() {
    }
}
