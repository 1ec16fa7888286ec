/*
 * Models a latitude/longitude box stored as a centre plus full width and height, deriving each
 * edge by adding or subtracting half a span. Other shapes build their boxes with around, and
 * intersection code combines overlaps with the closed five-point outline from
 * getPointsForIntersect.
 */
package com.dalrovex.geojson;

import java.util.Arrays;
import java.util.List;

/** An axis-aligned box around its origin (the centre): width spans longitude, height latitude. */
public class GeoAABB extends GeoShape {
	private GeoLatLng origin;
	private double width;
	private double height;

	public GeoAABB(GeoLatLng origin, double width, double height) {
		this.origin = origin;
		this.width = width;
		this.height = height;
	}

	public GeoLatLng getOrigin() {
		return origin;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getBottomLat() {
		return origin.lat - height / 2.0;
	}

	public double getTopLat() {
		return origin.lat + height / 2.0;
	}

	public double getLeftLng() {
		return origin.lng - width / 2.0;
	}

	public double getRightLng() {
		return origin.lng + width / 2.0;
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping, and a zero-size box from
	 * a point overlaps any box containing it.
	 */
	public boolean overlaps(GeoAABB other) {
		return getLeftLng() <= other.getRightLng() && other.getLeftLng() <= getRightLng()
				&& getBottomLat() <= other.getTopLat() && other.getBottomLat() <= getTopLat();
	}

	public boolean isEqualToGeoAABB(GeoAABB other) {
		return other != null && origin.isEqualToLatLng(other.origin) && width == other.width && height == other.height;
	}

	/** The smallest box holding all the points. */
	static GeoAABB around(List<GeoLatLng> points) {
		// The maxima start at -MAX_VALUE rather than MIN_VALUE, which is positive, so any real
		// coordinate replaces them; with an empty list the centre is 0,0 and both spans overflow
		// to negative infinity.
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		for (GeoLatLng p : points) {
			minLat = Math.min(minLat, p.lat);
			maxLat = Math.max(maxLat, p.lat);
			minLng = Math.min(minLng, p.lng);
			maxLng = Math.max(maxLng, p.lng);
		}
		// For points at lat 10 and 14 and lng 2 and 8, the origin is (12, 5), the width 6 and the
		// height 4.
		return new GeoAABB(new GeoLatLng((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0), maxLng - minLng, maxLat - minLat);
	}

	@Override
	public GeoAABB getBoundingBox() {
		return this;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		// The first corner is repeated at the end so that loops over consecutive pairs also test
		// the closing edge.
		return Arrays.asList(new GeoLatLng(getBottomLat(), getLeftLng()), new GeoLatLng(getBottomLat(), getRightLng()),
				new GeoLatLng(getTopLat(), getRightLng()), new GeoLatLng(getTopLat(), getLeftLng()),
				new GeoLatLng(getBottomLat(), getLeftLng()));
	}

	@Override
	public boolean contains(GeoLatLng point) {
		return point.lat >= getBottomLat() && point.lat <= getTopLat() && point.lng >= getLeftLng() && point.lng <= getRightLng();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoAABB && isEqualToGeoAABB((GeoAABB) o);
	}

	@Override
	public int hashCode() {
		// Only the origin is hashed, which keeps equal boxes hashing equally since they share an
		// origin.
		return origin.hashCode();
	}
}
