package com.dalrovex.movinsdk_googlemaps;

/**
 * The map a renderer needs is not there (yet).
 */
public class MapUnavailableException extends Exception {
    public MapUnavailableException(Throwable cause) {
        super(cause);
    }
}
