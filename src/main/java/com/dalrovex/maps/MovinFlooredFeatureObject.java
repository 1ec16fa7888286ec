package com.dalrovex.maps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature on one floor. The floor is kept as a float, as beacon and route floors are, so that
 * both give the same dictionary key.
 */
public class MovinFlooredFeatureObject extends MovinFeatureObject {

    private float floor;

    public MovinFlooredFeatureObject(JSONObject json) throws JSONException {
        super(json);
        floor = (float) properties.optDouble("floor", 0);
    }

    public double getFloor() {
        return floor;
    }
}
