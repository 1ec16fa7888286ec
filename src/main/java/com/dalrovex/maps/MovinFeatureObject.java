package com.dalrovex.maps;

import com.dalrovex.geojson.GeoJSON;
import com.dalrovex.geojson.GeoShape;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data object with a GeoJSON geometry, read from "geometry" or else from properties.geometry.
 */
public class MovinFeatureObject extends MovinDataObject {

    private GeoShape geometry;

    public MovinFeatureObject(JSONObject json) throws JSONException {
        super(json);
        JSONObject geometryJson = json.optJSONObject("geometry");
        if (geometryJson == null) {
            geometryJson = properties.optJSONObject("geometry");
        }
        geometry = GeoJSON.parseGeometry(geometryJson);
    }

    public GeoShape getGeometry() {
        return geometry;
    }
}
