// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), not available here: ad events, all optional.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Error code 3 is "no fill", the only outcome the stand-in ads report. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
