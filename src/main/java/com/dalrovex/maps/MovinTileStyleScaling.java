/*
 * Lists the scaling modes of a tile style, parsing strings case-insensitively and returning
 * Undefined for unknown or null input.
 */
package com.dalrovex.maps;

public enum MovinTileStyleScaling {
    MovinTileStyleScalingUndefined,
    MovinTileStyleScalingScaled,
    MovinTileStyleScalingFixed;

    /** "scaled" or "fixed", in any case; anything else is undefined. */
    public static MovinTileStyleScaling fromString(String value) {
        if ("scaled".equalsIgnoreCase(value)) {
            return MovinTileStyleScalingScaled;
        }
        if ("fixed".equalsIgnoreCase(value)) {
            return MovinTileStyleScalingFixed;
        }
        return MovinTileStyleScalingUndefined;
    }
}
