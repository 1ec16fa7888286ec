/*
 * Represents a single latitude/longitude point as a shape of its own: its box has zero size, its
 * outline is itself and it contains only an equal point. The JSON form puts longitude first, as
 * GeoJSON does.
 */
package com.dalrovex.geojson;

import org.json.JSONArray;

import java.util.Collections;
import java.util.List;

/** A point; in JSON it is [lng,lat]. */
public class GeoLatLng extends GeoShape {
	public double lat;
	public double lng;

	public GeoLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/** Null when the array is missing or holds fewer than two numbers. */
	public static GeoLatLng fromJson(JSONArray json) {
		if (json == null || json.length() < 2) {
			return null;
		}
		// optDouble yields NaN for a non-numeric entry, which the check below turns into null
		// rather than a bad point.
		double lng = json.optDouble(0);
		double lat = json.optDouble(1);
		if (Double.isNaN(lng) || Double.isNaN(lat)) {
			return null;
		}
		return new GeoLatLng(lat, lng);
	}

	public JSONArray toJSONArray() {
		JSONArray json = new JSONArray();
		json.put(Double.valueOf(lng));
		json.put(Double.valueOf(lat));
		return json;
	}

	public GeoLatLng copy() {
		return new GeoLatLng(lat, lng);
	}

	public boolean isEqualToLatLng(GeoLatLng other) {
		// Exact double comparison, so points that differ only by rounding are unequal.
		return other != null && lat == other.lat && lng == other.lng;
	}

	@Override
	public GeoAABB getBoundingBox() {
		return new GeoAABB(this, 0, 0);
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		return Collections.singletonList(this);
	}

	@Override
	public boolean contains(GeoLatLng point) {
		return isEqualToLatLng(point);
	}

	@Override
	public double distanceToPoint(GeoLatLng point) {
		return GeoUtility.calculateLength(this, point);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoLatLng && isEqualToLatLng((GeoLatLng) o);
	}

	@Override
	public int hashCode() {
		// Combines both coordinate hashes, so points that are equal under equals also hash
		// equally.
		return Double.hashCode(lat) * 31 + Double.hashCode(lng);
	}

	@Override
	public String toString() {
		return "[" + lng + "," + lat + "]";
	}
}
