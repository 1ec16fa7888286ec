/*
 * Bundles the tile coordinates, zoom, floor and result listener of one tile request into public
 * mutable fields set by the constructor.
 */
package com.dalrovex.maps;

/**
 * Helper class to store tile requests
 */
final class TileRequest {
    public int x, y, zoom;
    public double floor;
    public GetDataListener<byte[]> listener;

    public TileRequest(int x, int y, int zoom, double floor, GetDataListener<byte[]> listener) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.floor = floor;
        this.listener = listener;
    }
}
