/*
 * Stand-in server for the outside services the weather app calls: the weather forecast service
 * (Dark Sky shape), the geocoding service (Google Geocoding shape) and the IP-location service.
 * The real services cannot be reached here, so this plain-JDK server answers in their shape.
 * Forecasts are computed from the coordinates and the current time by a simple deterministic
 * climate model; places and IP ranges come from places.csv and ip-ranges.csv in stubs/server.
 *
 * Routes (GET): /forecast/{lat},{lng}   /geocode/json?latlng={lat},{lng}
 *               /geocode/json?address={text}   /ip[?ip=a.b.c.d]
 * Data directory: system property standin.data if set, else stubs/server (relative to the
 * working directory). Run alone, from the project's folder:
 * java stubs/server/com/brivatro/weather/standin/StandInServer.java [PORT]   (default 8089)
 */
package com.brivatro.weather.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
    record Place(String city, String state, String stateCode, String country, String countryCode,
                 double lat, double lng, ZoneId zone) {
        String address() { return city + ", " + state + ", " + country; }
    }
    record Range(long first, long last, String countryCode, String city, String country, double lat, double lng) {}
    record Spot(double lat, double lng, ZoneId zone) {}
    record Wx(double temp, double feels, double dew, double humidity, double pressure, double wind,
              double bearing, double cloud, int uv, double prob, double intensity, String type,
              String icon, String summary) {}

    private final HttpServer server;
    private final List<Place> places = new ArrayList<>();
    private final List<Range> ranges = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        Path dir = Path.of(System.getProperty("standin.data", "stubs/server"));
        for (String[] c : csv(dir.resolve("places.csv")))
            places.add(new Place(c[0], c[1], c[2], c[3], c[4], Double.parseDouble(c[5]),
                    Double.parseDouble(c[6]), ZoneId.of(c[7])));
        for (String[] c : csv(dir.resolve("ip-ranges.csv")))
            ranges.add(new Range(ipv4(c[0]), ipv4(c[1]), c[2], c[3], c[4],
                    Double.parseDouble(c[5]), Double.parseDouble(c[6])));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        // Start from a daemon thread so that the server's dispatcher thread is a daemon too.
        Thread starter = new Thread(s.server::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        try {
            start(port);
            System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
            Thread.currentThread().join();
        } catch (IOException e) {
            System.err.println("Cannot start: " + e);
            System.exit(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static List<String[]> csv(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        return lines.stream().skip(1).filter(l -> !l.isBlank()).map(l -> l.trim().split(",")).toList();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 405, obj("error", "method not allowed"));
            else if (path.startsWith("/forecast/")) send(ex, 200, forecast(path.substring(10)));
            else if (path.equals("/geocode/json")) geocode(ex, query(ex));
            else if (path.equals("/ip")) ip(ex, query(ex));
            else send(ex, 404, obj("error", "not found"));
        } catch (IllegalArgumentException e) {
            send(ex, 400, obj("error", "bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, obj("error", String.valueOf(e)));
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        StringBuilder sb = new StringBuilder();
        json(sb, body);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // ---- Geocoding and IP location ----

    private void geocode(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Place> found;
        try {
            if (q.containsKey("latlng")) {
                double[] ll = latLng(q.get("latlng"));
                Place p = nearest(ll);
                found = km(ll[0], ll[1], p.lat, p.lng) <= 500 ? List.of(p) : List.of();
            } else {
                String text = q.getOrDefault("address", "").trim().toLowerCase(Locale.ROOT);
                if (text.isEmpty()) throw new IllegalArgumentException("empty address");
                // Forward geocoding here is a case-insensitive substring match on "city, state,
                // country" among the listed places, capped at 10, not Google's address search.
                // Neither branch checks an API key, whereas Google answers REQUEST_DENIED without
                // one.
                found = places.stream().filter(p -> p.address().toLowerCase(Locale.ROOT).contains(text)).limit(10).toList();
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, obj("status", "INVALID_REQUEST", "results", List.of()));
            return;
        }
        List<Object> results = new ArrayList<>();
        for (Place p : found) results.add(obj(
                "formatted_address", p.address(),
                "geometry", obj("location", obj("lat", p.lat, "lng", p.lng)),
                "address_components", List.of(
                        obj("long_name", p.city, "short_name", p.city, "types", List.of("locality", "political")),
                        obj("long_name", p.state, "short_name", p.stateCode, "types", List.of("administrative_area_level_1", "political")),
                        obj("long_name", p.country, "short_name", p.countryCode, "types", List.of("country", "political")))));
        send(ex, 200, obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
    }

    private void ip(HttpExchange ex, Map<String, String> q) throws IOException {
        String ip = q.containsKey("ip") ? q.get("ip").trim() : ex.getRemoteAddress().getAddress().getHostAddress();
        long n = ipv4(ip);
        if (n < 0 && q.containsKey("ip")) throw new IllegalArgumentException("not an IPv4 address");
        for (Range r : ranges)
            if (n >= r.first && n <= r.last) {
                send(ex, 200, obj("ip", ip, "country_code", r.countryCode, "city", r.city, "country", r.country,
                        "latitude", r.lat, "longitude", r.lng));
                return;
            }
        send(ex, 404, obj("error", "not found"));
    }

    /** Dotted IPv4 address to a number, or -1 if it is not one. */
    private static long ipv4(String s) {
        String[] p = s.split("\\.");
        if (p.length != 4) return -1;
        long n = 0;
        for (String part : p) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) return -1;
            n = n * 256 + Integer.parseInt(part);
        }
        return n;
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        if (p.length != 2) throw new IllegalArgumentException("expected lat,lng");
        double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw new IllegalArgumentException("out of range");
        return new double[]{lat, lng};
    }

    /** The listed place nearest to {lat, lng}. */
    private Place nearest(double[] ll) {
        return places.stream().min(Comparator.comparingDouble(x -> km(ll[0], ll[1], x.lat, x.lng))).get();
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- Forecast: a deterministic climate model ----

    private Map<String, Object> forecast(String latLngText) {
        // The path here is only {lat},{lng}, while Dark Sky expects an API key before it, as
        // /forecast/{key}/{lat},{lng}. With a key segment, "KEY/1,2" splits into "KEY/1" and "2",
        // parseDouble throws, and handle answers 400.
        double[] ll = latLng(latLngText);
        Place near = nearest(ll);
        Spot s = new Spot(ll[0], ll[1], near.zone);
        Instant now = Instant.now();
        // Values come from the model below rather than observations. The pseudo-random parts
        // depend only on the coordinates rounded to a tenth of a degree and the time, so repeated
        // calls for the same hour give the same weather. The time zone is borrowed from the
        // nearest listed place, however far away it is.
        Wx c = at(s, now.getEpochSecond());
        ZonedDateTime local = now.atZone(s.zone);
        long hour = local.truncatedTo(ChronoUnit.HOURS).toEpochSecond();
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int i = 0; i < 49; i++) {
            Wx w = at(s, hour + i * 3600L);
            hours.add(obj("time", hour + i * 3600L, "summary", w.summary, "icon", w.icon, "temperature", w.temp,
                    "apparentTemperature", w.feels, "precipProbability", w.prob, "precipType", w.type,
                    "precipIntensity", w.intensity, "humidity", w.humidity, "windSpeed", w.wind));
        }
        List<Map<String, Object>> days = new ArrayList<>();
        LocalDate today = local.toLocalDate();
        for (int i = 0; i < 8; i++) days.add(day(s, today.plusDays(i)));
        // Latitude and longitude go out as JSON strings here, where Dark Sky gives numbers.
        return obj("latitude", String.valueOf(ll[0]), "longitude", String.valueOf(ll[1]),
                "timezone", s.zone.getId(), "offset", s.zone.getRules().getOffset(now).getTotalSeconds() / 3600.0,
                "currently", obj("time", now.getEpochSecond(), "summary", c.summary, "icon", c.icon,
                        "temperature", c.temp, "apparentTemperature", c.feels, "dewPoint", c.dew,
                        "humidity", c.humidity, "pressure", c.pressure, "windSpeed", c.wind,
                        "windBearing", c.bearing, "cloudCover", c.cloud, "uvIndex", c.uv,
                        "precipIntensity", c.intensity, "precipProbability", c.prob, "precipType", c.type),
                "hourly", obj("summary", mode(hours, "summary"), "icon", mode(hours, "icon"), "data", hours),
                "daily", obj("summary", mode(days, "summary"), "icon", mode(days, "icon"), "data", days),
                "flags", obj("sources", List.of("standin"), "units", "us"));
    }

    /** Weather at one instant. */
    private static Wx at(Spot s, long t) {
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(s.zone);
        LocalDate d = z.toLocalDate();
        long k = d.toEpochDay(), hk = t / 3600;
        double h = z.getHour() + z.getMinute() / 60.0;
        double a = Math.abs(s.lat), season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 200) / 365.25) * Math.signum(s.lat + 1e-9);
        // Annual mean falls with latitude; the seasons swing less in the (ocean-dominated) south.
        double mean = 81 - 0.2 * a - 0.01 * a * a + (s.lat >= 0 ? 0.4 : 0.2) * a * season + (daily(s, d, h, 1) - 0.5) * 12;
        double dayCloud = daily(s, d, h, 2);
        double cloud = clamp(dayCloud + (rnd(s, hk, 3) - 0.5) * 0.3, 0, 1);
        double temp = mean + (4 + 6 * (1 - dayCloud)) * Math.cos(2 * Math.PI * (h - 15) / 24);
        double humidity = clamp(0.3 + 0.6 * cloud + (rnd(s, hk, 4) - 0.5) * 0.1, 0.1, 1);
        double wind = (2 + 16 * daily(s, d, h, 5)) * (0.7 + 0.6 * rnd(s, hk, 6));
        double prob = cloud > 0.65 ? Math.min(1, (cloud - 0.65) / 0.3) : 0;
        double decl = declination(d.getDayOfYear()), lat = Math.toRadians(s.lat);
        double hourAngle = Math.toRadians(((t % 86400) / 3600.0 + s.lng / 15 - 12) * 15);
        double sinEl = Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(hourAngle);
        int uv = (int) Math.round(Math.max(0, 11 * sinEl) * (1 - 0.6 * cloud));
        String type = precipType(prob, temp);
        String[] look = look(cloud, prob, temp, wind, humidity, sinEl > 0);
        return new Wx(r2(temp), r2(feels(temp, wind, humidity)), r2(dewPoint(temp, humidity)), r2(humidity),
                r2(1013 + (0.5 - cloud) * 24 + (rnd(s, hk, 7) - 0.5) * 4), r2(wind), Math.round(360 * rnd(s, k, 8)),
                r2(cloud), uv, r2(prob), r2(prob * prob * 0.15), type, look[0], look[1]);
    }

    /** One day of the daily block: the 24 hours from local midnight, summed up. */
    private static Map<String, Object> day(Spot s, LocalDate d) {
        long start = d.atStartOfDay(s.zone).toEpochSecond();
        Wx[] w = new Wx[24];
        for (int j = 0; j < 24; j++) w[j] = at(s, start + j * 3600L);
        double tMin = Arrays.stream(w).mapToDouble(Wx::temp).min().getAsDouble();
        double tMax = Arrays.stream(w).mapToDouble(Wx::temp).max().getAsDouble();
        double cloud = avg(w, Wx::cloud), humidity = avg(w, Wx::humidity), wind = avg(w, Wx::wind);
        double prob = Arrays.stream(w).mapToDouble(Wx::prob).max().getAsDouble();
        String[] look = look(cloud, prob, (tMin + tMax) / 2, wind, humidity, true);
        double decl = declination(d.getDayOfYear());
        double cosH = clamp(-Math.tan(Math.toRadians(s.lat)) * Math.tan(decl), -0.99, 0.99);
        double halfDay = Math.toDegrees(Math.acos(cosH)) / 15, noon = 12 - s.lng / 15;
        long base = d.toEpochDay() * 86400;
        return obj("time", start, "summary", look[1], "icon", look[0],
                "sunriseTime", base + Math.round((noon - halfDay) * 3600), "sunsetTime", base + Math.round((noon + halfDay) * 3600),
                "temperatureMin", tMin, "temperatureMax", tMax,
                "apparentTemperatureMax", Arrays.stream(w).mapToDouble(Wx::feels).max().getAsDouble(),
                "apparentTemperatureMin", Arrays.stream(w).mapToDouble(Wx::feels).min().getAsDouble(),
                "dewPoint", r2(avg(w, Wx::dew)), "humidity", r2(humidity), "pressure", r2(avg(w, Wx::pressure)),
                "windSpeed", r2(wind), "windBearing", w[12].bearing, "cloudCover", r2(cloud),
                "uvIndex", Arrays.stream(w).mapToInt(Wx::uv).max().getAsInt(),
                "precipIntensity", r2(avg(w, Wx::intensity)), "precipProbability", prob,
                "precipType", precipType(prob, (tMin + tMax) / 2));
    }

    /** "snow" or "rain" when precipitation is possible, else null (left out of the reply). */
    private static String precipType(double prob, double temp) {
        // Only "rain" or "snow" (snow below 34°F) is produced here, whereas Dark Sky can also
        // report sleet.
        return prob > 0 ? (temp < 34 ? "snow" : "rain") : null;
    }

    /** {icon, summary} for the conditions. */
    private static String[] look(double cloud, double prob, double temp, double wind, double humidity, boolean day) {
        if (prob >= 0.3) return temp < 34 ? new String[]{"snow", prob >= 0.6 ? "Snow" : "Light Snow"}
                : new String[]{"rain", prob >= 0.6 ? "Rain" : "Light Rain"};
        if (wind >= 20) return new String[]{"wind", "Windy"};
        if (humidity >= 0.9 && wind < 5) return new String[]{"fog", "Foggy"};
        if (cloud >= 0.85) return new String[]{"cloudy", "Overcast"};
        String partly = day ? "partly-cloudy-day" : "partly-cloudy-night";
        if (cloud >= 0.6) return new String[]{partly, "Mostly Cloudy"};
        if (cloud >= 0.25) return new String[]{partly, "Partly Cloudy"};
        return new String[]{day ? "clear-day" : "clear-night", "Clear"};
    }

    private static double feels(double t, double wind, double rh) {
        if (t <= 50 && wind > 3) {
            double v = Math.pow(wind, 0.16);
            return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
        }
        return t >= 80 ? 0.5 * (t + 61 + (t - 68) * 1.2 + rh * 94) : t;
    }

    private static double dewPoint(double tF, double rh) {
        double c = (tF - 32) / 1.8, g = Math.log(rh) + 17.62 * c / (243.12 + c);
        return 243.12 * g / (17.62 - g) * 1.8 + 32;
    }

    private static double declination(int dayOfYear) {
        return Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365));
    }

    /** A day's pseudo-random value at its local noon, blended linearly towards the neighbouring days'. */
    private static double daily(Spot s, LocalDate d, double hour, int salt) {
        double x = (hour - 12) / 24;
        long k = d.toEpochDay() + (x < 0 ? -1 : 0);
        double f = x < 0 ? x + 1 : x;
        return rnd(s, k, salt) * (1 - f) + rnd(s, k + 1, salt) * f;
    }

    /** Deterministic pseudo-random number in [0,1) from the rounded coordinates, a time key and a salt. */
    private static double rnd(Spot s, long key, int salt) {
        long h = Math.round(s.lat * 10) * 0x9E3779B97F4A7C15L ^ Math.round(s.lng * 10) * 0xC2B2AE3D27D4EB4FL
                ^ key * 0x165667B19E3779F9L ^ salt * 0x27D4EB2F165667C5L;
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L; h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double avg(Wx[] w, java.util.function.ToDoubleFunction<Wx> f) {
        return Arrays.stream(w).mapToDouble(f).average().getAsDouble();
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    private static double r2(double v) { return Math.round(v * 100) / 100.0; }

    /** The most frequent value of a key among the items. */
    private static Object mode(List<Map<String, Object>> items, String key) {
        Map<Object, Integer> n = new LinkedHashMap<>();
        for (Map<String, Object> m : items) n.merge(m.get(key), 1, Integer::sum);
        return n.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    // ---- JSON ----

    /** An ordered JSON object from key, value pairs; null values are left out. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void json(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                json(sb, l.get(i));
            }
            sb.append(']');
        } else if (v instanceof String s) {
            sb.append('"');
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> sb.append(ch < 0x20 ? String.format(Locale.ROOT, "\\u%04x", (int) ch) : String.valueOf(ch));
                }
            }
            sb.append('"');
        } else if (v instanceof Double d) {
            if (!Double.isFinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append(d.longValue());
            else sb.append(new java.math.BigDecimal(String.format(Locale.ROOT, "%.4f", d)).stripTrailingZeros().toPlainString());
        } else {
            sb.append(v); // Integer, Long, Boolean
        }
    }
}
