/*
 * Builds an in-memory tile manifest from JSON: a version number, the owning map, layers keyed by
 * name with tile size and zoom bounds keyed by level, and styles keyed by name. Each layer and
 * style holds a reference back to this manifest, through which tile caches reach the map and the
 * version. getDefaultLayer chooses a layer by screen density and getDefaultStyle prefers
 * "Default", and both fall back to an arbitrary entry.
 */
package com.dalrovex.maps;

import com.dalrovex.sdk.MovinSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinTileManifest extends MovinDataObject {
    private int version;
    public int getVersion() { return version; }

    private MovinMap map;
    public MovinMap getMap() { return map; }

    private Map<String, MovinMapLayer> layersByName;
    public Map<String, MovinMapLayer> getLayers() { return layersByName; }

    private Map<String, MovinMapStyle> stylesByName;
    public Map<String, MovinMapStyle> getStyles() { return stylesByName; }

    public MovinTileManifest(JSONObject jsonObject, MovinMap map) throws JSONException {
        super(jsonObject);

        // Any missing or mistyped key throws a JSONException out of the constructor, so no
        // half-built manifest is returned.
        version = jsonObject.getInt("version");
        this.map = map;

        layersByName = new HashMap<String, MovinMapLayer>();
        stylesByName = new HashMap<String, MovinMapStyle>();

        JSONArray layerObjects = jsonObject.getJSONArray("layers");
        for (int i = 0; i < layerObjects.length(); i++) {
            JSONObject o = layerObjects.getJSONObject(i);

            Map<Integer, MovinMapZoomLevel> levels = new HashMap<Integer, MovinMapZoomLevel>();
            JSONArray levelObjects = o.getJSONArray("zoomLevels");
            for (int j = 0; j < levelObjects.length(); j++) {
                JSONObject levelObject = levelObjects.getJSONObject(j);
                // The constructor takes rows before columns. A repeated "level" value replaces the
                // earlier bounds.
                MovinMapZoomLevel zoomLevel = new MovinMapZoomLevel(levelObject.getInt("rowMin"), levelObject.getInt("rowMax"),
                        levelObject.getInt("columnMin"), levelObject.getInt("columnMax"));
                levels.put(levelObject.getInt("level"), zoomLevel);
            }

            String layerName = o.getString("name");
            int tileWidth = o.getInt("tileWidth");
            int tileHeight = o.getInt("tileHeight");
            MovinMapLayer layer = new MovinMapLayer(this, layerName, tileWidth, tileHeight, levels);
            // A repeated layer or style name keeps only the last one.
            layersByName.put(layerName, layer);
        }

        JSONArray styleObjects = jsonObject.getJSONArray("styles");
        for (int i = 0; i < styleObjects.length(); i++) {
            String styleName = styleObjects.getString(i);
            MovinMapStyle style = new MovinMapStyle(this, styleName);
            stylesByName.put(styleName, style);
        }
    }

    public MovinMapLayer getDefaultLayer() {
        double density = MovinSDK.getContext().getResources().getDisplayMetrics().density;
        MovinMapLayer layer = null;

        // Density 1.5 picks "HDPI" when present. Density 3.0 picks "XHDPI" when present, otherwise
        // "HDPI". Density 1.0 skips both and falls through to "Default".
        if (density > 1.0 && layersByName.containsKey("HDPI"))
            layer = layersByName.get("HDPI");

        if (density > 2.0 && layersByName.containsKey("XHDPI"))
            layer = layersByName.get("XHDPI");

        if (layer == null)
            layer = layersByName.get("Default");

        // With no matching name, the first entry in HashMap iteration order is used. An empty
        // layer map makes next() throw NoSuchElementException.
        if (layer == null)
            layer = layersByName.entrySet().iterator().next().getValue();

        return layer;
    }

    public MovinMapStyle getDefaultStyle() {
        // The same fallback applies: the first style in iteration order, or NoSuchElementException
        // when there are no styles.
        MovinMapStyle style = stylesByName.get("Default");
        if (style == null)
            style = stylesByName.entrySet().iterator().next().getValue();

        return style;
    }
}
