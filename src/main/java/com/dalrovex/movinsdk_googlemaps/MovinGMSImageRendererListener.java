package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.geojson.GeoShape;

/**
 * Hears when an image renderer moves or changes floor.
 */
public interface MovinGMSImageRendererListener {
    void imageRendererChanged(MovinGMSImageRenderer imageRenderer, GeoShape oldShape, double oldFloor, GeoShape newShape, double newFloor);
}
