/*
 * Replacement for the indoor-maps cloud that the SDK (com.dalrovex) talks to, which can't be had
 * here: a small HTTP server on a loopback port. It answers from the data files in
 * stubs/server/data/mapcloud (services, styles, maps, map data, beacons, navigation nodes, tile
 * manifests, translations) and stubs/server/data/files (tile, POI image, font), computes
 * positions, positioning databases and paths from that data, and records what the SDK posts.
 * A renderer is not rebuilt: every tile is the same placeholder image.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each request by its path. Most paths send a data file named after the map id, taken from
 * the query key mapid, then mapId, then map. A few paths send fixed JSON, and the rest are built
 * from the same files on every call. Each posted body is stored per path under the object's lock,
 * so posts() returns a copy in arrival order. Positions come from matching scanned beacons against
 * every map's beacon list, and routes from a shortest-path search over the navigation nodes.
 */
public class MapCloudServer extends StubServer {
    /** Version of every positioning database; a number above 2^31, as the SDK reads a long. */
    static final long DATABASE_VERSION = 1765000000000L;
    private static final double EARTH_R = 6378137.0;
    /** Metres between two samples of a positioning surface. */
    private static final double SURFACE_INTERVAL = 2.0;

    private final File data = new File(ROOT, "mapcloud");
    private final Map<String, List<String>> posts = new HashMap<>();
    private final List<String> assets = new ArrayList<>();
    private volatile boolean positionerAvailable = true;

    /** The bodies posted to a path, e.g. "was/asset/addpositions", oldest first. */
    public synchronized List<String> posts(String path) {
        return new ArrayList<>(posts.getOrDefault(path, Collections.emptyList()));
    }

