package com.brivatro.weather;

import android.app.Activity;

import com.brivatro.weather.activities.SettingActivity;
import com.brivatro.weather.forecast.channel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a fresh install would (mvn -q test -Dtest=AppLauncher): the stand-in server,
 * the location permission and a fix in Paris, the settings screen and its Done, then the home
 * screen; prints each screen's texts and writes target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Device.grantLocation();
        Device.fixAt(48.8566, 2.3522);

        print("Settings", Robolectric.buildActivity(SettingActivity.class).setup().get());
        MainActivity main = Device.startHome();
        Device.until(() -> Device.text(Device.page(main), R.id.tvSummary).length() > 0);
        print("Home", main);
        File png = new File("target/screenshots/home.png");
        Device.screenshot(main, png);
        System.out.println("Home screen picture: " + png.getAbsolutePath());
    }

    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen + " ==");
        for (String text : Device.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
