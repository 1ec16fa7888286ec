/*
 * Feeds tiles from the current MovinTileProvider into a Google Maps tile overlay. The constructor
 * adds the overlay to the fragment's map and subscribes to fragment events, so that map must
 * already exist; didSetTileProvider then swaps the provider, and floorChanged follows its floor.
 * getTile blocks its calling thread until the asynchronous fetch answers and discards results made
 * stale meanwhile, while both events clear the overlay's tile cache so Google Maps asks for tiles
 * again.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinFloorChangedListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.concurrent.CountDownLatch;

class MovinTileOverlay implements TileProvider, MovinFloorChangedListener, MovinGMSMapFragmentListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileOverlay.class);

    /**
     * Package-visible so the fragment can change the overlay's z-index.
     */
    TileOverlay tileOverlay;
    /**
     * Replaced only inside the synchronized didSetTileProvider; getTile reads it once without the
     * lock and compares it again under the lock.
     */
    private MovinTileProvider tileProvider;

    MovinTileOverlay(MovinSupportMapFragment MovinSupportMapFragment) {
        tileOverlay = MovinSupportMapFragment.getGoogleMap().addTileOverlay(new TileOverlayOptions()
                .zIndex(MovinSupportMapFragment.getMovinTileLayerZIndex()).tileProvider(this));
        MovinSupportMapFragment.addListener(this);
    }

    /**
     * clearTileCache is called on the main thread: directly when already there, otherwise posted,
     * so from other threads the clear happens later.
     */
    private void clearTileCacheOnMainThread() {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            tileOverlay.clearTileCache();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tileOverlay.clearTileCache();
                }
            });
        }
    }

    @Override
    public Tile getTile(final int x, final int y, final int zoom) {
        // Snapshot of the provider, taken first so that every read below uses the same one, and
        // so the result can be compared after the wait.
        final MovinTileProvider tileProvider = this.tileProvider;
        if (tileProvider == null) {
            return NO_TILE;
        }

        // Floor and tile size come from the snapshot before the request, so the floor check below
        // compares against the floor the tile was asked for.
        final double floor = tileProvider.getFloor();
        final int tileWidth = tileProvider.getLayer().getTileWidth();
        final int tileHeight = tileProvider.getLayer().getTileHeight();
        final TileFetchResult result = new TileFetchResult(tileWidth, tileHeight);

        final CountDownLatch latch = new CountDownLatch(1);
        // The listener records the outcome before counting down, so the values are visible to this
        // thread once await returns.
        tileProvider.getTile(x, y, zoom, new GetDataListener<byte[]>() {
            @Override
            public void onGetData(@Nullable final byte[] data, @Nullable final Exception error) {
                if (error != null) {
                    logger.error("Error getting tile data: {}", error.getLocalizedMessage());
                    result.failed = true;
                }

                result.data = data;
                latch.countDown();
            }
        });

        try {
            // The lock is held during the wait, so didSetTileProvider and floorChanged, both
            // synchronized, wait until this tile is resolved and cannot change the provider during
            // the checks below.
            synchronized (this) {
                // Block until the tile data has been delivered.
                latch.await();
                Tile tile;
                // A failed fetch returns null, while an empty answer returns NO_TILE, which Google
                // Maps treats as no tile at that position.
                if (result.failed) {
                    TileFetchResult.logger.info("Exception occurred, null");
                    tile = null;
                } else if (result.data == null) {
                    TileFetchResult.logger.verbose("No data available, no tile");
                    tile = NO_TILE;
                } else {
                    TileFetchResult.logger.verbose("Returning tile");
                    tile = new Tile(result.width, result.height, result.data);
                }

                // Example: a tile requested on floor 1 while the floor has become 2 is dropped as
                // null; the floor change also cleared the cache, so it is requested again.
                if (tileProvider == this.tileProvider && floor != tileProvider.getFloor()) {
                    logger.debug("Dropping tile {} {} {} because the floor changed from {} to {}",
                            x, y, zoom, floor, tileProvider.getFloor());
                    tile = null;
                }

                // Covers a provider swapped during the fetch, where the floor check above is
                // skipped; the swap cleared the cache as well.
                if (tileProvider != this.tileProvider) {
                    logger.debug("Dropping tile {} {} {} because the tile provider changed",
                            x, y, zoom);
                    tile = null;
                }

                return tile;
            }
        } catch (InterruptedException e) {
            logger.error("Error getting tile: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public synchronized void didSetTileProvider(final MovinSupportMapFragment MovinSupportMapFragment, final MovinTileProvider tileProvider) {
        if (this.tileProvider != null) {
            this.tileProvider.removeFloorChangedListener(this);
        }
        this.tileProvider = tileProvider;
        if (tileProvider != null) {
            tileProvider.addFloorChangedListener(this);
        }
        clearTileCacheOnMainThread();
    }

    @Override
    public void didSetMap(final MovinSupportMapFragment MovinSupportMapFragment, final MovinMap movinMap) {
        // Do nothing
    }

    @Override
    public void didSetMapStyle(final MovinSupportMapFragment MovinSupportMapFragment, final MovinMapStyle movinMapStyle) {
        // Do nothing
    }

    @Override
    public void didSetMapLayer(final MovinSupportMapFragment MovinSupportMapFragment, final MovinMapLayer movinMapLayer) {
        // Do nothing
    }

    @Override
    public synchronized void floorChanged(final MovinTileProvider tileProvider, final double floor) {
        clearTileCacheOnMainThread();
    }
}
