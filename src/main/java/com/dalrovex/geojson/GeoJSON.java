/*
 * Turns GeoJSON geometry objects into GeoShape values, reading each position array as longitude
 * first and latitude second; polygons are built ring by ring into GeoLinearRing and then
 * GeoPolygon.
 */
package com.dalrovex.geojson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes GeoJSON geometry; positions are [lng,lat]. */
public class GeoJSON {
	public static GeoLatLng parsePoint(JSONArray json) throws JSONException {
		return new GeoLatLng(json.getDouble(1), json.getDouble(0));
	}

	public static JSONArray serializePoint(GeoLatLng point) {
		return point.toJSONArray();
	}

	/** A Point, Polygon or the first polygon of a MultiPolygon; null for anything else. */
	public static GeoShape parseGeometry(JSONObject geometry) throws JSONException {
		if (geometry == null) {
			return null;
		}
		String type = geometry.optString("type");
		// getJSONArray throws when coordinates is missing, even for a type that would later return
		// null.
		JSONArray coordinates = geometry.getJSONArray("coordinates");
		switch (type) {
			case "Point":
				return parsePoint(coordinates);
			case "MultiPolygon":
				return parsePolygon(coordinates.getJSONArray(0));
			case "Polygon":
				return parsePolygon(coordinates);
			default:
				return null;
		}
	}

	private static GeoPolygon parsePolygon(JSONArray rings) throws JSONException {
		List<GeoLinearRing> result = new ArrayList<>();
		for (int i = 0; i < rings.length(); i++) {
			JSONArray ring = rings.getJSONArray(i);
			List<GeoLatLng> points = new ArrayList<>();
			for (int j = 0; j < ring.length(); j++) {
				// Each ring is handed over unclosed; the GeoLinearRing constructor appends the
				// first point when the last one differs.
				points.add(parsePoint(ring.getJSONArray(j)));
			}
			result.add(new GeoLinearRing(points));
		}
		return new GeoPolygon(result);
	}
}
