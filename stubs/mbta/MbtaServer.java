// Stand-in for the MBTA realtime v2 API and its GTFS-realtime alerts feed, which cannot be
// reached here: a small HTTP server on 127.0.0.1 that answers the requests the app makes,
// computed at request time from a data file (stubs/mbta-data.json by default). Times are epoch
// seconds; predictions are "now" plus the seconds the data gives for each stop ahead.
package mbta;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.obtaria.greenlinetracker.Constants;

public class MbtaServer {
    private final HttpServer server;
    private final JsonObject data;
    private final String apiPath = URI.create(Constants.MBTA_API_URL).getPath();
    private final String gtfsPath = URI.create(Constants.MBTA_GTFS_URL).getPath();

    public MbtaServer(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }

    public String getApiUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + apiPath; }
    public String getGtfsUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + gtfsPath; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MbtaServer server = new MbtaServer(port, new File(args.length > 1 ? args[1] : "stubs/mbta-data.json"));
        server.start();
        System.out.println("MBTA API at " + server.getApiUrl() + ", GTFS feed at " + server.getGtfsUrl());
    }

    /**
     * Only the stop, route and routes query parameters are read. Any other parameter, such as the
     * key the real service requires, is ignored and never checked.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis() / 1000;
        JsonObject body;
        // This is the one GTFS-realtime feed served; any other feed path gets the 404 below.
        if (path.equals(gtfsPath + "/Alerts/Alerts.pb")) {
            send(exchange, 200, "application/x-protobuf", alertsFeed(now).toByteArray());
            return;
        } else if (!path.startsWith(apiPath + "/")) {
            body = null;
        } else {
            switch (path.substring(apiPath.length() + 1)) {
                case "servertime": body = new JsonObject(); body.addProperty("server_dt", String.valueOf(now)); break;
                case "routesbystop": body = routesByStop(query.get("stop")); break;
                case "stopsbyroute": body = stopsByRoute(query.get("route")); break;
                case "predictionsbyroute": body = predictionsByRoute(query.get("route"), now); break;
                case "predictionsbyroutes": body = predictionsByRoutes(query.get("routes"), now); break;
                case "schedulebystop": body = scheduleByStop(query.get("stop"), now); break;
                case "alerts": body = alerts(now); break;
                default: body = null;
            }
        }
        if (body == null) {
            String subject = query.getOrDefault("stop", query.getOrDefault("route", query.getOrDefault("routes", "")));
            String message = "No data for " + path.substring(path.lastIndexOf('/') + 1) + " " + subject;
            send(exchange, 404, "text/xml", ("<error><message>" + message + "</message></error>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Iterable<JsonElement> array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private JsonObject findRoute(String routeId) {
        for (JsonElement route : array(data, "routes")) {
            if (route.getAsJsonObject().get("route_id").getAsString().equals(routeId)) {
                return route.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findStop(JsonObject route, String stopId) {
        for (JsonElement direction : array(route, "directions")) {
            for (JsonElement stop : array(direction.getAsJsonObject(), "stops")) {
                if (stop.getAsJsonObject().get("stop_id").getAsString().equals(stopId)) {
                    return stop.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A copy of the object's fields named, with every value as text, as the API gives them. */
    private static JsonObject fields(JsonObject from, String... names) {
        JsonObject to = new JsonObject();
        for (String name : names) {
            if (from.has(name)) {
                to.addProperty(name, from.get(name).getAsString());
            }
        }
        return to;
    }

    /**
     * Every route goes under one Subway mode with route_type 1, whatever the route, where the real
     * API groups routes by their own mode.
     */
    private static JsonObject mode(JsonArray routes) {
        JsonObject mode = new JsonObject();
        mode.addProperty("route_type", "1");
        mode.addProperty("mode_name", "Subway");
        mode.add("route", routes);
        return mode;
    }

    private static JsonObject withList(JsonObject object, String name, JsonArray list) {
        object.add(name, list);
        return object;
    }

    private JsonObject routesByStop(String stopId) {
        JsonArray routes = new JsonArray();
        JsonObject stop = null;
        for (JsonElement route : array(data, "routes")) {
            JsonObject found = findStop(route.getAsJsonObject(), stopId);
            if (found != null) {
                stop = found;
                routes.add(fields(route.getAsJsonObject(), "route_id", "route_name"));
            }
        }
        if (stop == null) {
            return null;
        }
        JsonObject result = fields(stop, "stop_id", "stop_name");
        JsonArray modes = new JsonArray();
        modes.add(mode(routes));
        return withList(result, "mode", modes);
    }

    private JsonObject stopsByRoute(String routeId) {
        JsonObject route = findRoute(routeId);
        if (route == null) {
            return null;
        }
        JsonArray directions = new JsonArray();
        for (JsonElement d : array(route, "directions")) {
            JsonArray stops = new JsonArray();
            int order = 1;
            for (JsonElement s : array(d.getAsJsonObject(), "stops")) {
                JsonObject stop = fields(s.getAsJsonObject(), "stop_id", "stop_name", "parent_station", "parent_station_name", "stop_lat", "stop_lon");
                stop.addProperty("stop_order", String.valueOf(order++));
                stops.add(stop);
            }
            directions.add(withList(fields(d.getAsJsonObject(), "direction_id", "direction_name"), "stop", stops));
        }
        return withList(new JsonObject(), "direction", directions);
    }

    /** The route with its directions and, in each, the trips that the filter keeps. */
    private JsonObject routeWithTrips(JsonObject route, String stopId, long now) {
        JsonArray directions = new JsonArray();
        for (JsonElement d : array(route, "directions")) {
            JsonObject direction = d.getAsJsonObject();
            JsonArray trips = new JsonArray();
            for (JsonElement t : array(data, "trips")) {
                JsonObject trip = t.getAsJsonObject();
                if (trip.get("route_id").equals(route.get("route_id")) && trip.get("direction_id").equals(direction.get("direction_id"))) {
                    JsonObject json = stopId == null ? prediction(route, trip, now) : schedule(trip, stopId, now);
                    if (json != null) {
                        trips.add(json);
                    }
                }
            }
            if (trips.size() > 0) {
                directions.add(withList(fields(direction, "direction_id", "direction_name"), "trip", trips));
            }
        }
        return withList(fields(route, "route_id", "route_name", "route_type", "mode_name"), "direction", directions);
    }

    private JsonObject prediction(JsonObject route, JsonObject trip, long now) {
        JsonObject json = fields(trip, "trip_id", "trip_name", "trip_headsign");
        if (trip.has("vehicle")) {
            JsonObject vehicle = fields(trip.getAsJsonObject("vehicle"), "vehicle_id", "vehicle_label", "vehicle_lat", "vehicle_lon", "vehicle_bearing");
            // The timestamp is always the request time, so a vehicle never looks stale, though its
            // position stays fixed at the data's values.
            vehicle.addProperty("vehicle_timestamp", String.valueOf(now));
            json.add("vehicle", vehicle);
        }
        JsonArray stops = new JsonArray();
        int sequence = 1;
        for (JsonElement a : array(trip, "ahead")) {
            String stopId = a.getAsJsonArray().get(0).getAsString();
            long seconds = a.getAsJsonArray().get(1).getAsLong();
            JsonObject stop = new JsonObject();
            stop.addProperty("stop_sequence", String.valueOf(sequence++));
            stop.addProperty("stop_id", stopId);
            stop.addProperty("stop_name", findStop(route, stopId).get("stop_name").getAsString());
            // Scheduled and predicted arrival are the same instant, so every trip runs exactly on
            // time. Example: ahead ["s1", 120] with now 1000 gives sch_arr_dt 1120, pre_dt 1120,
            // pre_away 120.
            stop.addProperty("sch_arr_dt", String.valueOf(now + seconds));
            stop.addProperty("sch_dep_dt", String.valueOf(now + seconds + trip.get("dwell").getAsLong()));
            stop.addProperty("pre_dt", String.valueOf(now + seconds));
            stop.addProperty("pre_away", String.valueOf(seconds));
            stops.add(stop);
        }
        return withList(json, "stop", stops);
    }

    /**
     * There is no timetable here: the time is the request time plus the trip's offset to that
     * stop, so it equals the prediction. Trips that have already passed the stop, or never reach
     * it, are left out.
     */
    private JsonObject schedule(JsonObject trip, String stopId, long now) {
        for (JsonElement a : array(trip, "ahead")) {
            if (a.getAsJsonArray().get(0).getAsString().equals(stopId)) {
                long arrival = now + a.getAsJsonArray().get(1).getAsLong();
                JsonObject json = fields(trip, "trip_id", "trip_name", "trip_headsign");
                json.addProperty("sch_arr_dt", String.valueOf(arrival));
                json.addProperty("sch_dep_dt", String.valueOf(arrival + trip.get("dwell").getAsLong()));
                return json;
            }
        }
        return null;
    }

    private JsonObject predictionsByRoute(String routeId, long now) {
        JsonObject route = findRoute(routeId);
        return route == null ? null : routeWithTrips(route, null, now);
    }

    private JsonObject predictionsByRoutes(String routeIds, long now) {
        JsonArray routes = new JsonArray();
        for (String routeId : routeIds == null ? new String[0] : routeIds.split(",")) {
            JsonObject route = findRoute(routeId);
            if (route != null) {
                routes.add(routeWithTrips(route, null, now));
            }
        }
        if (routes.size() == 0) {
            return null;
        }
        JsonArray modes = new JsonArray();
        modes.add(mode(routes));
        return withList(new JsonObject(), "mode", modes);
    }

    private JsonObject scheduleByStop(String stopId, long now) {
        JsonObject routesByStop = routesByStop(stopId);
        if (routesByStop == null) {
            return null;
        }
        JsonArray routes = new JsonArray();
        for (JsonElement route : array(data, "routes")) {
            if (findStop(route.getAsJsonObject(), stopId) != null) {
                routes.add(routeWithTrips(route.getAsJsonObject(), stopId, now));
            }
        }
        JsonArray modes = new JsonArray();
        modes.add(mode(routes));
        return withList(fields(routesByStop, "stop_id", "stop_name"), "mode", modes);
    }

    /**
     * Each alert carries only a header, a description, an id, a last-modified time and route ids.
     * It has none of the effect, cause or period fields that real alerts carry.
     */
    private JsonObject alerts(long now) {
        JsonArray alerts = new JsonArray();
        for (JsonElement a : array(data, "alerts")) {
            JsonObject alert = a.getAsJsonObject();
            JsonObject json = fields(alert, "header_text", "description_text");
            json.addProperty("alert_id", alert.get("alert_id").getAsInt());
            json.addProperty("last_modified_dt", String.valueOf(now - alert.get("updated_ago").getAsLong()));
            JsonArray services = new JsonArray();
            for (JsonElement routeId : array(alert, "route_ids")) {
                JsonObject service = new JsonObject();
                service.addProperty("route_id", routeId.getAsString());
                services.add(service);
            }
            JsonObject affected = new JsonObject();
            affected.add("services", services);
            json.add("affected_services", affected);
            alerts.add(json);
        }
        return withList(new JsonObject(), "alerts", alerts);
    }

    private GtfsRealtime.FeedMessage alertsFeed(long now) {
        GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder()
                .setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0").setTimestamp(now));
        for (JsonElement a : array(data, "alerts")) {
            JsonObject alert = a.getAsJsonObject();
            // No active period, cause or effect is set, so under GTFS-realtime each alert counts
            // as active for as long as it is in the feed. Its cause and effect are unknown.
            GtfsRealtime.Alert.Builder builder = GtfsRealtime.Alert.newBuilder()
                    .setHeaderText(text(alert.get("header_text").getAsString()))
                    .setDescriptionText(text(alert.get("description_text").getAsString()));
            for (JsonElement routeId : array(alert, "route_ids")) {
                builder.addInformedEntity(GtfsRealtime.EntitySelector.newBuilder().setRouteId(routeId.getAsString()));
            }
            feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId(alert.get("alert_id").getAsString()).setAlert(builder));
        }
        return feed.build();
    }

    private static GtfsRealtime.TranslatedString text(String text) {
        return GtfsRealtime.TranslatedString.newBuilder()
                .addTranslation(GtfsRealtime.TranslatedString.Translation.newBuilder().setText(text).setLanguage("en")).build();
    }
}
