package com.brivatro.weather.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brivatro.weather.forecast.channel.service.ScreenStateReceiver;

/**
 * Keeps the lock screen armed while it runs: screen-on reaches only receivers registered at run
 * time, so ScreenStateReceiver is registered here and starts LockScreen when the screen turns on.
 */
public class ServiceLockScreen extends Service {
    private ScreenStateReceiver screenStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after it kills the process, so the lock screen stays armed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
