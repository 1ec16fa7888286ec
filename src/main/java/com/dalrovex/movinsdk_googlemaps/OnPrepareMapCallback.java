package com.dalrovex.movinsdk_googlemaps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A ready callback that may also set the map up before the fragment attaches its layers.
 */
public interface OnPrepareMapCallback extends OnMapReadyCallback {
    void onPrepareMap(GoogleMap map);
}
