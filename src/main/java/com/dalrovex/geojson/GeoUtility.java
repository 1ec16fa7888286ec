/*
 * Static geometry helpers on latitude/longitude points: segment intersection, haversine length,
 * metric offsets, angle wrapping in degrees, and building a rotated rectangle polygon from a
 * center and sizes in meters.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;

public class GeoUtility {
	static public final double M_180_PI = 180.0 / Math.PI;
	static public final double EARTH_R = 6378137.0;
	
	/**
	 * Solves for where the two segments cross, treating lat and lng as plane coordinates; both
	 * parameters in [0, 1] means the segments meet, endpoints included. A zero denominator for
	 * parallel segments makes s and t infinite or NaN, so the result is false.
	 */
	static public boolean linesIntersect(GeoLatLng p0, GeoLatLng p1, GeoLatLng p2, GeoLatLng p3) {
		double s1_x = p1.lat - p0.lat;
	    double s1_y = p1.lng - p0.lng;
	    double s2_x = p3.lat - p2.lat;
	    double s2_y = p3.lng - p2.lng;
	    double s, t;
	    s = (-s1_y * (p0.lat - p2.lat) + s1_x * (p0.lng - p2.lng)) / (-s2_x * s1_y + s1_x * s2_y);
	    t = (s2_x * (p0.lng - p2.lng) - s2_y * (p0.lat - p2.lat)) / (-s2_x * s1_y + s1_x * s2_y);
	    return (s >= 0 && s <= 1 && t >= 0 && t <= 1);
	}
		
	// Haversine distance in meters
	static public double calculateLength(GeoLatLng p1, GeoLatLng p2) {
		double dLat = (p2.lat - p1.lat) * Math.PI / 180.0;
		double dLon = (p2.lng - p1.lng) * Math.PI / 180.0;
		double lat1 = p1.lat * Math.PI / 180.0;
		double lat2 = p2.lat * Math.PI / 180.0;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		return EARTH_R * c;
	}
	
	static public GeoLatLng calculateOffset(GeoLatLng o, double north, double east) {
		// Flat-earth approximation: meters become radians of arc, with east scaled by the cosine
		// of latitude because meridians converge; 1000 m north adds about 0.00898 degrees of
		// latitude.
		double dNorth = north / EARTH_R;
	    double dEast = east / (EARTH_R * Math.cos(o.lat * Math.PI / 180.0));
	    return new GeoLatLng(o.lat + (dNorth * (180.0 / Math.PI)), o.lng + (dEast * (180.0 / Math.PI)));
	}
	
	/**
	 * Wraps degrees into [0, 360); -30 gives 330 and 725 gives 5.
	 */
	static public double normalizeAngle(double angle) {
		while (angle < 0) {
			angle += 360.0;
		}
		while (angle >= 360.0) {
			angle -= 360.0;
		}
		return angle;
	}
	
	static public boolean isAngleBetween(double point, double start, double end) {
		point = normalizeAngle(point);
		start = normalizeAngle(start);
		end = normalizeAngle(end);
		// When start >= end the arc crosses 0, so start 350, end 10 and point 5 is inside; equal
		// start and end accept every angle.
		if (start < end) {
			return start <= point && point <= end;
		} else {
			return start <= point || point <= end;
		}
	}
	
	/**
	 * angle is in radians. With angle 0, length runs east-west and width north-south, both in
	 * meters, and the four corners are rotated by -angle before being offset from the center.
	 */
	static public GeoPolygon createPolygon(GeoLatLng center, double length, double width, double angle) {
		double halfLength = length / 2.0;
		double halfWidth = width / 2.0;
		double cosAngle = Math.cos(-angle);
		double sinAngle = Math.sin(-angle);
		ArrayList<GeoLatLng> ring = new ArrayList<GeoLatLng>();
		ring.add(GeoUtility.calculateOffset(center, (halfWidth * cosAngle) + (halfLength * sinAngle), (halfLength * cosAngle) - (halfWidth * sinAngle)));
		ring.add(GeoUtility.calculateOffset(center, (-halfWidth * cosAngle) + (halfLength * sinAngle), (halfLength * cosAngle) + (halfWidth * sinAngle)));
		ring.add(GeoUtility.calculateOffset(center, (-halfWidth * cosAngle) - (halfLength * sinAngle), (-halfLength * cosAngle) + (halfWidth * sinAngle)));
		ring.add(GeoUtility.calculateOffset(center, (halfWidth * cosAngle) - (halfLength * sinAngle), (-halfLength * cosAngle) - (halfWidth * sinAngle)));
		ArrayList<GeoLinearRing> polygon = new ArrayList<GeoLinearRing>();
		polygon.add(new GeoLinearRing(ring));
		return new GeoPolygon(polygon);
	}
}
