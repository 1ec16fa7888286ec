/*
 * Subclasses register a CacheableImageExtractor for each property key. precacheImages looks each
 * key up in properties and passes the URLs its extractor returns to the shared MovinImageCache for
 * download.
 */
package com.dalrovex.maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass for data objects backed by a raw JSONObject.
 *
 * Contains the raw JSONObject as well as some shortcuts to its properties.
 */

public class MovinDataObject {

    protected JSONObject json;
    protected JSONObject properties;

    /**
     * Holds one extractor per key, and setting a key again replaces the earlier one.
     */
    private Map<String, CacheableImageExtractor> cacheableImageExtractors =
            new HashMap<String, CacheableImageExtractor>();

    public MovinDataObject(JSONObject json) {
        this.json = json;

        try {
            // getJSONObject throws when "properties" is missing or not an object, and properties
            // then falls back to the object itself. Subclasses may reassign it afterwards.
            properties = json.getJSONObject("properties");
        } catch (JSONException e) {
            // Not an object or no properties field
            properties = json;
        }
    }

    public String getId() {
        // Reads from json, not properties, and returns null when "_id" is absent.
        return json.optString("_id", null);
    }

    public String getName() {
        return properties.optString("name", "");
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void precacheImages() {
        MovinImageCache imageCache = MovinImageCache.getInstance();
        if (properties == null || cacheableImageExtractors == null) {
            return;
        }
        for (Map.Entry<String, CacheableImageExtractor> entry : cacheableImageExtractors.entrySet()) {
            // opt gives null for an absent key, which skips that key's extractor.
            Object json = properties.opt(entry.getKey());
            if (json != null) {
                List<String> imageUrls = entry.getValue().getCacheableImages(json);
                for (String url : imageUrls) {
                    imageCache.downloadImage(url);
                }
            }
        }
    }

    public void setCacheableImageExtractor(String key, CacheableImageExtractor cacheableImageExtractor) {
        cacheableImageExtractors.put(key, cacheableImageExtractor);
    }
}
