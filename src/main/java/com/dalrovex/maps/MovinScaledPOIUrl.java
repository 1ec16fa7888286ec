/*
 * Reads an image URL and a drawing scale from JSON, and fetches the image through the shared image
 * cache.
 */
package com.dalrovex.maps;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POI image drawn at a scale: {"url":"http…","scale":2.0}.
 */
public class MovinScaledPOIUrl {

    private String url;
    private double scale;

    public MovinScaledPOIUrl(JSONObject json) throws JSONException {
        // A missing url stays null, and a missing scale defaults to 1.0.
        url = json.optString("url", null);
        scale = json.optDouble("scale", 1.0);
    }

    public String getUrl() {
        return url;
    }

    public double getScale() {
        return scale;
    }

    public void getImage(GetDataListener<Bitmap> listener) {
        MovinImageCache.getInstance().getImage(getUrl(), listener);
    }
}
