/*
 * Exercises the HTTP layer against the local server started before each test. HttpRequest,
 * WeatherClient and LocationClient each send a request whose outcome lands in a Reply, and
 * TestServer.await runs the main looper until that Reply is marked done. The recorded body is then
 * parsed with Gson or NetworkUtils. The tests check that two places give distinct weather, that
 * searches and reverse lookups return matching places, that the IP lookup names a city and
 * country, and that HTTP errors and unreadable bodies reach the error path.
 */
package com.brivatro.weather.network;

import com.brivatro.weather.TestServer;
import com.brivatro.weather.forecast.channel.models.LocationNetwork;
import com.brivatro.weather.forecast.channel.network.LocationClient;
import com.brivatro.weather.forecast.channel.network.RequestListener;
import com.brivatro.weather.forecast.channel.network.WeatherClient;
import com.brivatro.weather.models.CurrentLocation.Components;
import com.brivatro.weather.models.CurrentLocation.CurrentLocation;
import com.brivatro.weather.models.Location.Address;
import com.brivatro.weather.models.Location.ResultSearch;
import com.brivatro.weather.models.Weather.WeatherEntity;
import com.brivatro.weather.utils.NetworkUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    /** Records what a request hands back, through either callback interface. */
    static class Reply implements WeatherCallback, RequestListener {
        /**
         * Holds the last callback's values. done is what await polls, and because callbacks run on
         * the main looper during await's idle, the key set after done in onRequestReply is already
         * in place when await returns.
         */
        RequestType type;
        String body;
        String key;
        int code;
        boolean done;

        @Override
        public void onRequestSuccess(RequestType requestType, String response) {
            type = requestType;
            body = response;
            done = true;
        }

        @Override
        public void onRequestError(RequestType requestType, int statusCode, String message) {
            type = requestType;
            code = statusCode;
            key = message;
            done = true;
        }

        /**
         * Both interfaces feed the same fields. A reply is a success that also carries the request
         * key, and a failure stores its key or message in key.
         */
        @Override
        public void onRequestReply(RequestType requestType, String body, String key) {
            onRequestSuccess(requestType, body);
            this.key = key;
        }

        @Override
        public void onRequestFailed(RequestType requestType, int code, String keyOrMessage) {
            onRequestError(requestType, code, keyOrMessage);
        }
    }

    @Before
    public void startServer() {
        TestServer.start();
    }

    /**
     * Sends a request with the tag "test" and blocks until either callback fires, failing after
     * ten seconds.
     */
    private static Reply get(String url, RequestType type) {
        Reply reply = new Reply();
        new HttpRequest().sendRequest(url, "test", false, reply, type);
        TestServer.await(() -> reply.done);
        return reply;
    }

    private static WeatherEntity weatherAt(double lat, double lng) {
        Reply reply = new Reply();
        WeatherClient client = new WeatherClient(reply);
        // The key is built by concatenating doubles, e.g. "21.0285,105.8542", and must come back
        // unchanged in onRequestReply.
        client.setRequestKey(lat + "," + lng);
        client.requestWeather(lat, lng, 0L);
        TestServer.await(() -> reply.done);
        assertEquals(RequestType.WEATHER_REQUEST, reply.type);
        assertEquals(lat + "," + lng, reply.key);
        return NetworkUtils.parseWeatherEntity(reply.body);
    }

    @Test
    public void weatherOfTwoPlacesParsesIntoDifferentEntities() {
        WeatherEntity hanoi = weatherAt(21.0285, 105.8542);
        WeatherEntity oslo = weatherAt(59.9139, 10.7522);
        for (WeatherEntity entity : new WeatherEntity[]{hanoi, oslo}) {
            // Each place needs at least 25 hourly and 7 daily entries, and a first day whose
            // sunrise comes before its sunset.
            assertTrue(entity.getHourly().getData().size() >= 25);
            assertTrue(entity.getDaily().getData().size() >= 7);
            assertTrue(entity.getDaily().getData().get(0).getSunriseTime() < entity.getDaily().getData().get(0).getSunsetTime());
        }
        assertEquals("21.0285", hanoi.getLatitude());
        assertNotEquals(hanoi.getTimezone(), oslo.getTimezone());
        // Different current and fourth-hourly temperatures show that each request reached the
        // server with its own coordinates instead of sharing one reply.
        assertNotEquals(hanoi.getCurrently().getTemperature(), oslo.getCurrently().getTemperature(), 0.01);
        assertNotEquals(hanoi.getHourly().getData().get(3).getTemperature(), oslo.getHourly().getData().get(3).getTemperature(), 0.01);
    }

    @Test
    public void placeSearchByPartOfANameListsMatchingPlaces() {
        // Every result must contain "san" in any letter case and carry a non-zero latitude.
        Reply reply = get(UrlBuilder.buildSearchAddressUrl("San"), RequestType.LOCATION_REQUEST);
        ResultSearch result = new Gson().fromJson(reply.body, ResultSearch.class);
        assertTrue(result.getResults().size() >= 2);
        for (Address address : result.getResults()) {
            assertTrue(address.getFormatted_address().toLowerCase().contains("san"));
            assertNotEquals(0, address.getGeometry().getLocation().getLat(), 0.0);
        }
    }

    @Test
    public void reverseLookupNamesTheNearestPlace() {
        // 48.86, 2.35 must resolve to a first result starting with "Paris" that has a country
        // component named France.
        Reply reply = get(UrlBuilder.buildAddressUrl(48.86, 2.35), RequestType.ADDRESS_DETAILS);
        CurrentLocation location = new Gson().fromJson(reply.body, CurrentLocation.class);
        assertTrue(location.getResults().get(0).getFormatted_address().startsWith("Paris"));
        boolean country = false;
        for (Components c : location.getResults().get(0).address_components) {
            // |= keeps the flag true once any component has matched.
            country |= c.types.contains("country") && c.long_name.equals("France");
        }
        assertTrue(country);
    }

    @Test
    public void ipLookupGivesCityAndCountry() {
        Reply reply = new Reply();
        LocationClient client = new LocationClient(reply);
        client.requestCurrentLocation(null);
        // isRequesting is true from the call until the reply arrives, and false after it.
        assertTrue(client.isRequesting());
        TestServer.await(() -> reply.done);
        assertFalse(client.isRequesting());
        assertEquals(RequestType.CURRENT_LOCATION_IP, reply.type);
        assertTrue(reply.body.contains("country_code"));
        LocationNetwork place = new Gson().fromJson(reply.body, LocationNetwork.class);
        assertFalse(place.getCity().isEmpty());
        assertFalse(place.getCountry().isEmpty());
    }

    @Test
    public void failuresReachTheErrorCallback() {
        // The altered IP lookup URL must be answered with 404. The error callback gets back the
        // request type passed in and leaves body null.
        Reply reply = get(UrlBuilder.buildLocationIpUrl().replace("ip", "nope"), RequestType.WIDGET_WEATHER);
        assertEquals(RequestType.WIDGET_WEATHER, reply.type);
        assertEquals(404, reply.code);
        assertNull(reply.body);

        Reply weather = new Reply();
        // Latitude 91 lies outside the valid range, and the failure must arrive as 400 with a
        // non-empty message stored in key.
        new WeatherClient(weather).requestWeather(91, 0, 0L);
        TestServer.await(() -> weather.done);
        assertEquals(400, weather.code);
        assertTrue(weather.key != null && !weather.key.isEmpty());

        // Input that is not JSON parses to null rather than throwing.
        assertNull(NetworkUtils.parseWeatherEntity("<html>not json</html>"));
    }
}
