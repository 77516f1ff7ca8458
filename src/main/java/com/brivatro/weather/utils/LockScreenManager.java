/*
 * Reads and sets the lock screen flag in PreferenceHelper through one shared instance.
 */
package com.brivatro.weather.utils;

import android.content.Context;

import com.brivatro.weather.database.PreferenceHelper;

/**
 * Whether the lock screen is armed (the per-key boolean KEY_LOCK_SCREEN).
 */
public final class LockScreenManager {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final LockScreenManager instance = new LockScreenManager();

    private LockScreenManager() {
    }

    public static LockScreenManager getInstance() {
        return instance;
    }

    public boolean isEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * Only ever writes true; this class offers no way to clear the flag.
     */
    public void enable(Context context) {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
    }
}
