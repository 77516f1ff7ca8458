/*
 * Holds app-wide switches as public static booleans: adsEnabled is true and the other five flags
 * are false.
 */
package com.brivatro.weather.forecast.channel;

public final class BuildFlags {
    public static final boolean featureA = Boolean.parseBoolean("false");
    public static final boolean featureB = Boolean.parseBoolean("false");
    public static final boolean adsEnabled = Boolean.parseBoolean("true");
    public static final boolean featureD = Boolean.parseBoolean("false");
    public static final boolean skipOpenAppAd = false;
    public static final boolean useTestAds = false;
}
