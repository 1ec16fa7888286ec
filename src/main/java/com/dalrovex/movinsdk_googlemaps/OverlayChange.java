package com.dalrovex.movinsdk_googlemaps;

/**
 * What of a renderer's ground overlay changed.
 */
public interface OverlayChange {
    int ANCHOR = 1;
    int BOUNDS = 2;
    int BEARING = 3;
    int IMAGE = 4;
    int Z_INDEX = 5;
    int OPACITY = 6;
    int CLICKABLE = 7;
    int MAP_FRAGMENT = 8;
    int SIZE = 9;
}
