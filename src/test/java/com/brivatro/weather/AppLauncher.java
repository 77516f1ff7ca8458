package com.brivatro.weather;

import android.view.View;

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
 * screen once its page shows the fix's own forecast; prints the settings screen's texts, the home
 * screen's place and its page's texts, and writes target/screenshots/home.png.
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

        print("Settings", Robolectric.buildActivity(SettingActivity.class).setup().get().getWindow().getDecorView());
        MainActivity main = Device.startHome();
        // the page first shows the IP lookup's place, then the fix's own place and forecast
        Device.until(() -> Device.showsWeatherOf(main, "48.8566,2.3522"));
        print("Home: " + Device.title(main), Device.page(main));
        File png = new File("target/screenshots/home.png");
        Device.screenshot(main, png);
        System.out.println("Home screen picture: " + png.getAbsolutePath());
    }

    private static void print(String screen, View view) {
        System.out.println("== " + screen + " ==");
        for (String text : Device.texts(view)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
