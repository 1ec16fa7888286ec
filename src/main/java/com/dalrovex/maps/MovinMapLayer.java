/*
 * Holds one layer of a tile manifest: its name, tile width and height, and a map from zoom level
 * to tile ranges. Zoom bounds come from that map's keys, and entity lookups go through the
 * manifest to its map.
 */
package com.dalrovex.maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A tile layer of a map's tile manifest, with its tile size and zoom levels.
 */
public class MovinMapLayer {

    private MovinTileManifest tileManifest;
    private String name;
    private int tileWidth;
    private int tileHeight;
    private Map<Integer, MovinMapZoomLevel> zoomLevels;

    public MovinMapLayer(MovinTileManifest tileManifest, String name, int tileWidth, int tileHeight,
                         Map<Integer, MovinMapZoomLevel> zoomLevels) {
        this.tileManifest = tileManifest;
        this.name = name;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.zoomLevels = zoomLevels;
    }

    public MovinTileManifest getTileManifest() {
        return tileManifest;
    }

    public String getName() {
        return name;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public Map<Integer, MovinMapZoomLevel> getZoomLevels() {
        return zoomLevels;
    }

    /**
     * 0 when the layer has no zoom levels.
     */
    public int getMinZoomLevel() {
        // Collections.min throws on an empty set, hence the explicit check returning 0; keys 14,
        // 15 and 18 give 14.
        return zoomLevels.isEmpty() ? 0 : Collections.min(zoomLevels.keySet());
    }

    public int getMaxZoomLevel() {
        return zoomLevels.isEmpty() ? 0 : Collections.max(zoomLevels.keySet());
    }

    public void getEntities(GetDataListener<List<MovinEntity>> listener) {
        // Delegates to the manifest's MovinMap.getEntities, so every layer of one manifest queries
        // the same map.
        tileManifest.getMap().getEntities(listener);
    }
}
