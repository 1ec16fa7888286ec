package com.dalrovex.maps;

import com.dalrovex.sdk.MovinSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A style named in a tile manifest, with the rules of the SDK's style of that name (none when
 * the SDK has no such style).
 */
public class MovinMapStyle extends MovinTileStyle {

    private MovinTileManifest tileManifest;
    private String name;

    public MovinMapStyle(MovinTileManifest tileManifest, String name) throws JSONException {
        super(styleJson(name));
        this.tileManifest = tileManifest;
        this.name = name;
    }

    private static JSONObject styleJson(String name) throws JSONException {
        MovinTileStyle style = MovinSDK.getStyles() == null ? null : MovinSDK.getStyles().get(name);
        if (style != null) {
            return style.json;
        }
        return new JSONObject().put("name", name).put("layers", new JSONArray());
    }

    @Override
    public String getName() {
        return name;
    }

    public MovinTileManifest getTileManifest() {
        return tileManifest;
    }

    public MovinTileProvider createTileProvider(MovinMapLayer layer) {
        return new MovinTileProvider(layer, this);
    }
}
