/*
 * Stand-in for the Google Maps Android API (a map renderer, which is not rebuilt here; the served
 * versions need AndroidX): the members the SDK and the app call, keeping the values set on them.
 * It draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, worked out against the map view's size in pixels. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
