/*
 * Lists the ways a tile style can rotate, mapping case-insensitive strings onto constants with
 * Undefined as the fallback.
 */
package com.dalrovex.maps;

public enum MovinTileStyleRotation {
    MovinTileStyleRotationUndefined,
    MovinTileStyleRotationGeographic,
    MovinTileStyleRotationRotated,
    MovinTileStyleRotationFixed;

    /** "geographic", "rotated" or "fixed", in any case; anything else is undefined. */
    public static MovinTileStyleRotation fromString(String value) {
        // Calling equalsIgnoreCase on the literal means a null value falls through to Undefined
        // instead of throwing.
        if ("geographic".equalsIgnoreCase(value)) {
            return MovinTileStyleRotationGeographic;
        }
        if ("rotated".equalsIgnoreCase(value)) {
            return MovinTileStyleRotationRotated;
        }
        if ("fixed".equalsIgnoreCase(value)) {
            return MovinTileStyleRotationFixed;
        }
        return MovinTileStyleRotationUndefined;
    }
}
