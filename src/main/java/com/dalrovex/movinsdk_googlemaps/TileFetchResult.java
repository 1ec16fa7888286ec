/*
 * Holds what fetching one tile gave: a failure flag, the raw bytes, and the width and height
 * passed at construction; all fields are package-visible and set in place.
 */
package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * What the fetch of one tile gave.
 */
class TileFetchResult {
    static final Logger logger = LoggerFactory.getLogger(TileFetchResult.class);

    boolean failed;
    byte[] data;
    int width;
    int height;

    TileFetchResult(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
