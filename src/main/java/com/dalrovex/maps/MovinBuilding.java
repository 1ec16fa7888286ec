/*
 * Holds the entities of one building, each built from the "entities" array with this building as
 * its parent.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinBuilding extends MovinFeatureObject {

    private MovinMap map;
    private List<MovinEntity> entities;

    public MovinBuilding(MovinMap map, JSONObject json) throws JSONException {
        super(json);
        // map must be set before entities are built, because MovinEntity's constructor reads
        // building.getMap().getSubTypes().
        this.map = map;
        entities = new ArrayList<MovinEntity>();

        JSONArray entityPropertiesArray = json.optJSONArray("entities");
        if (entityPropertiesArray != null) {
            for (int i = 0; i < entityPropertiesArray.length(); i++) {
                // An entry that is not an object throws and aborts construction of the building.
                entities.add(new MovinEntity(this, entityPropertiesArray.getJSONObject(i)));
            }
        }
    }

    public String getDescription() {
        return properties.optString("description", "");
    }

    public MovinMap getMap() {
        return map;
    }

    public List<MovinEntity> getEntities() {
        return entities;
    }
}
