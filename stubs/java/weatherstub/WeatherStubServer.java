// Stands in for the app's weather backend: a local HTTP server that answers the widget's
// "get_widget_data" POST with weather computed from the requested point and the current time.
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherStubServer {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "weather-stub");
        t.setDaemon(true);
        return t;
    });
    private final JSONArray cities = table("/cities.json");
    private final JSONArray savedLocations = table("/saved-locations.json");
    /** The last point each device sent, used when a request names neither a point nor a saved location. */
    private final Map<String, double[]> lastPoint = new ConcurrentHashMap<>();

    private WeatherStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WeatherStubServer start(int port) throws IOException { return new WeatherStubServer(port); }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private static JSONArray table(String name) throws IOException {
        try (InputStream in = WeatherStubServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource " + name);
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            out = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Instant.now()).toString();
        } catch (Exception e) {
            code = 400;
            out = "{\"status\":\"error\",\"message\":\"malformed request\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }

    JSONObject answer(String body, Instant now) throws JSONException {
        JSONObject req = new JSONObject(body);
        if (!"get_widget_data".equals(req.optString("action"))) return error("unknown action");
        String device = req.optString("device_id");
        if (device.isEmpty()) return error("missing device_id");
        JSONObject data = new JSONObject(req.optString("data", "{}"));
        JSONArray required = data.optJSONArray("data_required");
        if (required == null || required.length() == 0) return error("missing data_required");
        String need = required.toString();

        double[] point = lastPoint.get(device);
        JSONObject saved = null;
        if (data.has("id_saved_location")) {
            for (int i = 0; i < savedLocations.length(); i++) {
                JSONObject s = savedLocations.getJSONObject(i);
                if (s.getInt("id_saved_location") == data.getInt("id_saved_location")) saved = s;
            }
            if (saved == null) return error("unknown saved location");
            point = new double[] {saved.getDouble("lon"), saved.getDouble("lat")};
        } else if (data.has("location")) {
            JSONArray p = data.getJSONArray("location");
            point = new double[] {p.getDouble(0), p.getDouble(1)};
            if (Math.abs(point[0]) > 180 || Math.abs(point[1]) > 90) return error("location out of range");
            lastPoint.put(device, point);
        }
        if (point == null) return error("missing location");
        double lon = point[0], lat = point[1];
        int offsetHours = (int) Math.round(lon / 15);
        ZoneOffset zone = ZoneOffset.ofHours(offsetHours);
        JSONObject city = nearestCity(lat, lon);
        JSONObject current = sample(lat, lon, now.truncatedTo(ChronoUnit.SECONDS), zone);

        JSONObject weather = new JSONObject(), forecast = new JSONObject();
        if (need.contains("\"current\"")) {
            JSONObject cw = new JSONObject(current.toString());
            cw.put("name", "CurrentWeather").put("asOf", cw.remove("forecastStart"));
            cw.put("aqi", new JSONObject().put("aqi", round(20 + 60 * smooth(lat, lon, now, 6))));
            weather.put("current", new JSONObject().put("currentWeather", cw));
        }
        if (need.contains("\"forecastHourly\"")) {
            int limit = Math.max(1, Math.min(240, data.optInt("forecastHourlyLimit", 24)));
            Instant hour = now.truncatedTo(ChronoUnit.HOURS);
            JSONArray hours = new JSONArray();
            for (int i = 0; i < limit; i++) hours.put(sample(lat, lon, hour.plusSeconds(3600L * i), zone));
            forecast.put("forecastHourly", new JSONObject().put("name", "HourlyForecast").put("hours", hours));
        }
        if (need.contains("\"forecastDaily\"")) {
            ZonedDateTime today = now.atZone(zone).truncatedTo(ChronoUnit.DAYS);
            JSONArray days = new JSONArray();
            for (int d = 0; d < 10; d++) {
                JSONObject day = part(lat, lon, today.plusDays(d), 24, zone);
                day.put("windSpeedAvg", day.get("windSpeed")).put("daytimeForecast", part(lat, lon, today.plusDays(d).plusHours(7), 12, zone));
                days.put(day);
            }
            forecast.put("forecastDaily", new JSONObject().put("name", "DailyForecast").put("days", days));
        }
        if (forecast.length() > 0) weather.put("forecast", forecast);

        JSONArray savedList = new JSONArray();
        for (int i = 0; i < savedLocations.length(); i++) {
            JSONObject s = savedLocations.getJSONObject(i);
            savedList.put(new JSONObject().put("id_saved_location", s.get("id_saved_location")).put("name", s.get("name")).put("city", s.get("city")));
        }
        boolean imperial = "US".equals(city.getString("country"));
        JSONObject out = new JSONObject()
                .put("location", new JSONArray().put(lon).put(lat))
                .put("location_details", new JSONObject().put("city", city.getString("name")))
                .put("user_saved_locations", savedList)
                .put("weather_data", weather)
                .put("id_saved_location", saved == null ? null : saved.get("id_saved_location"))
                .put("measurement_settings", new JSONObject()
                        .put("measurement_temp_unit", imperial ? "F" : "C")
                        .put("measurement_wind_speed_unit", imperial ? "mph" : "km/h")
                        .put("measurement_pressure_unit", imperial ? "inches" : "mbar")
                        .put("measurement_precip_unit", imperial ? "inches" : "mm")
                        .put("measurement_distance_unit", imperial ? "miles" : "kilometers"))
                .put("timezoneOffset", offsetHours)
                .put("theme", theme(current.getDouble("temperature"), current.getDouble("cloudCover")));
        return new JSONObject().put("status", "success").put("data", out);
    }

    private JSONObject nearestCity(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestCos = -2;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.getDouble("lat"));
            // Cosine of the central angle: the larger, the nearer.
            double cos = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(c.getDouble("lon") - lon));
            if (cos > bestCos) {
                bestCos = cos;
                best = c;
            }
        }
        return best;
    }

    /** One hourly reading at instant t: temperature from latitude, season and sun time, plus drifting clouds and wind. */
    private static JSONObject sample(double lat, double lon, Instant t, ZoneOffset zone) throws JSONException {
        double solarHour = ((t.getEpochSecond() / 3600.0 + lon / 15) % 24 + 24) % 24;
        // +1 at the hemisphere's midsummer, -1 at its midwinter.
        double season = Math.cos(2 * Math.PI * (t.atOffset(zone).getDayOfYear() - 196) / 365.25) * Math.signum(lat);
        double absLat = Math.abs(lat), halfDay = 6 + season * Math.min(absLat, 66) / 66 * 4;
        boolean daylight = Math.abs(solarHour - 12) < halfDay;
        double cloud = smooth(lat, lon, t, 2);
        double precip = clamp((cloud - 0.45) * 1.8 + (smooth(lat, lon, t, 3) - 0.5) * 0.4, 0, 1);
        double temp = 30 - 0.4 * absLat + season * 0.15 * absLat - 4 * Math.cos(2 * Math.PI * (solarHour - 3) / 24)
                + (smooth(lat, lon, t, 1) - 0.5) * 6 - 2 * cloud;
        double humidity = clamp(0.3 + 0.55 * cloud + 0.15 * precip, 0.05, 1), wind = 3 + 30 * smooth(lat, lon, t, 4);
        double uv = daylight ? (12 - absLat / 7 + 3 * season) * Math.sin(Math.PI * (solarHour - 12 + halfDay) / (2 * halfDay)) * (1 - 0.6 * cloud) : 0;
        return new JSONObject()
                .put("forecastStart", ISO.format(t.atOffset(zone)))
                .put("cloudCover", round(cloud))
                .put("conditionCode", condition(temp, cloud, precip, wind))
                .put("daylight", daylight)
                .put("humidity", round(humidity))
                .put("precipitationAmount", round(Math.max(0, precip - 0.4) * 5))
                .put("precipitationChance", round(precip))
                .put("pressure", round(1013 + (0.5 - cloud) * 30))
                .put("temperature", round(temp))
                .put("temperatureApparent", round(temp - 0.1 * wind + (temp > 20 ? 4 * (humidity - 0.4) : 0)))
                .put("uvIndex", Math.round(Math.max(0, uv)))
                .put("visibility", round(20000 * (1 - 0.7 * precip)))
                .put("windDirection", (int) (smooth(lat, lon, t, 5) * 360) % 360)
                .put("windSpeed", round(wind));
    }

    /** Sums up the hourly readings of [start, start + hours) as a day or part-of-day forecast. */
    private static JSONObject part(double lat, double lon, ZonedDateTime start, int hours, ZoneOffset zone) throws JSONException {
        double min = 1e9, max = -1e9, mean = 0, pop = 0, cloud = 0, hum = 0, wind = 0, gust = 0;
        int uv = 0;
        for (int h = 0; h < hours; h++) {
            JSONObject s = sample(lat, lon, start.plusHours(h).toInstant(), zone);
            double t = s.getDouble("temperature");
            min = Math.min(min, t);
            max = Math.max(max, t);
            mean += t / hours;
            pop = Math.max(pop, s.getDouble("precipitationChance"));
            cloud += s.getDouble("cloudCover") / hours;
            hum += s.getDouble("humidity") / hours;
            wind += s.getDouble("windSpeed") / hours;
            gust = Math.max(gust, s.getDouble("windSpeed"));
            uv = Math.max(uv, s.getInt("uvIndex"));
        }
        return new JSONObject()
                .put("forecastStart", ISO.format(start))
                .put("forecastEnd", ISO.format(start.plusHours(hours)))
                .put("cloudCover", round(cloud))
                .put("conditionCode", condition(mean, cloud, pop, gust))
                .put("humidity", round(hum))
                .put("maxUvIndex", uv)
                .put("precipitationChance", round(pop))
                .put("temperatureMax", round(max))
                .put("temperatureMin", round(min))
                .put("windDirection", sample(lat, lon, start.plusHours(hours / 2).toInstant(), zone).getInt("windDirection"))
                .put("windSpeed", round(wind));
    }

    /** Condition codes in the CamelCase form the app turns into drawable names. */
    private static String condition(double temp, double cloud, double precip, double wind) {
        if (precip >= 0.6) return temp <= 0 ? "Snow" : precip < 0.85 ? "Rain" : wind > 25 ? "Thunderstorms" : "HeavyRain";
        if (precip >= 0.4) return temp <= 0 ? "Flurries" : "Drizzle";
        if (wind > 30) return "Windy";
        return cloud < 0.15 ? "Clear" : cloud < 0.35 ? "MostlyClear" : cloud < 0.6 ? "PartlyCloudy" : cloud < 0.85 ? "MostlyCloudy" : "Cloudy";
    }

    /** Gradient from cold blue to warm orange, greyed by clouds; the dark variant is dimmed. */
    private static JSONObject theme(double temp, double cloud) throws JSONException {
        double w = clamp((temp + 10) / 45, 0, 1), g = 0.6 * cloud;
        int[] cold = {20, 120, 230}, warm = {240, 130, 30};
        JSONArray light = new JSONArray(), dark = new JSONArray();
        for (double k : new double[] {1.2, 1.0, 0.8}) {
            JSONArray l = new JSONArray(), d = new JSONArray();
            for (int i = 0; i < 3; i++) {
                double c = (cold[i] * (1 - w) + warm[i] * w) * (1 - g) + 140 * g;
                l.put((int) Math.min(255, Math.round(c * k)));
                d.put((int) Math.round(c * k * 0.45));
            }
            light.put(l);
            dark.put(d);
        }
        return new JSONObject().put("light", light).put("dark", dark)
                .put("fontColor", new JSONArray("[255,255,255]")).put("secondaryFontColor", new JSONArray("[215,215,215]"));
    }

    /** A value in [0,1) fixed by point, salt and time, drifting smoothly between six-hour knots. */
    private static double smooth(double lat, double lon, Instant t, int salt) {
        double s = t.getEpochSecond() / 21600.0, f = s - Math.floor(s);
        long k = (long) Math.floor(s);
        return noise(lat, lon, k, salt) * (1 - f) + noise(lat, lon, k + 1, salt) * f;
    }

    private static double noise(double lat, double lon, long slot, int salt) {
        long h = (Math.round(lat * 100) * 1_000_003L + Math.round(lon * 100)) * 31L + slot * 7919L + salt;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return ((h ^ (h >>> 33)) >>> 11) * 0x1.0p-53;
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
