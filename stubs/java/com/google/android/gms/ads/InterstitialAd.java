// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads), not available here: a full-screen ad that never fills.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad server here: the listener hears "no fill" on the main looper, after this call returns. */
    public void loadAd(AdRequest request) {
        AdRequest.reportNoFill(adListener);
    }

    /** Never loaded, since no load succeeds. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing loaded, so nothing to show (as the real class when not loaded). */
    public void show() {
    }
}
