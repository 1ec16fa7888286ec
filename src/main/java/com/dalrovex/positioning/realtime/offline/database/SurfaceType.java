/*
 * Chooses which kind of surface a database lookup returns; the offline positioner asks for Rssi.
 */
package com.dalrovex.positioning.realtime.offline.database;

public enum SurfaceType {
    Rssi,
    Density
}
