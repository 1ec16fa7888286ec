/*
 * Wraps a Google Maps support fragment so that it shows indoor map tiles and rendered images from
 * a chosen map, style and layer instead of a base map. getMapAsync configures the map, creates the
 * tile overlay and image renderer manager, and hands the map to the caller only after it has
 * loaded, so most other methods expect that setup to have run first. Choosing a map, style or
 * layer goes through refreshTileProvider, which builds a tile provider once style and layer belong
 * to the same map and announces each change to registered listeners. Camera moves and floor
 * changes feed updateViewport, which runs on the main thread and tells the renderer manager which
 * area, zoom and floor to draw.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinFloorChangedListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinTileManifest;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.movinsdk_googlemaps.structs.MovinCameraPosition;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself on the map for camera events and on its tile provider for floor changes, so
 * both kinds of event end in updateViewport.
 */
public class MovinSupportMapFragment extends SupportMapFragment
        implements GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, MovinFloorChangedListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinSupportMapFragment.class);

    private GoogleMap googleMap;
    /**
     * Last camera position accepted by onCameraMove; moves below its thresholds leave it
     * unchanged, and updateViewport reads its zoom.
     */
    private MovinCameraPosition cameraPosition;
    private MovinMapStyle movinMapStyle;
    private MovinMapLayer movinMapLayer;
    private MovinTileProvider tileProvider;
    private MovinGMSImageRendererManager imageRendererManager;
    private MovinTileOverlay tileLayer;

    private int movinDefaultMarkerZIndex = 5;
    private int movinDefaultLabelZIndex = 4;
    /**
     * MovinTileOverlay reads the tile layer value when it creates the overlay, so a value set
     * before the map is ready still takes effect.
     */
    private int movinTileLayerZIndex = 0;

    /**
     * Time from TimingProvider at which the last gesture-driven camera move started; stays 0 until
     * the first gesture.
     */
    private long lastCameraChangeByGesture;
    /**
     * Padded box last sent to the renderer manager; updateViewport reuses it while the view stays
     * inside it.
     */
    private GeoAABB lastViewBox;
    /**
     * Map chosen through setMovinMap while its tile manifest is loading, null otherwise, so
     * getMovinMap then derives the map from style and layer. Style, layer and tile provider
     * refreshes reset it.
     */
    private MovinMap movinMap;

    /**
     * Notified in insertion order on each map, style, layer and tile provider change; addListener
     * rejects null and duplicates.
     */
    private List<MovinGMSMapFragmentListener> listeners = new ArrayList<>();

    @Override
    public void getMapAsync(@NonNull final OnMapReadyCallback readyCallback) {
        // Wraps the caller's callback so the map is configured first; callers that implement
        // OnPrepareMapCallback get an extra hook before camera listeners and overlays are
        // attached.
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull final GoogleMap map) {
                final OnPrepareMapCallback afterInitCallback = readyCallback instanceof OnPrepareMapCallback ? (OnPrepareMapCallback) readyCallback : null;
                googleMap = map;
                MovinSupportMapFragment.this.googleMap.setIndoorEnabled(false);
                MovinSupportMapFragment.this.googleMap.setBuildingsEnabled(false);
                MovinSupportMapFragment.this.googleMap.setMyLocationEnabled(false);

                // No base map is drawn; the tiles from MovinTileOverlay are the content.
                MovinSupportMapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                // Disable the built-in UI controls.
                MovinSupportMapFragment.this.googleMap.getUiSettings().setCompassEnabled(false);
                MovinSupportMapFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                MovinSupportMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                MovinSupportMapFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                MovinSupportMapFragment.this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

                if (afterInitCallback != null) {
                    // Runs before the camera listeners exist, so a camera move made here is
                    // captured by the position read just below rather than reported as a move.
                    afterInitCallback.onPrepareMap(googleMap);
                }

                cameraPosition = new MovinCameraPosition(googleMap.getCameraPosition());
                googleMap.setOnCameraMoveListener(MovinSupportMapFragment.this);
                googleMap.setOnCameraMoveStartedListener(MovinSupportMapFragment.this);

                // Both need googleMap to be set already, since the overlay adds itself to the map
                // in its constructor.
                tileLayer = new MovinTileOverlay(MovinSupportMapFragment.this);
                imageRendererManager = new MovinGMSImageRendererManager(MovinSupportMapFragment.this);

                // Report readiness only once the map has finished loading.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        logger.verbose("The map has been loaded.");
                        // Unregistering makes the caller's callback run once even if the map loads
                        // again.
                        map.setOnMapLoadedCallback(null);
                        readyCallback.onMapReady(map);
                    }
                });
            }
        });
    }

    @Nullable
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Nullable
    public MovinCameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @Nullable
    public MovinMapLayer getMovinMapLayer() {
        return movinMapLayer;
    }

    /**
     * Comparison is by identity: passing the current layer does nothing, not even a listener call.
     * A new layer rebuilds the tile provider and, if no style exists yet, takes its manifest's
     * default style; that re-enters setMovinMapStyle with the layer already set, so the recursion
     * stops there.
     */
    public void setMovinMapLayer(@Nullable final MovinMapLayer movinMapLayer) {
        if (movinMapLayer == this.movinMapLayer) {
            return;
        }

        this.movinMapLayer = movinMapLayer;
        didSetMapLayer(movinMapLayer);

        refreshTileProvider();

        this.movinMap = null;

        // Set the default style if none was previously set.
        if (movinMapStyle == null && movinMapLayer != null) {
            setMovinMapStyle(movinMapLayer.getTileManifest().getDefaultStyle());
        }
    }

    @Nullable
    public MovinMapStyle getMovinMapStyle() {
        return movinMapStyle;
    }

    /**
     * Mirrors setMovinMapLayer: a new style rebuilds the provider and, with no layer yet, pulls
     * the manifest's default layer.
     */
    public void setMovinMapStyle(@Nullable final MovinMapStyle movinMapStyle) {
        if (movinMapStyle == this.movinMapStyle) {
            return;
        }

        this.movinMapStyle = movinMapStyle;
        didSetMapStyle(movinMapStyle);

        refreshTileProvider();

        this.movinMap = null;

        // Set the default layer if none was previously set.
        if (this.movinMapLayer == null && movinMapStyle != null) {
            setMovinMapLayer(movinMapStyle.getTileManifest().getDefaultLayer());
        }
    }

    /**
     * Returns the pending map while a manifest fetch is in flight; otherwise the map shared by the
     * style and layer manifests, or null when either is missing or they point at different maps,
     * compared by identity.
     */
    @Nullable
    public MovinMap getMovinMap() {
        if (movinMap != null) {
            return movinMap;
        }

        if (this.movinMapStyle == null || this.movinMapLayer == null) {
            return null;
        }

        if (this.movinMapStyle.getTileManifest().getMap() != this.movinMapLayer.getTileManifest().getMap()) {
            return null;
        }

        return this.movinMapStyle.getTileManifest().getMap();
    }

    /**
     * Example: with style and layer on map A, setMovinMap(A) returns at once; setMovinMap(B)
     * stores B as pending, notifies listeners and fetches B's manifest. Null clears the style
     * before the layer, and because each default lookup needs the other side non-null, neither
     * setter refills a default.
     */
    public void setMovinMap(@Nullable final MovinMap movinMap) {
        if (movinMap == getMovinMap()) {
            // Already set
            return;
        }

        this.movinMap = movinMap;
        didSetMap(movinMap);

        if (movinMap == null) {
            // Clear the map
            setMovinMapStyle(null);
            setMovinMapLayer(null);
            return;
        }

        // Retrieve the tile manifest
        movinMap.getTileManifest(new GetDataListener<MovinTileManifest>() {
            @Override
            public void onGetData(final MovinTileManifest manifest, @Nullable final Exception error) {
                // A later setMovinMap call, or any style or layer change that reset the field,
                // makes this callback stale.
                if (MovinSupportMapFragment.this.movinMap != movinMap) {
                    // Moved on to another map
                    return;
                }

                if (error != null) {
                    logger.info("Could not get the tile manifest for map {}", movinMap.getName());
                    // Clearing the pending map lets getMovinMap fall back to the current style and
                    // layer.
                    MovinSupportMapFragment.this.movinMap = null;
                    return;
                }

                // Only parts not already from this manifest's map are replaced; setting the layer
                // can also fill a missing style through setMovinMapLayer, which then makes the
                // style check below pass.
                if (movinMapLayer == null || movinMapLayer.getTileManifest().getMap() != manifest.getMap()) {
                    // Set the default layer
                    setMovinMapLayer(manifest.getDefaultLayer());
                }

                if (movinMapStyle == null || movinMapStyle.getTileManifest().getMap() != manifest.getMap()) {
                    // Fix the map style
                    setMovinMapStyle(manifest.getDefaultStyle());
                }

                // Style and layer now describe the map, so the pending marker is no longer needed.
                MovinSupportMapFragment.this.movinMap = null;
            }
        });
    }

    @Nullable
    public MovinTileProvider getTileProvider() {
        return tileProvider;
    }

    @Nullable
    public MovinTileOverlay getTileLayer() {
        return tileLayer;
    }

    public long getLastCameraChangeByGesture() {
        return lastCameraChangeByGesture;
    }

    /**
     * The floor is held by the tile provider, not here: this reports 0 while no provider exists,
     * and setFloor is ignored in that state.
     */
    public double getFloor() {
        if (tileProvider == null) {
            return 0;
        }

        return tileProvider.getFloor();
    }

    public void setFloor(double floor) {
        if (getTileProvider() != null) {
            getTileProvider().setFloor(floor);
        }
    }

    public int getMovinDefaultMarkerZIndex() {
        return movinDefaultMarkerZIndex;
    }

    public void setMovinDefaultMarkerZIndex(int movinDefaultMarkerZIndex) {
        this.movinDefaultMarkerZIndex = movinDefaultMarkerZIndex;
    }

    public int getMovinDefaultLabelZIndex() {
        return movinDefaultLabelZIndex;
    }

    public void setMovinDefaultLabelZIndex(int movinDefaultLabelZIndex) {
        this.movinDefaultLabelZIndex = movinDefaultLabelZIndex;
    }

    public int getMovinTileLayerZIndex() {
        return movinTileLayerZIndex;
    }

    /**
     * The value is always stored; the live overlay, if one exists, is updated on the main thread.
     */
    public void setMovinTileLayerZIndex(final int movinTileLayerZIndex) {
        this.movinTileLayerZIndex = movinTileLayerZIndex;
        if (tileLayer != null && tileLayer.tileOverlay != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    tileLayer.tileOverlay.setZIndex(movinTileLayerZIndex);
                }
            });
        }
    }

    @Nullable
    public MovinGMSImageRendererManager getImageRendererManager() {
        return imageRendererManager;
    }

    /**
     * Frames the map's bounding box with 8 pixels of padding, taking the southwest corner from
     * bottom and left and the northeast from top and right.
     */
    public void fitToMap() {
        if (getMovinMap() == null) {
            logger.verbose("Cannot fit to map, getMovinMap returned null");
            return;
        }

        GeoAABB bb = getMovinMap().getGeometry().getBoundingBox();

        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                new LatLng(bb.getBottomLat(), bb.getLeftLng()),
                new LatLng(bb.getTopLat(), bb.getRightLng())), 8);
        runOnMainThread(new Runnable() {
            public void run() {
                googleMap.moveCamera(update);
                // Called directly so the stored camera position and renderers follow the move; if
                // a listener call also arrives, the threshold check in onCameraMove turns it into
                // a no-op.
                onCameraMove();
            }
        });
    }

    public void zoomOnMap(float zoom) {
        if (getMovinMap() == null) {
            return;
        }
        // Centres on the point the bounding box reports as its origin, at the given zoom.
        GeoLatLng p = getMovinMap().getGeometry().getBoundingBox().getOrigin();
        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(p.lat, p.lng), zoom);
        runOnMainThread(new Runnable() {
            public void run() {
                googleMap.moveCamera(update);
                onCameraMove();
            }
        });
    }

    /**
     * Bypasses both the movement thresholds in onCameraMove and the reuse of lastViewBox.
     */
    public void forceInvalidate() {
        runOnMainThread(new Runnable() {
            public void run() {
                cameraPosition = new MovinCameraPosition(googleMap.getCameraPosition());
                updateViewport(true /* force */);
            }
        });
    }

    /**
     * Clears the pending map first, so getMovinMap below reports the map implied by style and
     * layer. A provider is only rebuilt when style and layer share a map and the current provider
     * was made from a different pair; the old one loses this fragment as floor listener first. If
     * creation throws, the provider stays null and the method returns before notifying listeners.
     */
    private void refreshTileProvider() {
        movinMap = null;
        if (this.movinMapStyle != null && this.movinMapLayer != null &&
                this.movinMapStyle.getTileManifest().getMap() == this.movinMapLayer.getTileManifest().getMap()) {
            if (tileProvider == null || tileProvider.getStyle() != this.movinMapStyle || tileProvider.getLayer() != this.movinMapLayer) {
                if (tileProvider != null) {
                    tileProvider.removeFloorChangedListener(this);
                }

                try {
                    tileProvider = this.movinMapStyle.createTileProvider(this.movinMapLayer);
                } catch (Exception e) {
                    logger.error("Failed to attach to map {}: {}", getMovinMap().getName(), e.getLocalizedMessage());
                    tileProvider = null;
                    return;
                }
                tileProvider.addFloorChangedListener(this);

                // MovinTileOverlay receives this as a listener and swaps its own provider and tile
                // cache.
                didSetTileProvider(tileProvider);
            }
        } else {
            if (tileProvider != null) {
                tileProvider.removeFloorChangedListener(this);
                tileProvider = null;
                didSetTileProvider(null);
            }
        }

        // Sent after every refresh that did not throw, even when nothing changed.
        didSetMap(getMovinMap());
    }

    /**
     * Runs on the main thread because it reads googleMap's projection.
     */
    final void updateViewport(final boolean force) {
        runOnMainThread(new Runnable() {
            public void run() {
                if (tileProvider == null) {
                    logger.error("Cannot setViewport, tileProvider is not yet set");
                    return;
                }
                // The map and the renderer manager come with the map's ready callback.
                if (imageRendererManager == null) {
                    return;
                }

                // The visible region can be a rotated or tilted quadrilateral, so its four corners
                // are folded into an axis-aligned box.
                final VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
                LatLng a = vr.farLeft;
                LatLng b = vr.farRight;
                LatLng c = vr.nearLeft;
                LatLng d = vr.nearRight;

                // mostLeft and mostRight collect the smallest and largest latitude, mostTop and
                // mostBottom the smallest and largest longitude.
                double mostLeft = a.latitude;
                double mostRight = a.latitude;
                double mostTop = a.longitude;
                double mostBottom = a.longitude;

                mostLeft = Math.min(mostLeft, b.latitude);
                mostRight = Math.max(mostRight, b.latitude);
                mostTop = Math.min(mostTop, b.longitude);
                mostBottom = Math.max(mostBottom, b.longitude);

                mostLeft = Math.min(mostLeft, c.latitude);
                mostRight = Math.max(mostRight, c.latitude);
                mostTop = Math.min(mostTop, c.longitude);
                mostBottom = Math.max(mostBottom, c.longitude);

                mostLeft = Math.min(mostLeft, d.latitude);
                mostRight = Math.max(mostRight, d.latitude);
                mostTop = Math.min(mostTop, d.longitude);
                mostBottom = Math.max(mostBottom, d.longitude);

                // Midpoint of each span; e.g. latitudes 52.00 to 52.02 give 52.01.
                double lat = mostLeft + (mostRight - mostLeft) / 2.0;
                double lng = mostTop + (mostBottom - mostTop) / 2.0;

                GeoLatLng visibleCenter = new GeoLatLng(lat, lng);
                GeoAABB visibleBB = new GeoAABB(visibleCenter, mostBottom - mostTop, mostRight - mostLeft);

                GeoAABB currentBB = null;
                // A new box is taken when forced, on the first call, when the view leaves the old
                // box, or when zooming in has shrunk the view's width below the stored width
                // divided by 1.8 (stored 0.014, so below about 0.0078). Otherwise currentBB stays
                // null for the renderer manager.
                if (force || lastViewBox == null || !lastViewBox.containsShape(visibleBB) || visibleBB.getWidth() < lastViewBox.getWidth() / 1.8) {
                    // Pads each span by 40% so small pans stay inside it: spans of 0.01 and 0.02
                    // become 0.014 and 0.028.
                    currentBB = new GeoAABB(visibleCenter, (mostBottom - mostTop) * 1.4, (mostRight - mostLeft) * 1.4);
                    lastViewBox = currentBB;
                }

                // getCameraPosition is non-null here, since the ready callback sets it before
                // creating imageRendererManager.
                imageRendererManager.updateRenderers(currentBB, getCameraPosition().zoom, tileProvider.getFloor());
            }
        });
    }

    /// Utility method

    static void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread and posts otherwise; a posted runnable runs later, so
        // callers on other threads return before it takes effect.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /// Event handlers

    public void addListener(MovinGMSMapFragmentListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(MovinGMSMapFragmentListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Listeners are called synchronously on the caller's thread.
     */
    public void didSetMap(MovinMap movinMap) {
        for (MovinGMSMapFragmentListener listener: listeners) {
            listener.didSetMap(MovinSupportMapFragment.this, movinMap);
        }
    }

    public void didSetMapStyle(MovinMapStyle movinMapStyle) {
        for (MovinGMSMapFragmentListener listener: listeners) {
            listener.didSetMapStyle(MovinSupportMapFragment.this, movinMapStyle);
        }
    }

    public void didSetMapLayer(MovinMapLayer movinMapLayer) {
        for (MovinGMSMapFragmentListener listener: listeners) {
            listener.didSetMapLayer(MovinSupportMapFragment.this, movinMapLayer);
        }
    }

    public void didSetTileProvider(MovinTileProvider movinTileProvider) {
        for (MovinGMSMapFragmentListener listener: listeners) {
            listener.didSetTileProvider(MovinSupportMapFragment.this, movinTileProvider);
        }
    }

    @Override
    public void floorChanged(MovinTileProvider tileProvider, double floor) {
        // The floor decides what is drawn in the same area, so the reuse of lastViewBox is
        // bypassed; the provider's calling thread does not matter, as updateViewport moves to the
        // main thread.
        updateViewport(true);
    }

    @Override
    public void onCameraMove() {
        // Changes within 0.001 zoom, 0.05 bearing and 0.00001 degrees of latitude and longitude
        // are ignored; e.g. zoom going from 15.0000 to 15.0005 with no pan leaves the stored
        // position and renderers as they were. A null old position always passes.
        MovinCameraPosition oldCameraPosition = cameraPosition;
        MovinCameraPosition newCameraPosition = new MovinCameraPosition(googleMap.getCameraPosition());
        if (oldCameraPosition != null && Math.abs(oldCameraPosition.zoom - newCameraPosition.zoom) <= 0.001 &&
                Math.abs(oldCameraPosition.bearing - newCameraPosition.bearing) <= 0.05 &&
                Math.abs(oldCameraPosition.target.latitude - newCameraPosition.target.latitude) <= 0.00001 &&
                Math.abs(oldCameraPosition.target.longitude - newCameraPosition.target.longitude) <= 0.00001) {
            return;
        }

        cameraPosition = newCameraPosition;
        updateViewport(false);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only gesture-driven moves update the timestamp; every start still runs the move
        // handling.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            this.lastCameraChangeByGesture = TimingProvider.getInstance().getTime();
        }
        onCameraMove();
    }
}
