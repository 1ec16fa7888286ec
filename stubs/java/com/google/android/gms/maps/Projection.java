/*
 * Stand-in for the Google Maps Android API (a map renderer, which is not rebuilt here; the served
 * versions need AndroidX): the members the SDK and the app call, keeping the values set on them.
 * It draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator: the world is 256 * 2^zoom pixels square. */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(LatLng target, float zoom, int width, int height) {
        double[] centre = toWorld(target, zoom);
        LatLng nearLeft = fromWorld(centre[0] - width / 2.0, centre[1] + height / 2.0, zoom);
        LatLng farRight = fromWorld(centre[0] + width / 2.0, centre[1] - height / 2.0, zoom);
        LatLng nearRight = new LatLng(nearLeft.latitude, farRight.longitude);
        LatLng farLeft = new LatLng(farRight.latitude, nearLeft.longitude);
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    static double[] toWorld(LatLng latLng, double zoom) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[]{(latLng.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    static LatLng fromWorld(double x, double y, double zoom) {
        double size = 256 * Math.pow(2, zoom);
        double lng = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }
}
