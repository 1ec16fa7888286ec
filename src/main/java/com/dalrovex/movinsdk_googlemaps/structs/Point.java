/*
 * A point with float coordinates that are fixed at construction.
 */
package com.dalrovex.movinsdk_googlemaps.structs;

import com.dalrovex.maps.MovinImagePoint;

public class Point {
    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Each coordinate of the image point is cast to float, which can lose precision compared with
     * the source value.
     */
    public static Point fromImagePoint(MovinImagePoint point) {
        return new Point((float) point.getX(), (float) point.getY());
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
