/*
 * Places a supplied bitmap on the map as an overlay whose geographic footprint is built from the
 * image size, the overlay bearing and a zoom level. setImage stores the bitmap, records a
 * footprint for the current camera zoom through the base class's setBounds, then calls loadImage.
 * requestData hands back the stored bitmap unchanged. The public setBounds only logs an error, and
 * getBounds recomputes the footprint from the camera on each call, while a second footprint taken
 * at the minimum zoom is offered for the spatial dictionary.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.util.Log;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.movinsdk_googlemaps.structs.MovinCameraPosition;
import com.dalrovex.movinsdk_googlemaps.structs.Size;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class MovinGMSMarker extends MovinGMSImageRenderer {

    private static final Logger logger = LoggerFactory.getLogger(MovinGMSMarker.class);

    private double imageScale = 1.0;
    private Bitmap image2;

    public MovinGMSMarker(MovinSupportMapFragment mapFragment, GeoLatLng position, double floor, float bearing) {
        this.setMapFragment(mapFragment);
        this.setPosition(position);
        this.setFloor(floor);
        this.setBearing(bearing);
    }

    public double getImageScale() { return this.imageScale; }

    public void setImageScale(double imageSize) {
        // Scales below 0.001 are raised to 0.001, and a value equal to the current one returns
        // early without an overlay size update.
        if (imageSize < 0.001)
            imageSize = 0.001;
        if (this.imageScale == imageSize)
            return;

        this.imageScale = imageSize;
        this.updateOverlay(MovinGMSRenderer.OverlayChange.SIZE);
    }

    @Override
    public Bitmap getImage() {
        return image2;
    }

    public void setImage(Bitmap image) {
        this.image2 = image;

        // The base class's setBounds is called directly because this class's override only logs an
        // error.
        super.setBounds(this.computeBounds());

        this.loadImage();
    }

    @Override
    public GeoShape getBoundsForSpatialDictionary() {
        try {
            float minZoomLevel;
            // A negative own minimum zoom means the map layer's minimum is used, or 0 when there
            // is no layer.
            if (this.getMinZoomLevel() >= 0)
            {
                minZoomLevel = this.getMinZoomLevel();
            }
            else
            {
                if (this.getMapFragment().getMovinMapLayer() != null)
                    minZoomLevel = this.getMapFragment().getMovinMapLayer().getMinZoomLevel();
                else
                    minZoomLevel = 0;
            }

            return this.scaleZoom(minZoomLevel);
        }
        catch (NullPointerException exception){
            logger.warn("MapFragment became null, map is not ready");
            logger.debug("Stacktrace: {} ",Log.getStackTraceString(exception));
            return null;
        }
    }

    @Override
    public GeoShape getBounds() {
        return this.computeBounds();
    }

    @Override
    final void refreshScalingAndRotation() {
        super.refreshScalingAndRotation();

        // In Scaled mode the stored bounds are left unchanged; otherwise they are recomputed for
        // the current camera zoom.
        if (this.getScaling() != MovinTileStyleScaling.MovinTileStyleScalingScaled)
            super.setBounds(this.computeBounds());
    }

    @Override
    public Size getImageSize() {
        if (image2 == null)
            return null;

        // A 64 by 32 bitmap with scale 0.5 reports a size of 32 by 16.
        return new Size(this.image2.getWidth() * this.imageScale, this.image2.getHeight() * this.imageScale);
    }

    @Override
    public void setBounds(GeoShape bounds) {
        logger.error("setBounds() should not be reached!");
    }

    // region Helpers

    private GeoShape computeBounds() {
        // The result is null when the fragment, its camera position or the image is missing.
        MovinSupportMapFragment mapFragment = this.getMapFragment();
        if (mapFragment == null)
            return null;
        MovinCameraPosition cameraPosition = mapFragment.getCameraPosition();
        if (cameraPosition == null)
            return null;
        return this.scaleZoom(cameraPosition.zoom);
    }

    private GeoShape scaleZoom(float zoom)
    {
        if (image2 == null)
            return null;
        try {
            // The bearing is normalized and turned from degrees into radians, so 90 becomes about
            // 1.571.
            double radians = GeoUtility.normalizeAngle(MovinGMSMarker.this.getOverlayBearing()) / (180.0f / Math.PI);
            Size scaledSize = MovinGMSMarker.this.getOverlaySize(zoom);
            return GeoUtility.createPolygon(MovinGMSMarker.this.getPosition(), scaledSize.getWidth(), scaledSize.getHeight(), radians);
        }
        catch (MapUnavailableException exception) {
            logger.warn("MapFragment became null, map is not ready");
            logger.debug("Stacktrace: {} ",Log.getStackTraceString(exception));
            return null;
        }
    }



    @Override
    final void requestData(GetDataListener<Bitmap> listener) {
        // A null image is passed on as a null bitmap with no error.
        listener.onGetData(this.image2, null);
    }

    @Override
    protected boolean overlayFitsBounds()
    {
        return true;
    }
}
