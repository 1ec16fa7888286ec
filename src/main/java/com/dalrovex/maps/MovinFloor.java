/*
 * Reads a floor from JSON: a required numeric floorNumber and three display names, each defaulting
 * to the number with no decimals. The translated getters pass a name through the SDK's
 * internationalization and fall back to the raw name on any exception.
 */
package com.dalrovex.maps;

import com.dalrovex.sdk.MovinSDK;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a floor in a map.
 */

public class MovinFloor {

    private float floorNumber;
    private String name;
    private String abbreviatedName;
    private String articledName;


    public MovinFloor(JSONObject json) throws JSONException {
        // getDouble throws JSONException when floorNumber is missing or not numeric, so a floor
        // cannot be built without it.
        floorNumber = (float) json.getDouble("floorNumber");
        // %.0f rounds half up and uses English digits: 2.0 gives "2" and 1.5 gives "2".
        name = json.optString("name", String.format(Locale.ENGLISH, "%.0f", floorNumber));
        abbreviatedName = json.optString("abbreviatedName", String.format(Locale.ENGLISH, "%.0f", floorNumber));
        articledName = json.optString("articledName", String.format(Locale.ENGLISH, "%.0f", floorNumber));
    }

    public float getFloorNumber() {
        return floorNumber;
    }

    public String getAbbreviatedName() {
        return abbreviatedName;
    }

    public String getName() {
        return name;
    }

    public String getArticledName() {
        return articledName;
    }

    public String getAbbreviatedNameTranslated() {
        try {
            // Any exception from getting or using the internationalization returns the
            // untranslated name.
            return MovinSDK.getInternationalization().translate(abbreviatedName, null);
        } catch (Exception e) {
            return abbreviatedName;
        }
    }

    public String getNameTranslated() {
        try {
            return MovinSDK.getInternationalization().translate(name, null);
        } catch (Exception e) {
            return name;
        }
    }

    public String getArticledNameTranslated() {
        try {
            return MovinSDK.getInternationalization().translate(articledName, null);
        } catch (Exception e) {
            return articledName;
        }
    }
}
