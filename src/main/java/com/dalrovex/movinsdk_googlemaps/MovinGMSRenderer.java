package com.dalrovex.movinsdk_googlemaps;

/**
 * Renderers on a map fragment; their overlay changes are those of OverlayChange.
 */
public interface MovinGMSRenderer {
    interface OverlayChange extends com.dalrovex.movinsdk_googlemaps.OverlayChange {
    }
}
