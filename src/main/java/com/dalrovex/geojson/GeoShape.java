package com.dalrovex.geojson;

import java.util.List;

/**
 * A shape in [lng,lat] space. Intersection and containment work on the shapes' outlines: two
 * shapes meet when an outline point of one lies in the other or their edges cross. Distances are
 * in metres.
 */
public abstract class GeoShape {
	public abstract GeoAABB getBoundingBox();

	/** The outline, in order; a single point for a point. */
	public abstract List<GeoLatLng> getPointsForIntersect();

	public abstract boolean contains(GeoLatLng point);

	public boolean intersects(GeoShape other) {
		if (!getBoundingBox().overlaps(other.getBoundingBox())) {
			return false;
		}
		List<GeoLatLng> mine = getPointsForIntersect();
		List<GeoLatLng> theirs = other.getPointsForIntersect();
		for (GeoLatLng p : theirs) {
			if (contains(p)) {
				return true;
			}
		}
		for (GeoLatLng p : mine) {
			if (other.contains(p)) {
				return true;
			}
		}
		for (int i = 0; i + 1 < mine.size(); i++) {
			for (int j = 0; j + 1 < theirs.size(); j++) {
				if (GeoUtility.linesIntersect(mine.get(i), mine.get(i + 1), theirs.get(j), theirs.get(j + 1))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsShape(GeoShape other) {
		for (GeoLatLng p : other.getPointsForIntersect()) {
			if (!contains(p)) {
				return false;
			}
		}
		return true;
	}

	/** 0 inside the shape, else the distance to its nearest edge, in metres. */
	public double distanceToPoint(GeoLatLng point) {
		if (contains(point)) {
			return 0;
		}
		List<GeoLatLng> outline = getPointsForIntersect();
		double best = GeoUtility.calculateLength(point, outline.get(0));
		double metresPerLng = Math.cos(point.lat / GeoUtility.M_180_PI) * GeoUtility.EARTH_R / GeoUtility.M_180_PI;
		double metresPerLat = GeoUtility.EARTH_R / GeoUtility.M_180_PI;
		for (int i = 0; i + 1 < outline.size(); i++) {
			double ax = (outline.get(i).lng - point.lng) * metresPerLng, ay = (outline.get(i).lat - point.lat) * metresPerLat;
			double bx = (outline.get(i + 1).lng - point.lng) * metresPerLng, by = (outline.get(i + 1).lat - point.lat) * metresPerLat;
			double dx = bx - ax, dy = by - ay;
			double lengthSquared = dx * dx + dy * dy;
			double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
			best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
		}
		return best;
	}
}
