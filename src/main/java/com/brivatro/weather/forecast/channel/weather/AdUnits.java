package com.brivatro.weather.forecast.channel.weather;

/**
 * Ad-unit ids of the native ads on the home pages.
 */
public final class AdUnits {
    public static String nativeHome = "ca-app-pub-0000000000000000/0000000000";
    public static String nativeSecondary = "ca-app-pub-0000000000000000/0000000000";

    private AdUnits() {
    }
}
