/*
 * Pairs a geographic point with a floor number and reads and writes it as JSON under "floor" and
 * "position" keys. subtract, add and multiply change this object's coordinates in place, leave
 * floor untouched and return this for chaining, so a caller that needs the original calls copy
 * first. equals and hashCode both compare the floor and the coordinates.
 */
package com.dalrovex.maps;

import com.dalrovex.geojson.GeoLatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class FloorPosition{

	public GeoLatLng position;
    public float floor;

    public FloorPosition(float floor, GeoLatLng position) {
        this.floor = floor;
        this.position = position;
    }

    public static FloorPosition fromJson(Object json) {
        if (json == null || !(json instanceof JSONObject)) {
            return null;
        }

        JSONObject jsonObject = (JSONObject) json;

        // The default -9.999999E06 doubles as a sentinel. A missing or non-numeric floor returns
        // it, the float cast still equals the float literal, and the method gives null. A stored
        // floor of exactly that value is rejected the same way.
        float floor = (float) jsonObject.optDouble("floor", -9.999999E06);
        if (floor == -9.999999E06F) {
            return null;
        }

        // A missing position array, or one GeoLatLng.fromJson cannot read, also yields null, so a
        // parsed FloorPosition has both parts.
        GeoLatLng position = GeoLatLng.fromJson(jsonObject.optJSONArray("position"));
        if (position == null) {
            return null;
        }

        return new FloorPosition(floor, position);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("position", position.toJSONArray());
        jsonObject.put("floor", floor);
        return jsonObject;
    }
    @Override
    public String toString() {
        return "lat: " + position.lat + ", lng: " + position.lng + ", floor: " + floor;
    }

    public FloorPosition copy()
    {
        return new FloorPosition(floor, position.copy());
    }

    /**
     * Example: this at lat 10, lng 20 minus b at lat 1, lng 2 leaves this at 9, 18, and b is not
     * changed.
     */
    public FloorPosition subtract(FloorPosition b) {
        position.lat -= b.position.lat;
        position.lng -= b.position.lng;
        return this;
    }
    public FloorPosition add(FloorPosition b) {
        position.lat += b.position.lat;
        position.lng += b.position.lng;
        return this;
    }
    /**
     * Scales both coordinates by b. For example, a.copy().add(b).multiply(0.5) gives the midpoint
     * of a and b on a's floor.
     */
    public FloorPosition multiply(double b) {
        position.lat *= b;
        position.lng *= b;
        return this;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (obj == null || !obj.getClass().equals(this.getClass()))
            return false;

        FloorPosition pos = (FloorPosition) obj;

        return equalsPosition(pos);
    }

    @Override
    public int hashCode() {
        // From what equals compares: the floor and the exact coordinates.
        return java.util.Objects.hash(floor, position.lat, position.lng);
    }

    public boolean equalsPosition(FloorPosition other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else {
            // The same GeoLatLng instance skips the coordinate check. The floors must then match
            // exactly under float ==.
            if (this.position == other.position || position.isEqualToLatLng(other.position)) {
                return floor == other.floor;
            } else {
                return false;
            }
        }
    }

}
