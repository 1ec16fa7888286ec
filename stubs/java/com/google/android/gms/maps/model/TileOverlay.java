/*
 * Stand-in for the Google Maps Android API (a map renderer, which is not rebuilt here; the served
 * versions need AndroidX): the members the SDK and the app call, keeping the values set on them.
 * It draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TileOverlay {
    private static final ExecutorService fetcher = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TileOverlay");
        thread.setDaemon(true);
        return thread;
    });
    private final TileProvider tileProvider;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private float zIndex;
    private int[] lastRange;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    /**
     * Asks the provider, on a background thread, for the tiles of columns x0..x1 and rows
     * y0..y1 at the zoom that it does not have yet, and keeps those it gets.
     */
    public void fetch(final int x0, final int x1, final int y0, final int y1, final int zoom) {
        lastRange = new int[]{x0, x1, y0, y1, zoom};
        fetcher.execute(() -> {
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    if (!tiles.containsKey(zoom + "/" + x + "/" + y)) {
                        Tile tile = tileProvider.getTile(x, y, zoom);
                        if (tile != null) {
                            tiles.put(zoom + "/" + x + "/" + y, tile);
                        }
                    }
                }
            }
        });
    }

    /** The tiles got so far, by "zoom/x/y". */
    public Map<String, Tile> getTiles() {
        return tiles;
    }

    /** Forgets the tiles and asks for those in view again. */
    public void clearTileCache() {
        tiles.clear();
        if (lastRange != null) {
            fetch(lastRange[0], lastRange[1], lastRange[2], lastRange[3], lastRange[4]);
        }
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }
}
