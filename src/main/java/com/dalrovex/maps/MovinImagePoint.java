package com.dalrovex.maps;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A point in an image, [x,y].
 */
public class MovinImagePoint {

    private double x;
    private double y;

    public MovinImagePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Null for a missing array or one shorter than two.
     */
    public static MovinImagePoint fromJson(JSONArray json) throws JSONException {
        if (json == null || json.length() < 2) {
            return null;
        }
        return new MovinImagePoint(json.getDouble(0), json.getDouble(1));
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
