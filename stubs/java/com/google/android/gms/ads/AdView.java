// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), not available here: an empty banner view that never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad server here: the listener hears "no fill" on the main looper, after this call returns. */
    public void loadAd(AdRequest request) {
        AdRequest.reportNoFill(adListener);
    }
}
