/*
 * Adds text settings to a style rule; the font family and halo color are parsed once at
 * construction, the rest read from the stored JSON on every call.
 */
package com.dalrovex.maps;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class MovinTileStyleTextRule extends MovinTileStyleRule {
    private MovinFontFamily fontFamily;
    private int textHaloColor;

    public MovinTileStyleTextRule(JSONObject data) throws JSONException {
        super(data);
        // "fontFamily" is required: getJSONObject throws JSONException if it is missing or not an
        // object.
        this.fontFamily = new MovinFontFamily(json.getJSONObject("fontFamily"));
        this.textHaloColor = Color.parseColor(json.optString("textHaloColor", "#000000"));
    }

    public float getFontSize() {
        // With no default, an absent key yields NaN, which stays NaN after the cast.
        return (float) json.optDouble("fontSize");
    }
    public MovinFontFamily getFontFamily() {
        return fontFamily;
    }
    public boolean isBold() {
        return json.optBoolean("isBold", false);
    }
    public boolean isItalics() {
        return json.optBoolean("isItalics", false);
    }
    public boolean hasTextHalo() {
        return json.optBoolean("hasTextHalo", false);
    }
    public int getTextHaloColor() {
        return textHaloColor;
    }
    public float getTextHaloWidth() {
        return (float) json.optDouble("textHaloWidth", 0);
    }
    public String getTextProperty() {
        // A null default means an absent key gives null, not an empty string.
        return json.optString("textProperty", null);
    }
    public String getTranslationKeyProperty() {
        return json.optString("translationKeyProperty", null);
    }
}
