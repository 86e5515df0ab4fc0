/*
 * Serves AMap-style v3 JSON over local HTTP from a places file. start loads the file and binds the
 * server once; handle merges query and form parameters and records each path; answer builds the
 * reply.
 */
package amapws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for AMap's web service, which can't be reached from here: a small HTTP server on
 * 127.0.0.1:80 (stubs/hosts points the search SDK's host names at it) that answers place search,
 * input tips, geocoding and routes in the service's v3 JSON form, computed from stubs/places.tsv.
 */
public final class AMapWebService {

    /** One line of places.tsv: name, type, address, city, district, latitude, longitude. */
    static final class Place {
        final String[] f;
        final double lat;
        final double lng;
        double distance;

        Place(String line) {
            f = line.split("\t");
            lat = Double.parseDouble(f[5]);
            lng = Double.parseDouble(f[6]);
        }

        String json() {
            return "{\"id\":\"" + f[0].hashCode() + "\",\"name\":\"" + f[0] + "\",\"type\":\"" + f[1]
                    + "\",\"address\":\"" + f[2] + "\",\"cityname\":\"" + f[3] + "\",\"city\":\"" + f[3]
                    + "\",\"adname\":\"" + f[4] + "\",\"district\":\"" + f[4] + "\",\"location\":\"" + lng + "," + lat
                    + "\",\"distance\":\"" + Math.round(distance) + "\",\"formatted_address\":\"" + f[3] + f[4] + f[2] + "\"}";
        }
    }

    private static List<Place> places;

    /** The paths asked for, in order. */
    public static final List<String> PATHS = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the service once for this machine; a second start finds the port taken and leaves it. */
    public static synchronized void start() throws IOException {
        if (places != null) {
            return;
        }
        places = Files.readAllLines(Paths.get("stubs/places.tsv")).stream().map(Place::new).collect(Collectors.toList());
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", AMapWebService::handle);
            server.start();
        } catch (BindException alreadyServing) {
            // Another class loader of this JVM started it.
        }
    }

    /**
     * Any key parameter is accepted unchecked, whereas AMap's web service rejects requests without
     * a valid key.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            p.putAll(params(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        PATHS.add(exchange.getRequestURI().getPath());
        String json;
        try {
            json = answer(exchange.getRequestURI().getPath(), p);
        } catch (RuntimeException invalid) {
            json = "{\"status\":\"0\",\"info\":\"INVALID_PARAMS\",\"infocode\":\"20000\"}";
        }
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> params(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    static String answer(String path, Map<String, String> p) {
        String keywords = p.getOrDefault("keywords", "");
        String city = p.getOrDefault("city", "");
        List<Place> found = new ArrayList<>();
        String key = "pois";
        if (path.endsWith("/place/text") || path.endsWith("/place/around") || path.endsWith("/inputtips")) {
            double[] center = p.containsKey("location") ? point(p.get("location")) : null;
            for (Place place : places) {
                place.distance = center == null ? 0 : metres(center[0], center[1], place.lat, place.lng);
                boolean words = true;
                for (String word : keywords.split("[\\s|]+")) {
                    words &= place.f[0].contains(word) || !path.endsWith("/inputtips") && place.f[1].contains(word);
                }
                if (words && (city.isEmpty() || place.f[3].startsWith(city))
                        && (center == null || place.distance <= Double.parseDouble(p.getOrDefault("radius", "3000")))) {
                    found.add(place);
                }
            }
            found.sort(Comparator.comparingDouble(place -> place.distance));
            if (path.endsWith("/inputtips")) {
                key = "tips";
            } else {
                int size = Integer.parseInt(p.getOrDefault("offset", "20"));
                int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
                int total = found.size();
                found = found.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size));
                return list(key, found, total);
            }
        } else if (path.endsWith("/geocode/geo")) {
            String address = p.getOrDefault("address", "");
            for (Place place : places) {
                if ((address.contains(place.f[0]) || address.contains(place.f[2])) && place.f[3].startsWith(city)) {
                    found.add(place);
                }
            }
            key = "geocodes";
        } else if (path.endsWith("/geocode/regeo")) {
            double[] at = point(p.get("location"));
            Place nearest = places.stream().min(Comparator.comparingDouble(
                    place -> metres(at[0], at[1], place.lat, place.lng))).get();
            return "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"regeocode\":{\"formatted_address\":\""
                    + nearest.f[3] + nearest.f[4] + nearest.f[2] + "\",\"addressComponent\":{\"province\":\"" + nearest.f[3]
                    + "\",\"city\":\"" + nearest.f[3] + "\",\"district\":\"" + nearest.f[4] + "\"}}}";
        } else if (path.contains("/direction/")) {
            double[] from = point(p.get("origin"));
            double[] to = point(p.get("destination"));
            long length = Math.round(metres(from[0], from[1], to[0], to[1]));
            // The route line runs straight from origin to destination as a single step, unlike
            // AMap, whose routes follow the roads.
            String polyline = p.get("origin") + ";" + p.get("destination");
            // Duration is set to the straight-line metres, whereas AMap reports its own travel
            // time in seconds.
            return "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"count\":\"1\",\"route\":{\"origin\":\""
                    + p.get("origin") + "\",\"destination\":\"" + p.get("destination") + "\",\"paths\":[{\"distance\":\""
                    + length + "\",\"duration\":\"" + length + "\",\"steps\":[{\"instruction\":\"\",\"distance\":\""
                    + length + "\",\"duration\":\"" + length + "\",\"polyline\":\"" + polyline + "\"}]}]}}";
        } else {
            return "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\"}";
        }
        return list(key, found, found.size());
    }

    private static String list(String key, List<Place> found, int total) {
        return "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"count\":\"" + total + "\",\"" + key + "\":["
                + found.stream().map(Place::json).collect(Collectors.joining(",")) + "]}";
    }

    /** A "longitude,latitude" pair as latitude, longitude. */
    private static double[] point(String lngLat) {
        String[] parts = lngLat.split(",");
        double[] point = {Double.parseDouble(parts[1]), Double.parseDouble(parts[0])};
        if (Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) {
            throw new IllegalArgumentException(lngLat);
        }
        return point;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
