/*
 * Builds request URLs and JSON request bodies for the cloud services from static settings:
 * customer, host name, scheme and API key. Each URL reads the values current when it is built, and
 * the customer must be set first or getBaseUrl throws. Public methods pass a service path and
 * key-value pairs to buildApiUrl or buildAuthenticatedUrl, which add the two API-key parameters
 * and hand off to appendQuery and buildUrl, which prefixes getBaseUrl.
 */
package com.dalrovex.utils;

import com.dalrovex.geojson.GeoJSON;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for creating URLs used to communicate with the cloud.
 *
 * <p>All URLs consist of a customer subdomain on the host name and a
 * service path e.g. "data/maps/getmaps". The "apikey" and "apiKey"
 * parameters are automatically added to all service URLs.
 */
public final class UrlFactory {
	private static String customer;
	/**
	 * Default host; setHostName(null) makes every URL build throw.
	 */
	private static String hostName = "mapcloud.example";
	private static boolean useHttps = true;
	/**
	 * Stays null until setApikey; string concatenation then puts the text null into both key
	 * parameters.
	 */
	private static String apiKey;

	public static void setCustomer(String customer) {
		UrlFactory.customer = customer;
	}

	public static void setHostName(String hostName) {
		UrlFactory.hostName = hostName;
	}

	public static void setApikey(String apiKey) {
		UrlFactory.apiKey = apiKey;
	}

	public static void setUseHttps(boolean useHttps) {
		UrlFactory.useHttps = useHttps;
	}

	public static String getBaseUrl() {
		String scheme = "https";
		// Both checks run before the override, so customer and host must be set even when the
		// system property is used.
		if (UrlFactory.customer == null) {
		    throw new RuntimeException("Customer is not set, cannot connect to the cloud");
        }
		if (UrlFactory.hostName == null) {
		    throw new RuntimeException("HostName is not set, cannot connect to the cloud");
        }

		// A JVM system property points the SDK at another server, e.g. one on this machine.
		String override = System.getProperty("movin.baseUrl");
		if (override != null) {
			// The override is returned whole, ignoring scheme, customer and host, and service
			// paths are appended after a slash.
			return override;
		}

		if (!UrlFactory.useHttps) {
			scheme = "http";
		}

		return scheme + "://" + UrlFactory.customer + "." + UrlFactory.hostName;
	}

	public static String getAvailableServicesUrl() {
		return UrlFactory.buildApiUrl("data/system/getServicesForApiKey/");
	}

	public static String getVersionUrl() {
		return UrlFactory.buildApiUrl("data/system/version");
	}

	public static String getMapsUrl(boolean includeBuildings, boolean includeEntities) {
		// Flags go as the text true or false, e.g.
		// ...?includeBuildings=true&includeEntities=false&apikey=K&apiKey=K.
		return UrlFactory.buildAuthenticatedUrl("data/maps/getmaps",
				"includeBuildings", String.valueOf(includeBuildings),
				"includeEntities", String.valueOf(includeEntities));
	}

