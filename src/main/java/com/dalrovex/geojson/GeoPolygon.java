/*
 * Treats a polygon as an outline ring plus optional holes, using only the outline for its box and
 * intersection points; at least one ring is needed.
 */
package com.dalrovex.geojson;

import java.util.List;

/** The first ring is the outline, any further ones are holes. */
public class GeoPolygon extends GeoShape {
	private List<GeoLinearRing> rings;

	public GeoPolygon(List<GeoLinearRing> rings) {
		this.rings = rings;
	}

	@Override
	public GeoAABB getBoundingBox() {
		return rings.get(0).getBoundingBox();
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		return rings.get(0).getPointsForIntersect();
	}

	@Override
	public boolean contains(GeoLatLng point) {
		if (!rings.get(0).contains(point)) {
			return false;
		}
		// Starting at index 1 skips the outline, and a point inside any hole counts as outside.
		for (int i = 1; i < rings.size(); i++) {
			if (rings.get(i).contains(point)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPolygon && rings.equals(((GeoPolygon) o).rings);
	}

	@Override
	public int hashCode() {
		return rings.hashCode();
	}
}
