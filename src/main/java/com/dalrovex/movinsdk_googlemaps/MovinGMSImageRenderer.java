/*
 * Shows a bitmap as a Google Maps ground overlay tied to a floor and a geographic region, and
 * keeps that overlay in step with its settings and the camera. Setters store a value, then call
 * updateOverlay with an OverlayChange code or call syncOverlay directly. syncOverlay decides
 * whether the overlay should exist, meaning it is attached, has a map fragment and fits its
 * bounds, and queues an add or remove on the main thread, guarded by showPending and hidePending
 * under this object's lock. updateOverlay then patches one property of a live overlay.
 * setMapFragment registers with a MovinGMSImageRendererManager, which decides attachment and is
 * told of bounds or floor changes.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinTileStyleRotation;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.movinsdk_googlemaps.structs.Point;
import com.dalrovex.movinsdk_googlemaps.structs.Size;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * <p>A renderer which displays an image as a ground overlay on the map.</p>
 */
public class MovinGMSImageRenderer {

    /**
     * Shared by all instances; it records map-not-ready warnings with their stack traces and a
     * missing image size.
     */
    static final Logger logger = LoggerFactory.getLogger(MovinGMSImageRenderer.class);

    /**
     * <p>The floor this renderer is positioned at.</p>
     */
    private double floor;

    /**
     * <p>The map fragment this {@link MovinGMSImageRenderer} is attached to, set when
     *    {@link #setMapFragment} is called.</p>
     * <p>{@code null} indicates that this renderer is not attached to any map fragment.</p>
     */
    MovinSupportMapFragment mapFragment;

    /**
     * <p>The image currently being displayed.</p>
     */
    Bitmap image;

    /**
     * <p>Descriptor of the current image, as passed to the ground overlay.</p>
     */
    BitmapDescriptor imageDescriptor;

    /**
     * <p>Geographic position of the image, at its anchor point.</p>
     */
    private GeoLatLng position;

    /**
     * <p>Last known size of the image (in pixels).</p>
     */
    private Size imageSize;

    /**
     * <p>The angle (in degrees) of the image.</p>
     */
    private float bearing;

    /**
     * <p>The region the overlay must fit into to be shown.</p>
     */
    private GeoShape bounds;

    /**
     * <p>Indicates whether the overlay size is computed at the fixed zoom level
     *   or at the camera zoom.</p>
     */
    private MovinTileStyleScaling scaling;

    /**
     * <p>Indicates how the overlay bearing follows the map bearing.</p>
     */
    private MovinTileStyleRotation rotation;

    /**
     * <p>The entity this renderer belongs to.</p>
     */
    MovinEntity entity;

    /**
     * Opaque caller value; nothing in this class reads it.
     */
    private Object tag;
    /**
     * Scale factor in the overlay size formula: size = metersPerPixel * pixels / 2^zoom / (1 /
     * cos(latitude)).
     */
    private float metersPerPixel = 78206;
    /**
     * Replaces the camera zoom when scaling is MovinTileStyleScalingScaled, so the size stops
     * following the camera; at 18 the pixel ratio is 2^18 = 262144.
     */
    private float fixedZoomLevel = 18;
    /**
     * When true, loadImage does nothing; an overlay already on the map is left as it is.
     */
    private boolean renderingSuspended;
    /**
     * Live map object, created only inside main-thread runnables and set to null by the hide
     * runnable or during an anchor rebuild.
     */
    GroundOverlay overlay = null;
    /**
     * Options the live overlay was built from; the ANCHOR case compares the current anchor against
     * them.
     */
    GroundOverlayOptions overlayOptions;
    /**
     * Written only by setAttached; syncOverlay shows nothing while it is false, and setMapFragment
     * sets it from the manager's visibility check.
     */
    boolean attached = false;
    /**
     * Kept within 0 to 1 by setOpacity; the map receives it as transparency 1 - opacity.
     */
    private float opacity = 1.0f;
    private float minZoomLevel = 15;
    private float maxZoomLevel = 100;
    private float zIndex;
    /**
     * Fractions of the image height and width placed at position; the default 0.5, 0.5 puts
     * position at the image centre.
     */
    private Point anchor = new Point(0.5f, 0.5f);
    private boolean clickable;
    /**
     * Last descriptor passed to overlay.setImage, compared by reference so the same descriptor is
     * not set twice.
     */
    private BitmapDescriptor appliedImage;
    /**
     * Manager holding this renderer in its lists and spatial index; cleared and set under that
     * manager's visibleRenderers lock in setMapFragment.
     */
    MovinGMSImageRendererManager rendererManager;
    /**
     * Fragment whose map holds the current overlay; the MAP_FRAGMENT case moves the overlay when
     * this differs from mapFragment.
     */
    MovinSupportMapFragment lastMapFragment;
    /**
     * These flags mark an add or remove queued for the main thread; they change under this
     * object's lock and the queued runnable re-reads them, so a later opposite decision cancels an
     * earlier queued one.
     */
    volatile boolean showPending;
    volatile boolean hidePending;

