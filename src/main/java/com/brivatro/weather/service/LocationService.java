/*
 * Resolves the device's current position into a readable address and stores it as the app's
 * current-location address. Each start command connects a Google Play services location client,
 * which asks for one high-accuracy fix once connected. Each fix is handed to
 * FetchAddressIntentService together with AddressResultReceiver. A non-empty result is saved
 * directly, while an empty or failed result falls back to a network geocoding request whose JSON
 * reply is parsed, saved, added to the stored places and announced to widgets. The shared location
 * field must be set before any address step runs, since every save path reads its coordinates.
 */
package com.brivatro.weather.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brivatro.weather.R;
import com.brivatro.weather.database.PreferenceHelper;
import com.brivatro.weather.models.CurrentLocation.AddressLocation;
import com.brivatro.weather.models.CurrentLocation.Components;
import com.brivatro.weather.models.CurrentLocation.CurrentLocation;
import com.brivatro.weather.models.GeoPlace;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.Geometry;
import com.brivatro.weather.network.HttpRequest;
import com.brivatro.weather.network.RequestType;
import com.brivatro.weather.network.UrlBuilder;
import com.brivatro.weather.network.WeatherCallback;
import com.brivatro.weather.utils.NetworkUtils;
import com.brivatro.weather.utils.PlaceStore;
import com.brivatro.weather.widgets.WidgetsProvider;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocationService extends Service implements Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnLocationChangedListener, WeatherCallback {
    /**
     * Set to the service itself in onCreate and used for preferences, the API client builder and
     * permission checks, so it is null until onCreate has run.
     */
    Context context;

    /**
     * Built in onCreate and rebuilt by connectClient only when missing, so the same client is
     * reused across start commands.
     */
    private GoogleApiClient googleApiClient;
    private AddressResultReceiver addressResultReceiver;
    /**
     * Last fix from onLocationChanged; every address save reads its latitude and longitude, and
     * the receiver does nothing while it is null.
     */
    protected Location location;
    /**
     * Set when a reverse-geocoding fetch starts and cleared when the receiver gets any result;
     * onConnected starts the fetch again while it is still set, for example when the client
     * reconnects before the earlier result arrived.
     */
    protected boolean addressRequested = false;

    /**
     * Registered for PROVIDERS_CHANGED_ACTION in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver providerReceiver = new LocationProviderReceiver(this);

    /** Starts (or restarts) the service; each start looks the position up anew. */
    public static void startLocationService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * Parses in two steps, first into a generic JsonObject and then into CurrentLocation using the
     * type from CurrentLocationTypeToken; any parse error is printed and yields null, which
     * onRequestSuccess treats like an empty result.
     */
    private CurrentLocation parseCurrentLocation(String response) {
        CurrentLocation currentLocation = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            Type currentLocationType = new CurrentLocationTypeToken().getType();
            currentLocation = gson.fromJson(jsonObject,
                    currentLocationType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentLocation;
    }

    /**
     * Walks the components in their listed order and joins every first-level administrative area
     * and country, e.g. Ontario (administrative_area_level_1) followed by Canada (country) gives
     * "Ontario, Canada". Any exception while walking, such as a null component list, returns the
     * result's full formatted address instead.
     */
    private String buildAddressString(AddressLocation resultCurrent) {
        String address = "";
        try {
            StringBuilder strReturnedAddress = new StringBuilder();
            ArrayList<Components> addresArr = resultCurrent.address_components;
            for (int i = 0; i < addresArr.size(); i++) {
                if (addresArr.get(i).types.contains("administrative_area_level_1")) {
                    strReturnedAddress.append(addresArr.get(i).long_name);
                }
                if (addresArr.get(i).types.contains("country")) {
                    strReturnedAddress.append(", ").append(addresArr.get(i).long_name);
                }
            }
            address = strReturnedAddress.toString();
            address = address.trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            address = resultCurrent.getFormatted_address();
        }
        return address;
    }

    /**
     * Network fallback used when the geocoding service returns nothing or an error. When no
     * network is available it does nothing, so no address is saved for this fix. The reply arrives
     * in onRequestSuccess or onRequestError tagged ADDRESS_DETAILS.
     */
    private void sendAddressRequest(double lat, double lon){
        if (NetworkUtils.isNetworkAvailable(this)) {

            DebugLog.loge("sendRequest sendRequest sendRequest");

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.sendRequest(UrlBuilder.buildAddressUrl(lat, lon), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
        }
    }

    /**
     * Drops any live connection before connecting, so each start command gets a fresh connect and,
     * through onConnected, a new single location request.
     */
    final void connectClient() {
        disconnectClient();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        googleApiClient.connect();
    }

    private void disconnectClient() {
        // Only a connected client is disconnected; a client that is still connecting is left
        // alone.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Explicit broadcast to WidgetsProvider with its update action so home-screen widgets redraw
     * the newly saved address.
     */
    private void sendWidgetUpdate() {
        Intent forceWidgetUpdateInetnt = new Intent(this, WidgetsProvider.class);
        forceWidgetUpdateInetnt.setAction("tohsoft.com.widgetsexample.intent.action.ACTION_UPDATE");
        sendBroadcast(forceWidgetUpdateInetnt);
    }

    /**
     * Does nothing before the first fix arrives.
     */
    final void fetchAddressIfLocated() {
        if (location != null) requestAddressFetch();
    }

    /**
     * Used when the network lookup fails. It stores the current coordinates under
     * KEY_OBJECT_ADDRESS with a string resource as the label, then notifies listeners and widgets
     * as a successful lookup would. It needs location to be set, which holds because the network
     * request is only sent from the receiver once location is known.
     */
    private void saveDefaultAddress() {
        Address address = new Address();
        Geometry geometry = new Geometry(new com.brivatro.weather.models.Location.Location(location.getLatitude(), location.getLongitude()));
        address.setFormatted_address(getString(R.string.txt_advertisement));
        address.setGeometry(geometry);

        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
        Intent intent = new Intent("com.dailyforecast.weather.location.service");
        sendBroadcast(intent);
        sendWidgetUpdate();
    }

    /**
     * Registers this service for connection callbacks and failures and adds the location API;
     * connect is only called from connectClient and onConnectionSuspended.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String message) {
        // Only address lookups fall back to the default address; errors for other request types
        // are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS){
            saveDefaultAddress();
            return;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            // A null or empty reply leaves the stored address untouched and sends no broadcast.
            if (response != null && !response.isEmpty()) {

                CurrentLocation currentLocation = parseCurrentLocation(response);
                // Only the first geocoding result is used.
                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    String addressFull = currentLocation.getResults().get(0).getFormatted_address();
                    String addressShort = buildAddressString(currentLocation.getResults().get(0));

                    // When full addresses are disabled, the short state-and-country form replaces
                    // the full one in both the saved address and the place's full name.
                    if (!NetworkUtils.isFullAddressEnabled(context)) {
                        addressFull = addressShort;
                    }

                    // Save current address
                    Address address = new Address();
                    Geometry geometry = new Geometry(new com.brivatro.weather.models.Location.Location(location.getLatitude(), location.getLongitude()));
                    address.setFormatted_address(addressFull);
                    address.setGeometry(geometry);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                    Intent intent = new Intent("com.dailyforecast.weather.location.service");
                    sendBroadcast(intent);
                    sendWidgetUpdate();

                    // Add current location to the saved places
                    DecimalFormat df = new DecimalFormat("#.####");
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = addressFull;
                    place.short_address_name = addressShort;
                    PlaceStore.savePlace(this, place);
                } else {
                    // With no usable results the location broadcast is still sent, but nothing is
                    // saved.
                    Intent intentEmpty = new Intent("com.dailyforecast.weather.location.service");
                    sendBroadcast(intentEmpty);
                }
            }
        }
    }

    /**
     * Returns true only when both fine and coarse location are granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context ctx) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports only the GPS provider's setting; network-based location is not considered.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The fetch is marked pending before it starts, so a reconnect before the result arrives
     * repeats it in onConnected.
     */
    public void requestAddressFetch() {
        addressRequested = true;
        startFetchAddressService();
    }

    /**
     * Passes the receiver and the current location as extras; location is still null if this runs
     * before the first fix.
     */
    protected void startFetchAddressService() {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.brivatro.weather.RECEIVER", addressResultReceiver);
        intent.putExtra("com.brivatro.weather.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without permission no fix is requested, but a pending address fetch is still repeated
        // below.
        if (hasLocationPermission(context)) {
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(10 * 1000);
            request.setFastestInterval(1000);
            // One update ends the request, so the ten-second interval and one-second fastest
            // interval only govern the wait for that first fix.
            request.setNumUpdates(1);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
        } else {
            DebugLog.loge("Location permission not granted");
        }
        if (addressRequested) {
            requestAddressFetch();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is not retried here; the next start command connects again.
        disconnectClient();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting leads to onConnected again, which requests a new fix.
        googleApiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before buildGoogleApiClient, which passes context to the builder.
        context = this;

        // The Handler binds to the thread running onCreate, so results are delivered on that
        // thread.
        addressResultReceiver = new AddressResultReceiver(this, new Handler());
        buildGoogleApiClient();

        registerReceiver(providerReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectClient();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors take the same fallback as address errors in onRequestError.
        saveDefaultAddress();
    }

    @Override
    public void onLocationChanged(android.location.Location newLocation) {
        // Null fixes are ignored; each valid fix replaces location and starts a new address fetch.
        if (newLocation != null) {
            location = newLocation;
            requestAddressFetch();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reconnecting on every start is what triggers a fresh location request.
        connectClient();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the outer service's location and sends broadcasts and network requests through it.
     */
    class AddressResultReceiver extends ResultReceiver {
        final LocationService service;

        public AddressResultReceiver(LocationService locationService, Handler handler) {
            super(handler);
            service = locationService;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, whatever the outcome, so onConnected does not repeat a fetch that has
            // already answered.
            service.addressRequested = false;
            String addressStr = resultData.getString("com.brivatro.weather.RESULT_DATA_KEY");
            if (location != null) {
                // Code 0 with a non-empty string counts as success and is saved directly; an empty
                // string or any other code falls back to the network lookup.
                if (resultCode == 0) {
                    if (addressStr != null && !addressStr.isEmpty()) {
                        // Save current address
                        Address address = new Address();
                        address.setFormatted_address(addressStr);
                        address.setGeometry(new Geometry(new com.brivatro.weather.models.Location.Location(location.getLatitude(),
                                location.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        Intent intent = new Intent("com.dailyforecast.weather.location.service");
                        sendBroadcast(intent);

                    } else {
                        sendAddressRequest(location.getLatitude(), location.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressStr);
                    sendAddressRequest(location.getLatitude(), location.getLongitude());
                }
            }
        }
    }
}
