// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), not available here: an empty request value.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

    /** Returned to listeners of every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** The outcome of every stand-in load: {@code listener}, if any, hears "no fill" on the main looper, later. */
    static void reportNoFill(AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
        }
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
