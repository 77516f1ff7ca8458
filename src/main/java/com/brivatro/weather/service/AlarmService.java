/*
 * Background worker that, on each start, picks one saved address, requests its weather and posts a
 * notification with the current temperature and summary. onHandleIntent calls fetchWeather, which
 * chooses the address, sets the title, and issues a NOTIFI_WEATHER request with this service as
 * the callback when coordinates and network are available. onRequestSuccess parses the response
 * into the weather field and then builds the notification. Both error callbacks are empty, so a
 * failed request posts nothing.
 */
package com.brivatro.weather.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.MainActivity;
import com.brivatro.weather.database.Preference;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Weather.Currently;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.WeatherCallback;
import com.brivatro.weather.network.WeatherRequest;
import com.brivatro.weather.utils.NetworkUtils;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback {
    private Address address;
    private String title;
    private WeatherEntity weather;

    public AlarmService() {
        super("AlarmService");
        this.address = new Address();
    }

    private void showWeatherNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Skips the notification entirely when parsing produced no entity.
        if (this.weather != null) {
            Currently cur = this.weather.getCurrently();
            // The temperature is converted with NetworkUtils.toCelsius and rounded, so a converted
            // 20.6 becomes 21 and the text reads "21°C (…)", with the localized summary in the
            // brackets.
            String content = Math.round(NetworkUtils.toCelsius(cur.getTemperature())) + "°C (" + NetworkUtils.getSummaryText(cur.getSummary(), this) + ")";
            // The icon follows the response's icon code; the notify call uses id 1100 with
            // FLAG_CANCEL_CURRENT, so each run replaces both the previous alarm notification and
            // its pending intent.
            int icon = NetworkUtils.getIconResource(cur.getIcon());
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1100, new NotificationCompat.Builder(this, NotificationService.channel(this, "alarm", R.string.lbl_daily_alarm, NotificationManager.IMPORTANCE_DEFAULT)).setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)).setContentTitle(this.title).setContentText(content).setDefaults(NotificationCompat.DEFAULT_ALL).setSmallIcon(icon).build());
        }
    }

    private void fetchWeather() {
        // This flag picks the source: the stored current-location object when true, otherwise the
        // first entry of the saved address list.
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new AddressTypeToken().getType();
        // Reset first so an address from an earlier run cannot carry over when neither source
        // yields an entry.
        this.address = null;
        if (isCurrentLocation) {
            this.address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (!(Preference.getAndress(this) == null || Preference.getAndress(this).size() == 0)) {
            this.address = Preference.getAndress(this).get(0);
        }
        // With no address at all, any earlier notification with the same id 1100 is removed.
        if (this.address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // Coordinates are read only when geometry and its location both exist; otherwise nothing
        // is requested and no notification follows.
        if (this.address != null && this.address.getGeometry() != null && this.address.getGeometry().getLocation() != null) {
            // The formatted address becomes the notification title once the response arrives.
            this.title = this.address.getFormatted_address();
            double lon = this.address.getGeometry().getLocation().getLng();
            double lat = this.address.getGeometry().getLocation().getLat();
            // Without a network connection the run ends with no request and no notification.
            if (NetworkUtils.isNetworkAvailable(this)) {
                new WeatherRequest(RequestType.NOTIFI_WEATHER, this).requestWeather(lat, lon, 0L);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchWeather();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestSuccess(RequestType req, String response) {
        // Only NOTIFI_WEATHER responses are handled, matching the type fetchWeather sends.
        if (req.equals(RequestType.NOTIFI_WEATHER)) {
            this.weather = NetworkUtils.parseWeather(response);
            showWeatherNotification();
        }
    }

    @Override
    public void onRequestError(RequestType req, int err, String message) {
    }
}
