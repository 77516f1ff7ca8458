package com.brivatro.weather.forecast.channel.utils;

import android.view.View;
import android.widget.LinearLayout;

import com.utility.DebugLog;

/**
 * Native ads of the home pages.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    /**
     * Native ads are not served in this build, so the container stays hidden instead of leaving
     * an empty slot.
     */
    public static void showNativeAd(LinearLayout container, String unitId) {
        if (container == null) {
            return;
        }
        container.setVisibility(View.GONE);
        DebugLog.logd("native ad not filled: " + unitId);
    }
}
