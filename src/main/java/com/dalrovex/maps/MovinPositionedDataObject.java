package com.dalrovex.maps;

import com.dalrovex.geojson.GeoLatLng;

import org.json.JSONObject;

/**
 * A data object at one position: {"floor":f,"position":[lng,lat]}, or a GeoJSON Point geometry
 * with a "floor". The position is null when neither is given.
 */
public class MovinPositionedDataObject extends MovinDataObject {

    private FloorPosition position;

    public MovinPositionedDataObject(JSONObject json) {
        super(json);
        position = FloorPosition.fromJson(properties);
        if (position == null) {
            JSONObject geometry = json.optJSONObject("geometry");
            GeoLatLng point = geometry == null ? null : GeoLatLng.fromJson(geometry.optJSONArray("coordinates"));
            if (point != null) {
                position = new FloorPosition((float) properties.optDouble("floor", 0), point);
            }
        }
    }

    public FloorPosition getPosition() {
        return position;
    }
}
