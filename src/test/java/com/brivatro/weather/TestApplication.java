package com.brivatro.weather;

import com.brivatro.weather.network.BaseApplication;

/**
 * The app as the tests start it (robolectric.properties): its background reads are counted, and
 * the work it still has under way when a test ends is dropped, so that none of it reaches the next test.
 */
public class TestApplication extends BaseApplication {

    @Override
    public void onCreate() {
        Device.countReads();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Device.dropWork();
        super.onTerminate();
    }
}
