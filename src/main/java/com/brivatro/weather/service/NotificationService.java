package com.brivatro.weather.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.brivatro.weather.R;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.forecast.channel.database.ApplicationModules;
import com.brivatro.weather.forecast.channel.utils.WeatherUtils;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Location;
import com.brivatro.weather.models.Weather.Currently;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.WeatherCallback;
import com.brivatro.weather.network.WeatherRequest;

import java.util.List;

/**
 * The ongoing weather notification (id 1122). Each start (the alarm repeats every 30 minutes)
 * fetches the weather of the current place, or of the first saved place, and posts it; with no
 * place nothing is posted. The service stops once the reply is handled.
 */
public class NotificationService extends Service implements WeatherCallback {
    public static final int NOTIFICATION_ID = 1122;
    static final String CHANNEL_ID = "weather";

    /** The place of the last request; its name is the notification's title. */
    private Address address;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        address = null;
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            address = ApplicationModules.getCurrentAddress(this);
        }
        if (!hasLocation(address)) {
            List<Address> saved = Preference.getAndress(this);
            address = saved == null || saved.isEmpty() ? null : saved.get(0);
        }
        if (hasLocation(address)) {
            Location location = address.getGeometry().getLocation();
            new WeatherRequest(RequestType.NOTIFI_WEATHER, this).requestWeather(location.getLat(), location.getLng(), 0L);
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private static boolean hasLocation(Address address) {
        return address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null;
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        // A later start may have found no place meanwhile; then nothing is posted.
        WeatherEntity weather = WeatherUtils.parseWeather(response);
        if (address != null && weather != null && weather.getCurrently() != null) {
            showNotification(weather.getCurrently());
        }
        stopSelf();
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String message) {
        // The notification already shown stays until the next start.
        stopSelf();
    }

    /** "22°C (Clear)" or "72°F (Clear)" under the place's name; a tap opens the home screen. */
    private void showNotification(Currently currently) {
        String text = WeatherUtils.formatTemperature(this, currently.getTemperature()) + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, new NotificationCompat.Builder(this,
                channel(this, CHANNEL_ID, R.string.lbl_ongoing_notification, NotificationManager.IMPORTANCE_LOW))
                .setSmallIcon(WeatherUtils.getIconResource(currently.getIcon()))
                .setContentTitle(address.getFormatted_address())
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, piFlags))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build());
    }

    /** Makes sure the channel exists (Android 8+ drops a notification without one) and returns its id. */
    static String channel(Context context, String id, int name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(id, context.getString(name), importance));
        }
        return id;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
