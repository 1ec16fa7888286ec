/*
 * Receives a map fragment together with the map, style, layer or tile provider set on it, with one
 * method for each kind of value; the fragment comes first, so one listener can serve several
 * fragments.
 */
package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinTileProvider;

/**
 * Hears what a map fragment is set to show.
 */
public interface MovinGMSMapFragmentListener {
    void didSetMap(MovinSupportMapFragment mapFragment, MovinMap map);

    void didSetMapStyle(MovinSupportMapFragment mapFragment, MovinMapStyle mapStyle);

    void didSetMapLayer(MovinSupportMapFragment mapFragment, MovinMapLayer mapLayer);

    void didSetTileProvider(MovinSupportMapFragment mapFragment, MovinTileProvider tileProvider);
}
