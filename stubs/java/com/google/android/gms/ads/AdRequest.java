// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), not available here: an empty request value.
package com.google.android.gms.ads;

public final class AdRequest {

    /** Returned to listeners of every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
