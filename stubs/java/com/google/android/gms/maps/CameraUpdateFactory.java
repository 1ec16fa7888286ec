/*
 * Stand-in for the Google Maps Android API (a map renderer, which is not rebuilt here; the served
 * versions need AndroidX): the members the SDK and the app call, keeping the values set on them.
 * It draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom that shows them whole inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                double[] sw = Projection.toWorld(bounds.southwest, 0);
                double[] ne = Projection.toWorld(bounds.northeast, 0);
                double scale = Math.min(Math.max(1, width - 2 * padding) / Math.max(1e-9, ne[0] - sw[0]),
                        Math.max(1, height - 2 * padding) / Math.max(1e-9, sw[1] - ne[1]));
                float zoom = (float) Math.max(0, Math.min(21, Math.log(scale) / Math.log(2)));
                LatLng centre = Projection.fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0);
                return new CameraPosition(centre, zoom, current.tilt, current.bearing);
            }
        };
    }
}
