/*
 * Copies the target, zoom, tilt and bearing of a Google Maps CameraPosition into final fields, so
 * the snapshot keeps the values it had when it was taken.
 */
package com.dalrovex.movinsdk_googlemaps.structs;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A copy of the map camera at one moment.
 */
public class MovinCameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public MovinCameraPosition(CameraPosition position) {
        target = position.target;
        zoom = position.zoom;
        tilt = position.tilt;
        bearing = position.bearing;
    }
}
