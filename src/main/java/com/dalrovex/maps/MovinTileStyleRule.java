/*
 * Reads one drawing rule from JSON. Fill color, scaling and rotation are parsed once in the
 * constructor, while the other getters read the stored JSON on every call.
 */
package com.dalrovex.maps;

import android.graphics.Color;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import org.json.JSONObject;

public class MovinTileStyleRule extends MovinDataObject {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileStyleRule.class);

    private int fillColor;
    private MovinTileStyleScaling scalingType;
    private MovinTileStyleRotation rotationType;

    public MovinTileStyleRule(JSONObject data) {
        super(data);
        // A missing fill gives black; a present but unparseable value makes Color.parseColor throw
        // IllegalArgumentException.
        fillColor = Color.parseColor(data.optString("fill", "#000000"));
        // A missing key passes "undefined" to fromString.
        scalingType = MovinTileStyleScaling.fromString(data.optString("scalingType", "undefined"));
        rotationType = MovinTileStyleRotation.fromString(data.optString("rotationType", "undefined"));
    }

    /**
     * Returns null rather than 0 when the key is absent, so callers can tell an absent bound from
     * a zero one.
     */
    public Integer getMinZoom() {
        return (json.has("minZoom")) ? json.optInt("minZoom") : null;
    }
    public Integer getMaxZoom() {
        return (json.has("maxZoom")) ? json.optInt("maxZoom") : null;
    }
    public float getOpacity() {
        // Fully opaque, 1, when the key is absent.
        return (float) json.optDouble("opacity", 1);
    }
    public int getFillColor() {
        return fillColor;
    }
    public MovinTileStyleScaling getScalingType() {
        return scalingType;
    }
    public MovinTileStyleRotation getRotationType() {
        return rotationType;
    }
    public int getFixedZoomLevel() {
        // Gives 0 when the key is absent, so unlike the zoom bounds an absent value cannot be told
        // from zero.
        return json.optInt("fixedZoomLevel");
    }
    public boolean isPreRendered() {
        return json.optBoolean("preRendered", false);
    }
}
