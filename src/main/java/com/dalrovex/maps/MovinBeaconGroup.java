/*
 * Groups the beacons of one map and builds a MovinBeacon for each entry of the "beacons" array,
 * with this group as its parent. An absent array leaves the list empty.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinBeaconGroup extends MovinDataObject {

    private MovinMap map;
    private List<MovinBeacon> beacons;

    public MovinBeaconGroup(MovinMap map, JSONObject json) throws JSONException {
        super(json);
        this.map = map;
        beacons = new ArrayList<MovinBeacon>();

        JSONArray beaconPropertiesArray = json.optJSONArray("beacons");
        if (beaconPropertiesArray != null) {
            for (int i = 0; i < beaconPropertiesArray.length(); i++) {
                // getJSONObject throws JSONException for an entry that is not an object, which
                // aborts the whole constructor.
                beacons.add(new MovinBeacon(this, beaconPropertiesArray.getJSONObject(i)));
            }
        }
    }

    public List<MovinBeacon> getBeacons() {
        return beacons;
    }

    public MovinMap getMap() {
        return map;
    }
}
