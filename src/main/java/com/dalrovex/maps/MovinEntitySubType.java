/*
 * Describes how entities of one sub type are shown: a POI image URL, its anchor and size, and a
 * list of scaled POI URLs, all read from the given JSON. It registers an extractor for "poiUrl" so
 * precacheImages queues that image. getPoiImage fetches the same URL through MovinImageCache.
 */
package com.dalrovex.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinEntitySubType extends MovinDataObject {

    private MovinImagePoint poiAnchor;
    private MovinImagePoint poiSize;
    private List<MovinScaledPOIUrl> scaledPoiUrls;

    public MovinEntitySubType(JSONObject json) throws JSONException {
        super(json);
        poiAnchor = MovinImagePoint.fromJson(json.optJSONArray("poiAnchor"));
        poiSize = MovinImagePoint.fromJson(json.optJSONArray("poiSize"));
        // Uses the whole object as properties, overriding the superclass's choice, so the getters
        // read top-level keys.
        this.properties = json;
        this.scaledPoiUrls = new ArrayList<MovinScaledPOIUrl>();

        JSONArray scaledPoiUrlsJsonArray = json.optJSONArray("scaledPoiUrls");
        if (scaledPoiUrlsJsonArray == null) {
            // A missing array is treated as empty. An entry that is not an object makes
            // getJSONObject throw and fails the constructor.
            scaledPoiUrlsJsonArray = new JSONArray();
        }
        for (int i = 0; i < scaledPoiUrlsJsonArray.length(); i++) {
            JSONObject scaledPoiUrlJson = scaledPoiUrlsJsonArray.getJSONObject(i);
            MovinScaledPOIUrl poiUrl = new MovinScaledPOIUrl(scaledPoiUrlJson);
            scaledPoiUrls.add(poiUrl);
        }

        setCacheableImageExtractor("poiUrl", new CacheableImageExtractor() {
            @Override
            public List<String> getCacheableImages(Object json) {
                List<String> result = new ArrayList<String>();
                if (json == null) {
                    return result;
                }
                if (json instanceof String) {
                    String maybeUrl = (String) json;
                    if (maybeUrl.length() > 4 && maybeUrl.substring(0, 4).equalsIgnoreCase("http")) {
                        result.add(maybeUrl);
                    }
                }
                return result;
            }
        });
    }

    public MovinEntitySubType(String name, String baseType) throws JSONException {
        // Runs the main constructor on an empty object, so anchor and size come from absent arrays
        // and the scaled list is empty. It then replaces json and properties with an object
        // holding just name and baseType.
        this(new JSONObject());
        JSONObject properties = new JSONObject();
        properties.put("name", name);
        properties.put("baseType", baseType);
        this.json = properties;
        this.properties = properties;
    }

    public String getBaseType() {
        return properties.optString("baseType", "Undefined");
    }

    public String getDescription() {
        return properties.optString("description", "");
    }

    public String getPoiUrl() {
        // Returns null when no poiUrl is set, and getImage then calls the listener at once with a
        // null bitmap.
        return properties.optString("poiUrl", null);
    }

    public MovinImagePoint getPoiAnchor() {
        return poiAnchor;
    }

    public MovinImagePoint getPoiSize() {
        return poiSize;
    }

    public boolean hasScaledPois() {
        // Reads from json, which after the JSON constructor is the same object as properties.
        return json.optBoolean("hasScaledPois", false);
    }

    public List<MovinScaledPOIUrl> getScaledPoiUrls() {
        return scaledPoiUrls;
    }

    public void getPoiImage(GetDataListener<Bitmap> listener) {
        MovinImageCache.getInstance().getImage(getPoiUrl(), listener);
    }

    @Override
    public String toString() {
        // Example: name "Shop" with no baseType gives "[Shop (Undefined)]".
        return String.format(Locale.ENGLISH, "[%s (%s)]", getName(), getBaseType());
    }
}