    /** Lets the online positioner answer or fail. */
    public void setPositionerAvailable(boolean available) {
        positionerAvailable = available;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        if (body != null) {
            synchronized (this) {
                posts.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
            }
        }
        String mapId = query.getOrDefault("mapid", query.getOrDefault("mapId", query.get("map")));
        switch (path) {
            case "data/system/getServicesForApiKey/":
                sendFile(exchange, new File(data, "services.json"));
                return;
            case "data/system/version":
                sendJson(exchange, "{\"success\":true,\"version\":\"1.0.0\"}");
                return;
            case "data/maps/getstyles":
                sendFile(exchange, new File(data, "styles.json"));
                return;
            case "data/maps/getmaps":
                sendFile(exchange, new File(data, "maps.json"));
                return;
            case "data/maps/getmap":
                sendFile(exchange, new File(data, "map-" + mapId + ".json"));
                return;
            case "data/beacons/getbeacongroups":
                sendFile(exchange, new File(data, "beacons-" + mapId + ".json"));
                return;
            case "data/maps/getnavigationnodes":
                sendFile(exchange, new File(data, "nodes-" + mapId + ".json"));
                return;
            case "data/v2/translations/routing/":
                sendFile(exchange, new File(data, "translations-routing.json"));
                return;
            case "wmts":
                sendFile(exchange, new File(ROOT, "files/tile.png"));
                return;
            case "was/asset/create":
                synchronized (this) {
                    // Ids are numbered in creation order, so the first asset is asset-1 and the
                    // second asset-2.
                    assets.add("asset-" + (assets.size() + 1));
                    sendJson(exchange, new JSONObject().put("success", true).put("assetId", assets.get(assets.size() - 1)).toString());
                }
                return;
            case "was/asset/get":
                boolean known;
                synchronized (this) {
                    known = assets.contains(query.get("assetid"));
                }
                sendJson(exchange, known ? "{\"success\":true,\"asset\":{\"_id\":\"" + query.get("assetid") + "\"}}"
                        : "{\"success\":false,\"message\":\"Unknown asset\"}");
                return;
            case "was/asset/addpositions":
            case "data/beacons/setbeaconbatterylevels":
            case "data/beacons/shuffledidupdate":
                sendJson(exchange, "{\"success\":true,\"recorded\":true}");
                return;
            case "wps/positioner/getPosition":
                if (!positionerAvailable) {
                    send(exchange, 503, "text/plain", "positioner unavailable".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, position(new JSONObject(body)).toString());
                }
                return;
            case "wps/export/version/":
                sendJson(exchange, "{\"success\":true,\"version\":" + DATABASE_VERSION + "}");
                return;
            case "wps/export/download/":
                send(exchange, 200, "application/zip", positioningDatabase(mapId));
                return;
            case "wrs/navigation/getpath":
                sendJson(exchange, path(query).toString());
                return;
            default:
                break;
        }
        String[] parts = path.split("/");
        if (path.startsWith("data/v2/translations/map/")) {
            sendFile(exchange, new File(data, "translations-" + parts[4] + ".json"));
        } else if (path.startsWith("wmts/tiles/packagemanifest/")) {
            sendFile(exchange, new File(data, "tiles-" + parts[3] + ".json"));
        } else if (path.startsWith("wmts/tiles/package/") && parts.length == 7) {
            byte[] zip = tilePackage(parts[3], parts[4], parts[5], Integer.parseInt(parts[6]));
            if (zip == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/zip", zip);
            }
        } else if (path.startsWith("files/")) {
            sendFile(exchange, new File(ROOT, path));
        } else {
            send(exchange, 404, "text/plain", ("No such path: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject json(String name) throws Exception {
        return new JSONObject(read(new File(data, name)));
    }

    private JSONArray jsonArray(String name) throws Exception {
        return new JSONArray(read(new File(data, name)));
    }

    private JSONObject map(String mapId) throws Exception {
        JSONArray maps = jsonArray("maps.json");
        for (int i = 0; i < maps.length(); i++) {
            if (maps.getJSONObject(i).getString("_id").equals(mapId)) {
                return maps.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> beacons(String mapId) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        JSONArray groups = jsonArray("beacons-" + mapId + ".json");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray beacons = groups.getJSONObject(i).getJSONArray("beacons");
            for (int j = 0; j < beacons.length(); j++) {
                result.add(beacons.getJSONObject(j));
            }
        }
        return result;
    }

    private List<String> mapIds() throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray maps = jsonArray("maps.json");
        for (int i = 0; i < maps.length(); i++) {
            ids.add(maps.getJSONObject(i).getString("_id"));
        }
        return ids;
    }

    /** [minLng, minLat, maxLng, maxLat] of the map's outline. */
    private double[] bounds(JSONObject map) throws Exception {
        JSONArray ring = map.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < ring.length(); i++) {
            JSONArray p = ring.getJSONArray(i);
            b[0] = Math.min(b[0], p.getDouble(0));
            b[1] = Math.min(b[1], p.getDouble(1));
            b[2] = Math.max(b[2], p.getDouble(0));
            b[3] = Math.max(b[3], p.getDouble(1));
        }
        return b;
    }

    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The strength a beacon is heard with at a distance: -59 dBm at 1 m, falling with the square. */
    static double expectedRssi(double metres) {
        return Math.max(-100, -59 - 20 * Math.log10(Math.max(metres, 1)));
    }

    /** The floor of the strongest beacon heard, and the beacons on it weighted by their strength. */
    private JSONObject position(JSONObject request) throws Exception {
        JSONArray results = request.getJSONArray("bluetoothScanResults");
        List<JSONObject> heard = new ArrayList<>();
        List<Integer> rssis = new ArrayList<>();
        for (String mapId : mapIds()) {
            for (JSONObject beacon : beacons(mapId)) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject id = results.getJSONObject(i).getJSONObject("id");
                    if (beacon.getString("uuid").equalsIgnoreCase(id.getString("uuid"))
                            && beacon.getInt("major") == id.getInt("major") && beacon.getInt("minor") == id.getInt("minor")) {
                        heard.add(beacon);
                        rssis.add(results.getJSONObject(i).getInt("rssi"));
                    }
                }
            }
        }
        if (heard.isEmpty()) {
            return new JSONObject().put("success", false).put("message", "No known beacons");
        }
        // On a tie, indexOf returns the first of the equally strong readings.
        int strongest = rssis.indexOf(Collections.max(rssis));
        double floor = heard.get(strongest).getDouble("floor");
        double lng = 0, lat = 0, total = 0;
        for (int i = 0; i < heard.size(); i++) {
            if (heard.get(i).getDouble("floor") != floor) {
                continue;
            }
            // The weight is the reading turned back into linear power. For example, -60 dBm gives
            // 1e-6 and -70 gives 1e-7, so a beacon heard 10 dB stronger counts ten times as much
            // in the average.
            double weight = Math.pow(10, rssis.get(i) / 10.0);
            lng += heard.get(i).getJSONArray("position").getDouble(0) * weight;
            lat += heard.get(i).getJSONArray("position").getDouble(1) * weight;
            total += weight;
        }
        return new JSONObject().put("success", true).put("floor", floor)
                .put("position", new JSONArray().put(lng / total).put(lat / total));
    }

