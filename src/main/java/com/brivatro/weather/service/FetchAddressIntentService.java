/*
 * Reverse-geocodes one Location from the intent and reports a single address string to the
 * ResultReceiver from the same intent, with code 0 for an address and 1 for an error text. The
 * geocoder is asked for one match. If it returns none, a place that PlaceStore cached earlier
 * under the same coordinates, rounded to four decimals, is used instead. Each fresh match is
 * written to that cache, and NetworkUtils.isShowFullAddress decides whether the full or the short
 * form is sent.
 */
package com.brivatro.weather.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.brivatro.weather.models.GeoPlace;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.utils.PlaceStore;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Puts the text under the RESULT_DATA_KEY extra; resultReceiver must already be read from the
     * intent before this runs.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.brivatro.weather.RESULT_DATA_KEY", message);
        this.resultReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Starts as the service-unavailable text, so an IOException from the geocoder leaves this
        // message in place.
        String errorMessage = "Service not available";
        List<Address> addresses = null;
        Location location = intent.getParcelableExtra("com.brivatro.weather.LOCATION_DATA_EXTRA");
        this.resultReceiver = intent.getParcelableExtra("com.brivatro.weather.RECEIVER");
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // Cleared only after a successful call, even if the list is empty; an empty message
            // later selects "No address found".
            errorMessage = "";
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
            // Thrown for out-of-range coordinates; addresses stays null, so the cache-then-error
            // path below runs.
            errorMessage = "Invalid latitude longitude";
        }
        // Rounds to at most four decimals and drops trailing zeros, so 40.712776 becomes "40.7128"
        // and 12.5 stays "12.5". The cache read and the cache write both use it, so their keys
        // match.
        DecimalFormat df = new DecimalFormat("#.####");
        String fullAddress;
        String shortAddress;
        if (addresses == null || addresses.size() == 0) {
            // Fall back to a previously stored place for these coordinates
            GeoPlace place = PlaceStore.getPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
            // A cache hit is reported with success code 0 even though geocoding failed.
            if (place != null) {
                if (NetworkUtils.isShowFullAddress(this)) {
                    deliverResult(0, place.full_address_name);
                } else {
                    deliverResult(0, place.short_address_name);
                }
            } else if (errorMessage.isEmpty()) {
                deliverResult(1, "No address found");
            } else {
                deliverResult(1, errorMessage);
            }
        } else {
            // There is at most one match because the request asked for a single result.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            ArrayList<String> shortFragments = new ArrayList<>();
            try {
                // Every line from index 0; on current platforms line 0 holds the whole address.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
            } catch (Exception e) {
            }
            // The short form is the last two lines, when there are at least two; otherwise it is
            // empty.
            if (addressFragments.size() >= 2) {
                shortFragments.add(addressFragments.get(addressFragments.size() - 2));
                shortFragments.add(addressFragments.get(addressFragments.size() - 1));
            }
            // For example, lines "12 Main St", "Springfield", "USA" give the full form "12 Main
            // St, Springfield, USA" and the short form "Springfield, USA".
            fullAddress = TextUtils.join(", ", addressFragments);
            shortAddress = TextUtils.join(", ", shortFragments);
            if (NetworkUtils.isShowFullAddress(this)) {
                deliverResult(0, fullAddress);
            } else {
                deliverResult(0, shortAddress);
            }
            // Both forms are cached after delivery, under the same rounded coordinates the
            // fallback lookup uses.
            GeoPlace place = new GeoPlace();
            place.latitude = df.format(location.getLatitude());
            place.longitude = df.format(location.getLongitude());
            place.full_address_name = fullAddress;
            place.short_address_name = shortAddress;
            PlaceStore.savePlace(this, place);
        }
    }
}
