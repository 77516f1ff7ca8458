package com.brivatro.weather.forecast.channel.weather;

import com.google.android.gms.ads.AdView;

/**
 * The radar screen's banner, kept across the screen's instances.
 */
public final class BannerHolder {
    public static AdView radarBanner;

    private BannerHolder() {
    }
}
