/*
 * Represents an entity inside a building. Its sub type is looked up by name in the map's sub type
 * table, and when no entry matches, a minimal sub type is built from the entity's own JSON.
 */
package com.dalrovex.maps;

import org.json.JSONException;
import org.json.JSONObject;

public class MovinEntity extends MovinFlooredFeatureObject {

    private MovinBuilding building;
    private MovinEntitySubType subType;

    public MovinEntity(MovinBuilding building, JSONObject json) throws JSONException {
        super(json);
        this.building = building;

        // "undefined_" serves only as the lookup key when subType is missing.
        String subTypeString = properties.optString("subType", "undefined_");
        subType = building.getMap().getSubTypes().get(subTypeString);
        if (subType == null) {
            JSONObject subTypeJson = new JSONObject();
            // The fallback reads the top-level subType and baseType, not properties, and copies
            // only the keys that are present.
            if (json.optString("subType", null) != null) {
                subTypeJson.put("name", json.getString("subType"));
            }
            if (json.optString("baseType", null) != null) {
                subTypeJson.put("baseType", json.getString("baseType"));
            }
            subType = new MovinEntitySubType(subTypeJson);
        }
    }

    public MovinBuilding getBuilding() {
        return building;
    }

    public MovinEntitySubType getSubType() {
        return subType;
    }
}
