/*
 * Decides, on each broadcast, whether to restart the LockScreen service. The phone call state is
 * first copied into the ringing and inCall flags, but only while the phone state permission is
 * held; otherwise the flags keep what this instance last stored, which is false on a new instance.
 * The service is restarted only for screen-on or boot-completed broadcasts, and only when the lock
 * screen is available, no call is ringing or active, and the KEY_LOCK_SCREEN preference is on.
 * Every other case goes to DialogUtils.handleLockScreenSkipped.
 */
package com.brivatro.weather.forecast.channel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brivatro.weather.forecast.channel.utils.DialogUtils;
import com.brivatro.weather.forecast.channel.utils.PermissionHelper;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.service.LockScreen;
import com.utility.DebugLog;

public class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * Written by onReceive from the call state. An OFFHOOK state clears it along with setting
     * inCall, so a ringing call that is answered counts only as in a call.
     */
    public volatile boolean ringing = false;
    public volatile boolean inCall = false;

    private PreferenceHelper preferences = new PreferenceHelper();

    public ScreenStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Without the permission the switch is skipped, so a call that began while the permission
        // was missing does not block the restart below.
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    ringing = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    inCall = true;
                    ringing = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    ringing = false;
                    inCall = false;
                    break;
                default:
                    break;
            }
        }

        // The else branch also takes every other action, such as screen-off, so skipping is
        // reported for those broadcasts as well.
        if (DialogUtils.isLockScreenAvailable(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !inCall && !ringing && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockScreenIntent = new Intent(context, LockScreen.class);
                // Stopping first makes the following start create the service again, instead of
                // only delivering another start to a running instance.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            DialogUtils.handleLockScreenSkipped(context);
        }

    }
}
