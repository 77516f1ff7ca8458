// Stand-in for the maker's exit-ad library (com.brivatro.lib), not available here: never shows an exit ad.
package com.brivatro.lib;

import android.app.Activity;

public final class ExitAdController {

    private ExitAdController() {
    }

    /** Would be set once an exit ad was shown and closed (MainActivity polls it); none is ever shown. */
    public static boolean isExitAdRequested() {
        return false;
    }

    public static void setExitAdRequested(boolean requested) {
    }

    /**
     * Would show the exit ad for {@code adId}; there is none to show, so it returns false and the
     * caller takes its own exit path (the exit dialog).
     */
    public static boolean showExitAd(Activity activity, int type, String adId, String appLabel) {
        return false;
    }
}