	public static String getMapUrl(MovinMap map, boolean includeBuildings, boolean includeEntities) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildAuthenticatedUrl("data/maps/getmap",
				"mapid", map.getId(),
				"includeBuildings", String.valueOf(includeBuildings),
				"includeEntities", String.valueOf(includeEntities));
	}

	public static String getBeaconGroupsUrl(MovinMap map, boolean doSlowLookup) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildAuthenticatedUrl("data/beacons/getbeacongroups",
				"mapId", map.getId(),
				"includeBeacons", String.valueOf(doSlowLookup));
	}

	public static String updateShuffledIdsUrl() {
		return UrlFactory.buildApiUrl("data/beacons/shuffledidupdate");
	}

	public static String getStylesUrl() {
		return UrlFactory.buildApiUrl("data/maps/getstyles");
	}

	public static String updateShuffledIdsPostData(Map<BeaconIdentifier, BeaconIdentifier> identifiers) throws JSONException {
		JSONObject data = new JSONObject();
		JSONArray beaconData = new JSONArray();

		// One JSON entry per map pair, in the map's iteration order, each with the original and
		// shuffled UUID, major and minor.
		for (Map.Entry<BeaconIdentifier,BeaconIdentifier> entry : identifiers.entrySet()) {
			BeaconIdentifier orig = entry.getKey();
			BeaconIdentifier shuffled = entry.getValue();

			JSONObject obj = new JSONObject();
			obj.put("origUuid", orig.getUUID().toString());
			obj.put("origMajor", orig.getMajor());
			obj.put("origMinor", orig.getMinor());
			obj.put("shuffledUuid", shuffled.getUUID().toString());
			obj.put("shuffledMajor", shuffled.getMajor());
			obj.put("shuffledMinor", shuffled.getMinor());
			beaconData.put(obj);
		}

		data.put("beacons", beaconData);
		return data.toString();
	}

	public static String getNavigationNodesUrl(MovinMap map) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildAuthenticatedUrl("data/maps/getnavigationnodes", "mapId", map.getId());
	}

	public static String getPositionUrl() {
		return UrlFactory.buildApiUrl("wps/positioner/getPosition");
	}

	public static String getPositioningDatabaseUrl(MovinMap map) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildAuthenticatedUrl("wps/export/download/", "map", map.getId());
	}

	public static String getPositioningDatabaseVersionUrl(MovinMap map) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildAuthenticatedUrl("wps/export/version/", "map", map.getId());
	}

	public static String getTileUrl(String layer, String style, int col, int row, int zoom, double floor) {
		return UrlFactory.buildAuthenticatedUrl("wmts",
				"request", "GetTile",
				"Layer", layer,
				"Style", style,
				"TileCol", String.valueOf(col),
				"TileRow", String.valueOf(row),
				"TileZoom", String.valueOf(zoom),
				"TileFloor", String.valueOf(floor));
	}

	public static String getTilePackageUrl(MovinMap map, String layer, String style, double floor) {
		UrlFactory.validateMap(map);

		// The floor is cast to int, which truncates toward zero: 2.7 and 2.0 both give .../2 and
		// -0.5 gives .../0, while getTileUrl sends 2.0.
		return UrlFactory.buildApiUrl("wmts/tiles/package/%s/%s/%s/%d",
				map.getId(), layer, style, (int) floor);
	}

	public static String getTileManifestUrl(MovinMap map) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildApiUrl("wmts/tiles/packagemanifest/%s", map.getId());
	}

	public static String getRouteUrl(FloorPosition from, FloorPosition to, List<FloorPosition> wayPoints, boolean accessible) {
		// Seven fixed key-value pairs take 14 slots and each waypoint adds three pairs, so two
		// waypoints need 14 + 12 = 26 entries.
		String[] data = new String[14 + 6 * wayPoints.size()];

		data[0] = "fromLng";
		data[1] = String.valueOf(from.position.lng);
		data[2] = "fromLat";
		data[3] = String.valueOf(from.position.lat);
		data[4] = "fromFloor";
		data[5] = String.valueOf(from.floor);
		data[6] = "toLng";
		data[7] = String.valueOf(to.position.lng);
		data[8] = "toLat";
		data[9] = String.valueOf(to.position.lat);
		data[10] = "toFloor";
		data[11] = String.valueOf(to.floor);
		data[12] = "accessibility";
		data[13] = accessible ? "true" : "false";

		int index = 14;
		for (int i = 0; i < wayPoints.size(); i++) {
			// Waypoint keys are indexed, e.g. waypoints[0][lat], waypoints[0][lng],
			// waypoints[0][floor], and go into the query as written.
			String wpName = "waypoints[" + i + "]";
			data[index++] = wpName + "[lat]";
			data[index++] = String.valueOf(wayPoints.get(i).position.lat);
			data[index++] = wpName + "[lng]";
			data[index++] = String.valueOf(wayPoints.get(i).position.lng);
			data[index++] = wpName + "[floor]";
			data[index++] = String.valueOf(wayPoints.get(i).floor);
		}

		return UrlFactory.buildAuthenticatedUrl("wrs/navigation/getpath", data);
	}

	public static String getTranslationsForMap(MovinMap map) {
		UrlFactory.validateMap(map);

		return UrlFactory.buildApiUrl("data/v2/translations/map/%s", map.getId());
	}

	public static String getTranslationsRouting() {
		return UrlFactory.buildApiUrl("data/v2/translations/routing/");
	}

	public static String createAssetUrl() {
		return UrlFactory.buildApiUrl("was/asset/create");
	}

	public static String createAssetPostData(String appVersion, String deviceModel) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("type", "device");
		data.put("name", "Android SDK");

		JSONObject metadata = new JSONObject();
		metadata.put("type", "Android");
		metadata.put("version", appVersion);
		metadata.put("model", deviceModel);
		data.put("device", metadata);
		return data.toString();
	}

	public static String addMultipleAssetPositionsUrl() {
		return UrlFactory.buildApiUrl("was/asset/addpositions");
	}

	public static String getAssetUrl(String assetId) {
		return UrlFactory.buildAuthenticatedUrl("was/asset/get", "assetid", assetId);
	}

	public static String addAssetPositionPostData(String assetId, FloorPosition pos) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("assetId", assetId);
		// The position is serialized by GeoJSON.serializePoint and the floor is sent beside it.
		data.put("position", GeoJSON.serializePoint(pos.position));
		data.put("floor", pos.floor);
		return data.toString();
	}

	public static String setBatteryLevelsUrl() {
		return UrlFactory.buildApiUrl("data/beacons/setbeaconbatterylevels");
	}

	public static String setBatteryLevelsPostData(Map<BeaconIdentifier,Integer> data) throws JSONException {
		JSONObject request = new JSONObject();
		JSONArray list = new JSONArray();

		for (Map.Entry<BeaconIdentifier,Integer> element : data.entrySet()) {
			// Starts from the beacon's own JSON form and adds its battery level to it.
			JSONObject beacon = element.getKey().toJSONObject();
			beacon.put("batteryLevel", element.getValue());
			list.put(beacon);
		}

		request.put("beacons", list);
		return request.toString();
	}


	// PRIVATE

	private static String buildUrl(String fmt, Object... args) {
		// Formatting uses Locale.ENGLISH so digits from %d stay ASCII whatever the device locale.
		String service = String.format(Locale.ENGLISH, fmt, args);
		String baseUrl = UrlFactory.getBaseUrl();
		return baseUrl + "/" + service;
	}

	private static String appendQuery(String service, String... data) {
		// With no pairs the URL has no query string at all.
		if (data.length == 0) {
			return buildUrl(service);
		}
		// Pairs are read as key, value, key, value, so an odd count leaves a key with no value and
		// is rejected.
		if (data.length % 2 != 0) {
			throw new RuntimeException("Data arguments should be an even number");
		}

		String query = "";
		for (int i = 0; i < data.length; i += 2) {
			String key = data[i];
			String value = data[i + 1];
			// The first pair starts with ? and later ones with &; keys and values are concatenated
			// as given, without URL encoding.
			query += query.length() == 0 ? "?" : "&";
			query += key + "=" + value;
		}

		return buildUrl(service) + query;
	}

	private static String buildApiUrl(String fmt, Object... args) {
		String service = String.format(Locale.ENGLISH, fmt, args);
		// The key is sent under both spellings, apikey and apiKey, with the same value.
		return UrlFactory.appendQuery(service,
				"apikey", UrlFactory.apiKey,
				"apiKey", UrlFactory.apiKey);
	}

	private static String buildAuthenticatedUrl(String service, String... data) {
		// With no extra pairs this yields the same URL as buildApiUrl.
		if (data.length == 0) {
			return buildApiUrl(service);
		}
		if (data.length % 2 != 0) {
			throw new RuntimeException("Data arguments should be an even number");
		}

		// Four extra slots hold the two key names and two key values after the caller's pairs, so
		// the API key always comes last, e.g. ?mapId=7&apikey=K&apiKey=K.
		String[] extended = new String[data.length + 4];
		for (int i = 0; i < data.length; i++) {
			extended[i] = data[i];
		}
		extended[data.length] = "apikey";
		extended[data.length + 1] = UrlFactory.apiKey;
		extended[data.length + 2] = "apiKey";
		extended[data.length + 3] = UrlFactory.apiKey;

		return appendQuery(service, extended);
	}

	/**
	 * Throws before any map.getId call, so a null map gives this message rather than a
	 * NullPointerException.
	 */
	private static void validateMap(MovinMap map) {
		if (map == null) {
			throw new RuntimeException("Invalid map, map is null");
		}
	}
}
