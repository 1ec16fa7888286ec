/*
 * Renders a text label, possibly of several lines, into a bitmap that the image-renderer base
 * class places on the map at a position, floor and bearing. Each appearance setter stores its
 * value and then calls loadImage, and requestData is where the bitmap is measured and drawn line
 * by line, with an optional halo stroke under the filled text. Font size and halo width are
 * multiplied by an overlay size factor that can exceed 1 only in Scaled mode, where it comes from
 * the gap between a maximum zoom and the fixed zoom level. The scaling mode therefore decides both
 * the bitmap size and what getCameraZoom reports, which is why scaling changes trigger a redraw.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinFont;
import com.dalrovex.maps.MovinTileStyleRotation;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class MovinGMSLabel extends MovinGMSImageRenderer {
    private static final Logger logger = LoggerFactory.getLogger(MovinGMSLabel.class);
    private static final Typeface defaultTypeface = Typeface.DEFAULT;

    private String text;
    /**
     * This default size of 4.0 is used as is, while any font passed to setFont has its size
     * doubled.
     */
    private MovinFont font = new MovinFont(defaultTypeface, 4.0);
    private int textColor = 0xFF000000;
    private int textHaloColor = 0xFFFFFFFF;
    /**
     * This default of 1.0 is not doubled, unlike widths passed to setTextHaloWidth.
     */
    private double textHaloWidth = 1.0f;

    private MovinGMSLabel(){

    }

    public MovinGMSLabel(MovinSupportMapFragment mapFragment, GeoLatLng position, double floor, GeoShape bounds){
        this();
        // The label starts as Rotated with Fixed scaling; the other fields are set after that.
        setRotation(MovinTileStyleRotation.MovinTileStyleRotationRotated);
        setScaling(MovinTileStyleScaling.MovinTileStyleScalingFixed);
        setPosition(position);
        setBounds(bounds);
        setFloor(floor);
        setMapFragment(mapFragment);

    }

    public MovinGMSLabel(MovinSupportMapFragment mapFragment, GeoLatLng position, double floor, float bearing, GeoShape bounds) {
        this(mapFragment, position, floor, bounds);
        setBearing(bearing);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;

        loadImage();
    }

    public MovinFont getFont() { return this.font; }

    public void setFont(MovinFont font) {
        this.font = font;
        // The doubling changes the passed MovinFont object itself, so getFont returns the doubled
        // size, for example 6.0 becomes 12.0.
        this.font.setFontSize(this.font.getFontSize()*2);

        loadImage();
    }

    public int getTextColor() { return this.textColor; }

    public void setTextColor(int color) {
        this.textColor = color;

        loadImage();
    }

    public int getTextHaloColor() { return this.textHaloColor; }

    public void setTextHaloColor(int color){
        this.textHaloColor = color;

        loadImage();
    }

    public double getTextHaloWidth() { return this.textHaloWidth; }

    public void setTextHaloWidth(float width) {
        // The stored value is twice the argument, so setTextHaloWidth(1.5f) makes getTextHaloWidth
        // return 3.0.
        this.textHaloWidth = width*2.0;

        loadImage();
    }

    @Override
    public void setFixedZoomLevel(float zoomLevel) {
        // An unchanged zoom returns early and does not call loadImage again.
        if (zoomLevel == getFixedZoomLevel())
            return;

        super.setFixedZoomLevel(zoomLevel);

        if (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingFixed)
            loadImage();
    }

    @Override
    public void setScaling(MovinTileStyleScaling scaling) {
        if (getScaling() == scaling)
            return;

        // Only the Scaled mode changes the overlay size factor and the halo scaling, so a switch
        // between two other modes keeps the current bitmap.
        boolean relevant = (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled || scaling == MovinTileStyleScaling.MovinTileStyleScalingScaled);

        super.setScaling(scaling);

        if (relevant)
            loadImage();
    }

    @Override
    final float getCameraZoom() throws MapUnavailableException {
        try {
            // In Scaled mode the reported zoom is the capped maximum zoom from computeBounds, not
            // the live camera zoom.
            if (this.getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled)
                return this.computeBounds();

            return this.getMapFragment().getCameraPosition().zoom;
        }
        catch (NullPointerException exception) {
            throw new MapUnavailableException(exception);
        }
    }

    @Override
    final void requestData(GetDataListener<Bitmap> listener) {
        try {
            // fail on null map fragment, null map layer
            // fail on null or empty text
            MovinSupportMapFragment mapFragment = this.getMapFragment();
            if (mapFragment == null || mapFragment.getMovinMapLayer() == null || this.getText() == null || this.getText().length() == 0) {
                listener.onGetData(null, null);
                return;
            }

            // calculate text dimensions
            String[] parts = this.getText().split("\n");
            Rect bounds[] = new Rect[parts.length];
            Rect full = null;

            Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
            base.setTypeface(this.getFont().getFontStyle());
            // Font size 8 with an overlay factor of 4 gives a text size of 32 pixels.
            base.setTextSize(((float) this.getFont().getFontSize()) * this.computeOverlaySize());

            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i];
                Rect bound_i = new Rect();
                base.getTextBounds(part, 0, part.length(), bound_i);

                // Each line's box grows by the rounded-up halo on all four sides, for example 1.2
                // becomes 2, so the stroke has room inside the bitmap.
                int halo = (int) Math.ceil(this.getTextHaloWidth() * (this.getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled ? this.computeOverlaySize() : 1.0f));
                bound_i.bottom += halo;
                bound_i.top -= halo;
                bound_i.left -= halo;
                bound_i.right += halo;

                // Every line after the first gets extra space above it equal to 0.2 of the
                // unscaled font size; with size 8 and top -12, top becomes -13 because the int
                // result is truncated.
                if (i > 0)
                    bound_i.top -= ((double) this.getFont().getFontSize())*0.2;

                bounds[i] = bound_i;
                if (full == null) {
                    full = new Rect(bound_i.left, bound_i.top, bound_i.right, bound_i.bottom);
                }
                else {
                    full.left = Math.min(full.left, bound_i.left);
                    full.right = Math.max(full.right, bound_i.right);
                    // The width is the union of the line boxes, while the height is the sum of
                    // their heights, so lines stack without overlap.
                    full.bottom += bound_i.height();
                }
            }
            // fail on error (empty bitmap)
            if (full == null || full.width() == 0 || full.height() == 0) {
                listener.onGetData(null, null);
                return;
            }

            // create background bitmap
            Bitmap bitmap = Bitmap.createBitmap(full.width(), full.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int vert_position = 0;

            // draw on background
            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i];
                Rect bound_i = bounds[i];
                // The first term equals -full.left and moves the drawing origin inside the bitmap;
                // the second centres this line, for example left -2 and width 52 with a 40-wide
                // line give 2 + 6 = 8.
                int hor_position = (full.width() - full.right) + ((full.width() - bound_i.width()) / 2);
                // height - bottom equals -top, so the baseline advances by the previous line's
                // extent below its baseline and this line's extent above it, halo and spacing
                // included.
                vert_position += (i > 0 ? bounds[i - 1].bottom : 0) + bound_i.height() - bound_i.bottom;

                // draw a halo (rather than a border)
                boolean halo = this.textHaloWidth > 0 && Color.alpha(this.textHaloColor) != 0;
                // The halo is drawn before the fill so the filled text covers the inner half of
                // the stroke, leaving an outline around each glyph.
                if (halo) {
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(getTextHaloColor());

                    float haloWidth = (float) getTextHaloWidth();
                    float scale = (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled ? computeOverlaySize() : 1f);
                    haloWidth *= scale;

                    p.setStrokeWidth(haloWidth);
                    p.setTypeface(this.getFont().getFontStyle());
                    p.setTextSize(((float) this.getFont().getFontSize()) * this.computeOverlaySize());

                    canvas.drawText(part, hor_position, vert_position, p);
                }

                // drawing regular text
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(this.getTextColor());
                textPaint.setTypeface(this.getFont().getFontStyle());
                textPaint.setTextSize(((float) this.getFont().getFontSize()) * this.computeOverlaySize());
                canvas.drawText(part, hor_position, vert_position, textPaint);
            }

            listener.onGetData(bitmap, null);
        }
        catch (NullPointerException | MapUnavailableException exception) {
            // A missing fragment or camera found while drawing reaches the listener as an error
            // with no bitmap.
            listener.onGetData(null, exception);
        }
    }

    // region Helpers

    private float computeBounds() throws MapUnavailableException {
        // The layer's maximum zoom is used, and the label's own maximum replaces it when positive
        // and lower, for example layer 21 and label 19 give 19; with no layer the result is 0.
        float minNativeZoom;

        try {
            minNativeZoom = this.getMapFragment().getMovinMapLayer() != null ? this.getMapFragment().getMovinMapLayer().getMaxZoomLevel() : 0;
        }
        catch (NullPointerException exception) {
            throw new MapUnavailableException(exception);
        }

        if (this.getMaxZoomLevel() > 0 && this.getMaxZoomLevel() < minNativeZoom)
            minNativeZoom = this.getMaxZoomLevel();

        return minNativeZoom;
    }

    private float computeOverlaySize() throws MapUnavailableException {
        // The factor is 2 to the power of the zoom gap, and a gap under 1 gives 1, for example a
        // maximum of 20 and a fixed zoom of 17 give 8, and a gap of 0.5 gives 1.
        float dZoom = this.getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled ? (this.computeBounds() - this.getFixedZoomLevel()) : 0;
        return dZoom >= 1 ? (float)Math.pow(2, dZoom) : 1;
    }

}
