// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), not available here: the two banner sizes used.
package com.google.android.gms.ads;

public final class AdSize {

    /** 320x50 dp. */
    public static final AdSize BANNER = new AdSize();
    /** 300x250 dp. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
