/*
 * Parses a tile style from JSON into an ordered list of style layers, one for each entry of the
 * required "layers" array, and finds the layer for an entity subtype. The lookup prefers a layer
 * whose subtype name matches exactly and otherwise falls back to a layer of the same base type
 * whose name is empty.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinTileStyle extends MovinDataObject {

    private List<MovinTileStyleLayer> layers;

    public MovinTileStyle(JSONObject data) throws JSONException {
        super(data);

        layers = new ArrayList<>();

        JSONArray jsonLayers = data.getJSONArray("layers");
        for(int layerIndex = 0; layerIndex < jsonLayers.length(); layerIndex++) {
            JSONObject jsonLayer = jsonLayers.getJSONObject(layerIndex);
            layers.add(new MovinTileStyleLayer(jsonLayer));
        }
    }

    public List<MovinTileStyleLayer> getLayers() {
        return layers;
    }

    public MovinTileStyleLayer getTileLayerForSubType(MovinEntitySubType subType) {
        // A null subtype has no layer, so it gets null rather than a default.
        if(subType == null) {
            return null;
        }

        // The first exact name match returns at once, but a later empty-named layer of the same
        // base type replaces an earlier one. Example: with layers Room/"" and Room/"Office", a
        // query for Room/Office returns the second layer and a query for Room/Kitchen returns the
        // first.
        MovinTileStyleLayer defaultLayer = null;
        for (MovinTileStyleLayer layer : getLayers()) {
            if(layer.getSubType().getBaseType().equals(subType.getBaseType())) {
                if(layer.getSubType().getName() == null || layer.getSubType().getName().length() == 0) {
                    defaultLayer = layer;
                } else if(layer.getSubType().getName().equals(subType.getName())) {
                    return layer;
                }
            }
        }
        return defaultLayer;
    }

}