    /** manifest.json and, for each beacon, a surface of its expected strength over its floor. */
    private byte[] positioningDatabase(String mapId) throws Exception {
        double[] b = bounds(map(mapId));
        double width = distance(b[0], b[3], b[2], b[3]);
        double height = distance(b[0], b[3], b[0], b[1]);
        int pixelsX = (int) Math.ceil(width / SURFACE_INTERVAL) + 1;
        int pixelsY = (int) Math.ceil(height / SURFACE_INTERVAL) + 1;
        JSONObject manifest = new JSONObject().put("version", DATABASE_VERSION)
                .put("bounds", new JSONArray().put(new JSONArray().put(b[0]).put(b[3])).put(new JSONArray().put(b[2]).put(b[1])));
        JSONArray floors = new JSONArray();
        JSONArray mapFloors = map(mapId).getJSONArray("floors");
        for (int i = 0; i < mapFloors.length(); i++) {
            floors.put(mapFloors.getJSONObject(i).getDouble("floorNumber"));
        }
        manifest.put("floors", floors);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JSONArray beaconsJson = new JSONArray();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int n = 0;
            for (JSONObject beacon : beacons(mapId)) {
                String fileName = "surface" + (n++) + ".png";
                double beaconX = distance(b[0], b[3], beacon.getJSONArray("position").getDouble(0), b[3]);
                double beaconY = distance(b[0], b[3], b[0], beacon.getJSONArray("position").getDouble(1));
                BufferedImage image = new BufferedImage(pixelsX, pixelsY, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < pixelsX; x++) {
                    for (int y = 0; y < pixelsY; y++) {
                        double rssi = expectedRssi(Math.hypot(x * SURFACE_INTERVAL - beaconX, y * SURFACE_INTERVAL - beaconY));
                        // Maps the range -100..-40 onto 0..255. At -100 the value is 0, and at -59
                        // it is round(41 / 60 * 255) = 174. Because expectedRssi never exceeds
                        // -59, no pixel goes above 174.
                        int grey = (int) Math.round((rssi + 100) / 60.0 * 255);
                        image.setRGB(x, y, grey << 16 | grey << 8 | grey);
                    }
                }
                zip.putNextEntry(new ZipEntry(fileName));
                ImageIO.write(image, "png", zip);
                zip.closeEntry();
                JSONObject surface = new JSONObject().put("fileName", fileName).put("floor", beacon.getDouble("floor"))
                        .put("offsetX", 0).put("offsetY", 0).put("minValue", -100).put("maxValue", -40)
                        .put("interval", SURFACE_INTERVAL).put("width", pixelsX).put("height", pixelsY);
                beaconsJson.put(new JSONObject()
                        .put("beacon", new JSONObject().put("uuid", beacon.get("uuid")).put("major", beacon.get("major")).put("minor", beacon.get("minor")))
                        .put("surfaces", new JSONArray().put(surface)).put("densitySurfaces", new JSONArray()));
            }
            manifest.put("beacons", beaconsJson);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Every tile of the layer at the floor, or null when the map has no such floor. */
    private byte[] tilePackage(String mapId, String layerName, String style, int floor) throws Exception {
        boolean hasFloor = false;
        JSONArray floors = map(mapId).getJSONArray("floors");
        for (int i = 0; i < floors.length(); i++) {
            hasFloor |= floors.getJSONObject(i).getDouble("floorNumber") == floor;
        }
        JSONArray layers = json("tiles-" + mapId + ".json").getJSONArray("layers");
        JSONArray levels = null;
        for (int i = 0; i < layers.length(); i++) {
            if (layers.getJSONObject(i).getString("name").equals(layerName)) {
                levels = layers.getJSONObject(i).getJSONArray("zoomLevels");
            }
        }
        if (!hasFloor || levels == null) {
            return null;
        }
        byte[] tile = Files.readAllBytes(new File(ROOT, "files/tile.png").toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < levels.length(); i++) {
                JSONObject level = levels.getJSONObject(i);
                for (int x = level.getInt("columnMin"); x <= level.getInt("columnMax"); x++) {
                    for (int y = level.getInt("rowMin"); y <= level.getInt("rowMax"); y++) {
                        zip.putNextEntry(new ZipEntry(layerName + "/" + style + "/" + floor + "/" + level.getInt("level") + "/" + x + "/" + y + ".png"));
                        zip.write(tile);
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The shortest path over the navigation nodes of the map holding the start, from the node
     * nearest the start to the node nearest the end. Floors are changed by stairs ("s-" nodes) or
     * lifts ("l-" nodes); an accessible path takes no stairs between floors.
     */
    private JSONObject path(Map<String, String> query) throws Exception {
        double fromLng = Double.parseDouble(query.get("fromLng")), fromLat = Double.parseDouble(query.get("fromLat"));
        double toLng = Double.parseDouble(query.get("toLng")), toLat = Double.parseDouble(query.get("toLat"));
        double fromFloor = Double.parseDouble(query.get("fromFloor")), toFloor = Double.parseDouble(query.get("toFloor"));
        boolean accessible = "true".equals(query.get("accessibility"));
        String mapId = null;
        for (String id : mapIds()) {
            double[] b = bounds(map(id));
            if (fromLng >= b[0] && fromLng <= b[2] && fromLat >= b[1] && fromLat <= b[3]) {
                mapId = id;
            }
        }
        if (mapId == null) {
            return new JSONObject().put("success", false).put("message", "No map at the start");
        }
        JSONArray nodesJson = jsonArray("nodes-" + mapId + ".json");
        Map<String, JSONObject> nodes = new HashMap<>();
        for (int i = 0; i < nodesJson.length(); i++) {
            nodes.put(nodesJson.getJSONObject(i).getString("_id"), nodesJson.getJSONObject(i));
        }
        // The route passes the waypoints in order: one shortest leg between each stop and the next.
        List<String> stops = new ArrayList<>();
        stops.add(nearest(nodes, fromLng, fromLat, fromFloor));
        for (int w = 0; query.containsKey("waypoints[" + w + "][lat]"); w++) {
            String key = "waypoints[" + w + "]";
            stops.add(nearest(nodes, Double.parseDouble(query.get(key + "[lng]")), Double.parseDouble(query.get(key + "[lat]")),
                    Double.parseDouble(query.get(key + "[floor]"))));
        }
        stops.add(nearest(nodes, toLng, toLat, toFloor));
        List<JSONObject> path = new ArrayList<>();
        for (int s = 1; s < stops.size(); s++) {
            List<JSONObject> leg = leg(nodes, stops.get(s - 1), stops.get(s), accessible);
            if (leg == null) {
                return new JSONObject().put("success", false).put("message", "No path");
            }
            // Each later leg starts at the node where the previous leg ended, so its first node is
            // dropped to avoid listing that node twice.
            path.addAll(path.isEmpty() ? leg : leg.subList(1, leg.size()));
        }
        JSONArray route = new JSONArray();
        double distance = 0;
        for (int i = 0; i < path.size(); i++) {
            route.put(new JSONObject().put("floor", path.get(i).getDouble("floor")).put("position", path.get(i).getJSONArray("position")));
            distance += i == 0 ? 0 : distanceBetween(path.get(i - 1), path.get(i));
        }
        return new JSONObject().put("route", route).put("meta", new JSONObject().put("distance", distance));
    }

    private static List<JSONObject> leg(Map<String, JSONObject> nodes, String start, String end, boolean accessible) throws Exception {
        Map<String, Double> cost = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, c) -> Double.compare((Double) a[1], (Double) c[1]));
        cost.put(start, 0.0);
        queue.add(new Object[]{start, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String id = (String) head[0];
            // The queue can hold older, dearer entries for a node whose cost has since dropped,
            // and those entries are skipped here.
            if ((Double) head[1] > cost.get(id)) {
                continue;
            }
            JSONObject node = nodes.get(id);
            JSONArray neighbors = node.getJSONArray("neighbors");
            for (int i = 0; i < neighbors.length(); i++) {
                JSONObject next = nodes.get(neighbors.getString(i));
                boolean changesFloor = next.getDouble("floor") != node.getDouble("floor");
                if (changesFloor && accessible && id.startsWith("s-")) {
                    continue;
                }
                // Changing floor adds 5 when leaving a stair node and 20 otherwise, so stairs win
                // over lifts unless an accessible path is requested.
                double step = distanceBetween(node, next) + (changesFloor ? (id.startsWith("s-") ? 5 : 20) : 0);
                double total = cost.get(id) + step;
                if (total < cost.getOrDefault(next.getString("_id"), Double.MAX_VALUE)) {
                    cost.put(next.getString("_id"), total);
                    previous.put(next.getString("_id"), id);
                    queue.add(new Object[]{next.getString("_id"), total});
                }
            }
        }
        if (!cost.containsKey(end)) {
            return null;
        }
        List<JSONObject> path = new ArrayList<>();
        for (String id = end; id != null; id = previous.get(id)) {
            path.add(0, nodes.get(id));
        }
        return path;
    }

    private static double distanceBetween(JSONObject a, JSONObject b) throws Exception {
        JSONArray p = a.getJSONArray("position"), q = b.getJSONArray("position");
        return distance(p.getDouble(0), p.getDouble(1), q.getDouble(0), q.getDouble(1));
    }

    private static String nearest(Map<String, JSONObject> nodes, double lng, double lat, double floor) throws Exception {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject node : nodes.values()) {
            JSONArray p = node.getJSONArray("position");
            double d = distance(lng, lat, p.getDouble(0), p.getDouble(1));
            // Only nodes on the exact floor count. If no node matches, the result is null.
            if (node.getDouble("floor") == floor && d < bestDistance) {
                bestDistance = d;
                best = node.getString("_id");
            }
        }
        return best;
    }
}
