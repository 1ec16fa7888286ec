/*
 * Stand-in for the Google Maps Android API (a map renderer, which is not rebuilt here; the served
 * versions need AndroidX): the members the SDK and the app call, keeping the values set on them.
 * It draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. Its camera follows moveCamera, its projection the camera and
 * the fragment view's size; its tile overlays fetch the tiles of the visible region at the
 * camera's zoom; ground overlays and polygons are kept as added until removed.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /**
     * This stub only stores the flag. The real GoogleMap throws a SecurityException when the app
     * lacks location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    void loaded() {
        if (mapLoadedCallback != null) {
            mapLoadedCallback.onMapLoaded();
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        cameraPosition = update.apply(cameraPosition, fragment.viewWidth(), fragment.viewHeight());
        for (TileOverlay overlay : tileOverlays) {
            fetchVisibleTiles(overlay);
        }
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, fragment.viewWidth(), fragment.viewHeight());
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        fetchVisibleTiles(overlay);
        return overlay;
    }

    private void fetchVisibleTiles(TileOverlay overlay) {
        int zoom = (int) Math.floor(cameraPosition.zoom);
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        double[] sw = Projection.toWorld(bounds.southwest, zoom);
        double[] ne = Projection.toWorld(bounds.northeast, zoom);
        overlay.fetch((int) Math.floor(sw[0] / 256), (int) Math.floor(ne[0] / 256),
                (int) Math.floor(ne[1] / 256), (int) Math.floor(sw[1] / 256), zoom);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    /**
     * These three list getters exist only in this stub, so tests can see what was added; the real
     * GoogleMap has no such methods.
     */
    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }
}
