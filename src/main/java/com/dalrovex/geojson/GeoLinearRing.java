/*
 * Holds a closed ring of points with its box computed once at construction, and tests containment
 * by ray casting.
 */
package com.dalrovex.geojson;

import java.util.List;

/** A closed outline. */
public class GeoLinearRing extends GeoShape {
	private List<GeoLatLng> points;
	private GeoAABB boundingBox;

	public GeoLinearRing(List<GeoLatLng> points) {
		if (points.size() > 0 && !points.get(0).isEqualToLatLng(points.get(points.size() - 1))) {
			// The caller's list is modified in place to close the ring, so a list of three
			// distinct points ends up with four.
			points.add(points.get(0).copy());
		}
		this.points = points;
		this.boundingBox = GeoAABB.around(points);
	}

	@Override
	public GeoAABB getBoundingBox() {
		return boundingBox;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		if (!boundingBox.contains(point)) {
			return false;
		}
		boolean inside = false;
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			GeoLatLng a = points.get(i), b = points.get(j);
			// Toggles for each edge crossed by a ray running east from the point; the first test
			// also keeps b.lat - a.lat from being zero in the division.
			if ((a.lat > point.lat) != (b.lat > point.lat)
					&& point.lng < (b.lng - a.lng) * (point.lat - a.lat) / (b.lat - a.lat) + a.lng) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoLinearRing && points.equals(((GeoLinearRing) o).points);
	}

	@Override
	public int hashCode() {
		return points.hashCode();
	}
}