    MovinGMSImageRenderer() {
        // Do nothing.
    }

    /**
     * Fetches the bitmap only while attached and not suspended. A result is stored with a fresh
     * descriptor and syncOverlay runs again, which can now queue the show that was waiting for an
     * image; a null result drops both. A live overlay then gets the new image, and new bounds if
     * the pixel size changed, since bounds scale with it.
     */
    final void loadImage() {
        if (attached && !renderingSuspended) {
            requestData(new GetDataListener<Bitmap>() {
                @Override
                public void onGetData(Bitmap result, Exception e) {
                    boolean imageSizeChanged = false;
                    if (result != null) {
                        // False when there was no previous bitmap, so a first load leaves bounds
                        // alone; a 256x256 image replaced by 512x256 counts as changed.
                        imageSizeChanged = MovinGMSImageRenderer.this.image != null &&
                                (MovinGMSImageRenderer.this.image.getWidth() != result.getWidth() ||
                                        MovinGMSImageRenderer.this.image.getHeight() != result.getHeight());
                        MovinGMSImageRenderer.this.image = result;
                        MovinGMSImageRenderer.this.imageDescriptor = BitmapDescriptorFactory.fromBitmap(MovinGMSImageRenderer.this.image);
                        syncOverlay();

                    } else {
                        MovinGMSImageRenderer.this.image = null;
                        MovinGMSImageRenderer.this.imageDescriptor = null;
                    }

                    if (MovinGMSImageRenderer.this.overlay != null) {
                        updateOverlay(OverlayChange.IMAGE);
                        if (imageSizeChanged) {
                            updateOverlay(OverlayChange.BOUNDS);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hands the bitmap to the listener; as written it calls back at once on the calling thread
     * with a null bitmap and null error, so loadImage takes its clearing branch. Being
     * package-private and non-final, it can be overridden within this package.
     */
    void requestData(GetDataListener<Bitmap> listener) {
        listener.onGetData(null, null);
    }

    /**
     * Returns fixedZoomLevel under MovinTileStyleScalingScaled and the given zoom otherwise; with
     * defaults, camera zoom 16.5 becomes 18.
     */
    private float scaleZoom(float zoom) {
        return scaling == MovinTileStyleScaling.MovinTileStyleScalingScaled ? fixedZoomLevel : zoom;
    }

    /**
     * A null mapFragment, or any other NullPointerException while reading the camera, is rethrown
     * as MapUnavailableException.
     */
    float getCameraZoom() throws MapUnavailableException {
        try {
            return scaleZoom(mapFragment.getCameraPosition().zoom);
        } catch (NullPointerException e) {
            throw new MapUnavailableException(e);
        }
    }

    /**
     * Refreshes only what follows the camera: bounds unless the size uses fixedZoomLevel, bearing
     * unless the overlay uses the renderer's own bearing.
     */
    void refreshScalingAndRotation() {
        if (scaling != MovinTileStyleScaling.MovinTileStyleScalingScaled) {
            updateOverlay(OverlayChange.BOUNDS);
        }
        if (rotation != MovinTileStyleRotation.MovinTileStyleRotationRotated) {
            updateOverlay(OverlayChange.BEARING);
        }
    }

    public MovinSupportMapFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Moves the renderer between managers. Under the old manager's visibleRenderers lock it leaves
     * that manager's lists and spatial index; under the new one's lock it is added, then attached
     * only if shouldBeVisible holds and the visible set is below MAX_VISIBLE_RENDERERS, otherwise
     * detached. Passing the current fragment again does nothing.
     */
    public void setMapFragment(MovinSupportMapFragment value) {
        if (mapFragment == value) {
            return;
        }
        if (mapFragment != null) {

            MovinGMSImageRendererManager movinGMSImageRendererManager = mapFragment.getImageRendererManager();
            synchronized (movinGMSImageRendererManager.visibleRenderers) {
                rendererManager = null;
                movinGMSImageRendererManager.renderers.remove(this);
                movinGMSImageRendererManager.visibleRenderers.remove(this);
                // The spatial index entry is keyed by bounds and floor, so removal is skipped when
                // bounds are null.
                GeoShape bounds = getBounds();
                if (bounds != null) {
                    movinGMSImageRendererManager.spatialIndex.remove(this, bounds, getFloor());
                }
            }
        }
        if (value != null) {
            MovinGMSImageRendererManager movinGMSImageRendererManager = value.getImageRendererManager();
            synchronized (movinGMSImageRendererManager.visibleRenderers) {
                rendererManager = movinGMSImageRendererManager;
                movinGMSImageRendererManager.addRenderer(this);
                // at most 70 renderers are visible at once
                if (movinGMSImageRendererManager.shouldBeVisible(this) &&
                    movinGMSImageRendererManager.visibleRenderers.size() < MovinGMSImageRendererManager.MAX_VISIBLE_RENDERERS) {
                    movinGMSImageRendererManager.visibleRenderers.add(this);
                    setAttached(true);
                    refreshScalingAndRotation();
                } else {
                    setAttached(false);
                }
            }
        }
        // Assigned after the attach step, so syncOverlay calls made inside setAttached still see
        // the previous fragment; updateOverlay then re-evaluates with this one and moves a live
        // overlay to the new map.
        mapFragment = value;
        updateOverlay(OverlayChange.MAP_FRAGMENT);
    }

    public GeoLatLng getPosition() {
        return position;
    }

    /**
     * Only bounds depend on position; updateOverlay also re-runs syncOverlay, so the overlay may
     * appear or vanish as its fit changes.
     */
    public void setPosition(GeoLatLng value) {
        position = value;
        updateOverlay(OverlayChange.BOUNDS);
    }

    public double getFloor() {
        return floor;
    }

    /**
     * Exact double comparison; a change re-runs syncOverlay and passes the old floor with the
     * unchanged bounds to the manager.
     */
    public void setFloor(double value) {
        if (floor != value) {
            double oldFloor = floor;
            floor = value;
            syncOverlay();
            notifyRendererChanged(bounds, oldFloor);
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * Reaches the overlay directly only under Rotated, and through the flip test under Fixed;
     * Geographic ignores it.
     */
    public void setBearing(float value) {
        bearing = value;
        updateOverlay(OverlayChange.BEARING);
    }

    public GeoShape getBounds() {
        return bounds;
    }

    public GeoShape getBoundsForSpatialDictionary() {
        return bounds;
    }

    /**
     * Null is ignored, so bounds once set cannot be cleared here; a shape equal to the current
     * one, by reference or equals, is ignored too. Otherwise the manager gets the old bounds with
     * the current floor.
     */
    public void setBounds(GeoShape value) {
        if (value == null) {
            return;
        }
        if (this.bounds != value &&
            !value.equals(this.bounds)) {
            GeoShape oldBounds = bounds;
            bounds = value;
            syncOverlay();
            notifyRendererChanged(oldBounds, floor);
        }
    }

    public MovinTileStyleScaling getScaling() {
        return scaling;
    }

    /**
     * Switching between fixed and camera zoom changes the overlay size, so bounds are recomputed.
     */
    public void setScaling(MovinTileStyleScaling value) {
        scaling = value;
        updateOverlay(OverlayChange.BOUNDS);
    }

    public MovinTileStyleRotation getRotation() {
        return rotation;
    }

    /**
     * Rotation mode picks the bearing source, so the bearing is refreshed; bounds are recomputed
     * as well.
     */
    public void setRotation(MovinTileStyleRotation value) {
        rotation = value;
        updateOverlay(OverlayChange.BOUNDS);
        updateOverlay(OverlayChange.BEARING);
    }

    public float getMetersPerPixel() {
        return metersPerPixel;
    }

    public void setMetersPerPixel(float value) {
        metersPerPixel = value;
        updateOverlay(OverlayChange.BOUNDS);
    }

    public float getFixedZoomLevel() {
        return fixedZoomLevel;
    }

    /**
     * Changes the size used by overlayFitsBounds; only syncOverlay runs, so a live overlay keeps
     * its bounds until a later BOUNDS update.
     */
    public void setFixedZoomLevel(float value) {
        fixedZoomLevel = value;
        syncOverlay();
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(float value) {
        minZoomLevel = value;
        syncOverlay();
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(float value) {
        maxZoomLevel = value;
        syncOverlay();
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Clamps to 0..1: 1.4 becomes 1 and -0.2 becomes 0; 0.25 later yields transparency 0.75.
     */
    public void setOpacity(float value) {
        if (value < 0) {
            value = 0;
        }
        opacity = (value > 1) ? 1 : value;
        updateOverlay(OverlayChange.OPACITY);
    }

    public Point getAnchor() {
        return anchor;
    }

    /**
     * Sent as an ANCHOR change, which compares it with the anchor in overlayOptions before
     * rebuilding.
     */
    public void setAnchor(Point value) {
        anchor = value;
        updateOverlay(OverlayChange.ANCHOR);
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float value) {
        zIndex = value;
        updateOverlay(OverlayChange.Z_INDEX);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean b) {
        clickable = b;
        updateOverlay(OverlayChange.CLICKABLE);
    }

    /**
     * True only while a bitmap is held and an overlay exists; a queued show or hide does not
     * count.
     */
    public boolean isVisible() {
        return image != null && overlay != null;
    }

    public Size getImageSize() {
        // Callers change the Size they get, so a copy is returned. Without a bitmap, for example
        // after a hide, it is a copy of the last pixel size, or null if no image was ever loaded.
        // With a bitmap, the pixel size is cached again on each call.
        if (image == null) {
            return imageSize == null ? null : new Size(imageSize.getWidth(), imageSize.getHeight());
        }
        imageSize = new Size(image.getWidth(), image.getHeight());
        return new Size(image.getWidth(), image.getHeight());
    }

    /**
     * Size at a given zoom, passed through scaleZoom so the argument is ignored under Scaled;
     * position must be set. Example: 512 px at latitude 0 and zoom 18 gives 78206 * 512 / 262144,
     * about 152.7; at latitude 60 latFactor is 2 and this halves to about 76.4. The Size is the
     * copy from getImageSize, so the cached imageSize is unchanged.
     */
    public Size getOverlaySize(float zoomLevel) {
        double anglePar = position.lat;

        // 57.29577951308232 degrees per radian
        double latFactor = 1d / Math.cos(anglePar / 57.29577951308232);
        Size nSize = getImageSize();
        if (nSize == null) {
            logger.warn("Size is null, returning null.");
            return null;
        }
        // Each zoom step doubles the ratio and halves the size: zoom 19 gives 524288.
        double pixelRatio = Math.pow(2, scaleZoom(zoomLevel));
        nSize.setWidth(metersPerPixel * (nSize.getWidth() / pixelRatio) / latFactor);
        nSize.setHeight(metersPerPixel * (nSize.getHeight() / pixelRatio) / latFactor);
        return nSize;
    }

    /**
     * Geographic follows the camera bearing, Rotated uses the stored bearing, Fixed uses the
     * stored bearing or its opposite, and any other mode gives 0. Camera access failures become
     * MapUnavailableException.
     */
    public double getOverlayBearing() throws MapUnavailableException {
        switch (rotation) {
            case MovinTileStyleRotationGeographic:
                try {
                    return mapFragment.getCameraPosition().bearing;
                } catch (NullPointerException e) {
                    throw new MapUnavailableException(e);
                }
            case MovinTileStyleRotationRotated:
                return bearing;
            case MovinTileStyleRotationFixed:
                try {
                    double overlayBearing = bearing;
                    // For bearing 10 the limits passed are 100 and -80; when isAngleBetween
                    // reports the camera bearing between them, the overlay uses 190.
                    if (GeoUtility.isAngleBetween(mapFragment.getCameraPosition().bearing,
                                                  bearing + 90,
                                                  bearing - 90)) {
                        overlayBearing = bearing + 180;
                    }
                    return overlayBearing;
                } catch (NullPointerException e) {
                    throw new MapUnavailableException(e);
                }
            default:
                return 0.0;
        }
    }

    public MovinEntity getEntity() {
        return entity;
    }

    public void setTag(Object tag) {

        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Shares this object's lock with the setter and the overlay runnables.
     */
    public synchronized boolean isRenderingSuspended() {
        return renderingSuspended;
    }

    public synchronized void setRenderingSuspended(boolean value) {
        if (renderingSuspended == value) {
            return;
        }

        renderingSuspended = value;
    }

    /**
     * Attaching without a descriptor starts a load, which re-runs syncOverlay when a bitmap
     * arrives; every other case, detaching included, re-runs syncOverlay at once, which hides when
     * detached.
     */
    final void setAttached(boolean attached) {
        this.attached = attached;
        if (attached && imageDescriptor == null) {
            loadImage();
        } else {
            syncOverlay();
        }
    }

    /**
     * Offsets the corners from position by size and anchor: a 200 by 100 size with anchor (0.5,
     * 0.5) gives offsets (-50, -100) and (50, 100); anchor (0, 0) gives (-100, 0) and (0, 200).
     * Uses the camera-based size, so it throws when the map is unavailable.
     */
    private LatLngBounds computeBounds() throws MapUnavailableException {
        Size size = computeOverlaySize();
        GeoLatLng boundsTopLeft = GeoUtility.calculateOffset(position, -size.getHeight() * (1 - this.anchor.getY()), -size.getWidth() * this.anchor.getX());
        GeoLatLng boundsBottomRight = GeoUtility.calculateOffset(position, size.getHeight() * this.anchor.getY(), size.getWidth() * (1 - this.anchor.getX()));
        return new LatLngBounds(new LatLng(boundsTopLeft.lat, boundsTopLeft.lng), new LatLng(boundsBottomRight.lat, boundsBottomRight.lng));
    }

    /**
     * Same formula as getOverlaySize but at getCameraZoom, so it needs a map fragment; null when
     * no pixel size is known.
     */
    private Size computeOverlaySize() throws MapUnavailableException {
        double anglePar = position.lat;

        double latFactor = 1d / Math.cos(anglePar / 57.29577951308232);
        Size nSize = getImageSize();
        if (nSize == null) {
            return null;
        }
        double pixelRatio = Math.pow(2, getCameraZoom());
        nSize.setWidth(metersPerPixel * (nSize.getWidth() / pixelRatio) / latFactor);
        nSize.setHeight(metersPerPixel * (nSize.getHeight() / pixelRatio) / latFactor);
        return nSize;
    }

    /**
     * <p>Returns a value indicating whether the overlay, at its current size and bearing,
     *   lies inside its bounds.</p>
     * @return A value indicating whether the overlay lies inside its bounds, {@code false}
     *         if this overlay has no bounds, its map fragment is {@code null} or its size
     *         is unknown.
     */
    protected boolean overlayFitsBounds() {
        GeoShape parentBounds = getBounds();
        if (parentBounds == null || mapFragment == null) {
            return false;
        }
        // The normalized bearing is divided by degrees per radian before createPolygon, so 90
        // becomes about 1.5708.
        double bearing = 0;
        Size overlaySize = null;
        try {
            bearing = GeoUtility.normalizeAngle(getOverlayBearing()) / 57.29577951308232;
            overlaySize = computeOverlaySize();
        } catch (MapUnavailableException e) {
            logger.warn("MapFragment became null, map is not ready. Overlay does not fits bounds");
            logger.debug("Stacktrace: {} ", Log.getStackTraceString(e));
        }
        // A map failure above leaves overlaySize null, which counts as not fitting.
        if (overlaySize == null) {
            return false;
        }
        return parentBounds.containsShape(GeoUtility.createPolygon(position,
                                                                   overlaySize.getWidth(),
                                                                   overlaySize.getHeight(),
                                                                   bearing));
    }

    /**
     * Builds every option from current fields; a NullPointerException anywhere, such as a null
     * mapFragment or null size, is rethrown as MapUnavailableException.
     */
    final GroundOverlayOptions buildOverlayOptions() throws MapUnavailableException {
        try {
            return new GroundOverlayOptions()
                    .bearing((float) getOverlayBearing())
                    .anchor(anchor.getX(), anchor.getY())
                    .image(imageDescriptor)
                    .positionFromBounds(computeBounds())
                    .transparency(1 - opacity)
                    .zIndex(zIndex)
                    .clickable(clickable);
        } catch (NullPointerException e) {
            throw new MapUnavailableException(e);
        }
    }

    /**
     * Returns whether the overlay should show, but false while an image still has to load, so
     * updateOverlay skips patching then. A show or hide is recorded in its pending flag under this
     * lock and carried out by a main-thread runnable that re-checks the flag, so only the latest
     * decision takes effect.
     */
    private boolean syncOverlay() {

        // The overlay is shown if it is attached to a map fragment and fits into its bounds
        boolean fitsBounds = overlayFitsBounds();
        boolean shouldShow = this.attached &&
                             mapFragment != null &&
                             fitsBounds;
        boolean missingImage = this.imageDescriptor == null;

        boolean hasOverlay = this.overlay != null;
        // No descriptor yet: start a load instead of adding; a loaded bitmap re-enters this
        // method.
        if (shouldShow && missingImage) {
            loadImage();
            return !shouldShow;
        }

        // A queued show or hide still has to be cancelled when the decision turns back.
        if (shouldShow == hasOverlay && !showPending && !hidePending) {
            return shouldShow;
        }

        if (shouldShow) {
            synchronized (this) {
                // Nothing to do if an add is already queued or an overlay exists that no hide is
                // about to remove.
                if (showPending || (overlay != null && !hidePending)) {
                    return shouldShow;
                }
                // A hide is queued but has not run. Clearing the flag cancels that hide; an
                // existing overlay is kept with no new add needed, else an add is queued below.
                if (hidePending) {
                    hidePending = false;
                    if (overlay != null) {
                        return shouldShow;
                    }
                }
                showPending = true;
            }

            // Map objects are changed on the main thread; the runnable re-checks mapFragment and
            // showPending because a detach or hide may have come first.
            MovinSupportMapFragment.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MovinGMSImageRenderer.this) {
                        if (mapFragment == null) {
                            return;
                        }
                        if (!showPending) {
                            return;
                        }
                        try {
                            overlayOptions = buildOverlayOptions();
                            overlay = mapFragment.getGoogleMap().addGroundOverlay(overlayOptions);
                        } catch (MapUnavailableException | NullPointerException e){
                            logger.warn("MapFragment became null, map is not ready");
                            logger.debug("Stacktrace: {} ", Log.getStackTraceString(e));
                            return;
                        }

                        // Records which map now holds the overlay; the tag links the overlay back
                        // to this renderer.
                        lastMapFragment = mapFragment;
                        overlay.setTag(MovinGMSImageRenderer.this);
                        showPending = false;
                    }
                }
            });
        } else {
            synchronized (this) {
                // A hide already queued covers this call; otherwise any queued show is cancelled
                // and a hide is queued.
                if (hidePending) {
                    return shouldShow;
                }
                if (showPending) {
                    showPending = false;
                }
                hidePending = true;
            }

            MovinSupportMapFragment.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MovinGMSImageRenderer.this) {
                        if (!hidePending) {
                            return;
                        }
                        if (overlay != null) {
                            overlay.remove();
                            overlay = null;
                            overlayOptions = null;
                            lastMapFragment = null;
                        }
                        // Bitmap and descriptor are dropped even without an overlay, so the next
                        // show goes through loadImage again.
                        image = null;
                        imageDescriptor = null;
                        hidePending = false;
                    }
                }
            });
        }

        return shouldShow;
    }

    /**
     * Re-runs syncOverlay and, only if it says the overlay should show, queues a patch of the
     * single property named by change. The runnable does nothing while no overlay exists, as when
     * the add is still queued; that add builds its options from current fields anyway.
     */
    protected void updateOverlay(final int change) {
        if (!syncOverlay()) {
            return;
        }
        MovinSupportMapFragment.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MovinGMSImageRenderer.this) {
                    if (overlay == null) {
                        return;
                    }
                    switch (change) {
                        case OverlayChange.ANCHOR:
                            if (overlayOptions.getAnchorU() != anchor.getX() ||
                                overlayOptions.getAnchorV() != anchor.getY()) {
                                // If anchor changes we need to rebuild the whole overlay
                                if (overlay != null) {
                                    overlay.remove();
                                    overlay = null;
                                }
                                try {
                                    overlayOptions = buildOverlayOptions();
                                    lastMapFragment = mapFragment;
                                    overlay = mapFragment.getGoogleMap().addGroundOverlay(overlayOptions);
                                    overlay.setTag(MovinGMSImageRenderer.this);
                                } catch (NullPointerException | MapUnavailableException e) {
                                    logger.warn("MapFragment became null, map is not ready ({})", e.getLocalizedMessage());
                                    logger.debug("Stacktrace: {} ", Log.getStackTraceString(e));
                                }
                            }
                            break;
                        // Recomputed from current size, camera zoom and anchor; equal bounds are
                        // left alone.
                        case OverlayChange.BOUNDS:
                            try {
                                LatLngBounds newBounds = computeBounds();
                                if (!overlay.getBounds().equals(newBounds)) {
                                    overlay.setPositionFromBounds(newBounds);
                                }
                            } catch (MapUnavailableException e) {
                                logger.warn("MapFragment became null, map is not ready");
                                logger.debug("Stacktrace: {} ", Log.getStackTraceString(e));
                            }
                            break;
                        // Each case compares with the live overlay first, so the map is called
                        // only on a real change.
                        case OverlayChange.BEARING:
                            try {
                                float newBearing = (float) getOverlayBearing();
                                if (overlay.getBearing() != newBearing) {
                                    overlay.setBearing(newBearing);
                                }
                            } catch (MapUnavailableException e) {
                                logger.warn("MapFragment became null, map is not ready");
                                logger.debug("Stacktrace: {} ", Log.getStackTraceString(e));
                            }
                            break;
                        case OverlayChange.IMAGE:
                            // Reference comparison; each load makes a new descriptor, so a reload
                            // is applied even for identical pixels.
                            if (appliedImage != imageDescriptor) {
                                appliedImage = imageDescriptor;
                                overlay.setImage(imageDescriptor);
                            }
                            break;
                        case OverlayChange.Z_INDEX:
                            if (overlay.getZIndex() != zIndex) {
                                overlay.setZIndex(zIndex);
                            }
                            break;
                        case OverlayChange.OPACITY:
                            if (overlay.getTransparency() != 1 - opacity) {
                                // for some reason it's transparency as opposed to opacity
                                overlay.setTransparency(1 - opacity);
                            }
                            break;
                        case OverlayChange.CLICKABLE:
                            if (overlay.isClickable() != clickable) {
                                overlay.setClickable(clickable);
                            }
                            break;
                        case OverlayChange.MAP_FRAGMENT:
                            // Only when the overlay sits on another map: it is removed there and
                            // rebuilt on the current map.
                            if (lastMapFragment != mapFragment) {
                                overlay.remove();

                                try {
                                    overlayOptions = buildOverlayOptions();
                                    lastMapFragment = mapFragment;
                                    overlay = mapFragment.getGoogleMap().addGroundOverlay(overlayOptions);
                                    overlay.setTag(MovinGMSImageRenderer.this);
                                } catch (NullPointerException | MapUnavailableException e) {
                                    logger.warn("MapFragment became null, map is not ready. ({})", e.getLocalizedMessage());
                                    logger.debug("Stacktrace: {} ", Log.getStackTraceString(e));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reads rendererManager once, so the null check and the call use the same manager even if
     * setMapFragment clears the field meanwhile; passes old and current bounds and floors.
     */
    private void notifyRendererChanged(GeoShape oldBounds, double oldFloor) {
        MovinGMSImageRendererManager rendererManager = this.rendererManager;
        if (rendererManager != null) {
            rendererManager.imageRendererChanged(this, oldBounds, oldFloor, bounds, floor);
        }
    }
}
