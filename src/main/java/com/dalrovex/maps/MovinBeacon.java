/*
 * Holds one beacon read from its JSON: its identifier, an optional list of shuffled identifiers
 * and a link back to the group that built it. The other getters read top-level keys of that JSON
 * and fall back to defaults.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovinBeacon extends MovinPositionedDataObject {

    private BeaconIdentifier identifier;
    private MovinBeaconGroup group;
    private List<BeaconIdentifier> shuffledIds;

    public MovinBeacon(MovinBeaconGroup group, JSONObject json) {
        super(json);
        // Replaces the properties chosen by the superclass with the whole object, so every getter
        // reads top-level keys even when a "properties" object exists.
        this.properties = json;
        this.group = group;
        // This is null when the uuid is missing or invalid.
        this.identifier = BeaconIdentifier.fromJson(json);

        JSONArray shuffledIdsArray = json.optJSONArray("shuffledIds");
        // shuffledIds stays null when the key is absent. When the array exists it is a list,
        // possibly empty, and entries that fail to parse are skipped.
        if (shuffledIdsArray != null) {
            shuffledIds = new ArrayList<BeaconIdentifier>();
            for (int i = 0; i < shuffledIdsArray.length(); i++) {
                BeaconIdentifier identifier = BeaconIdentifier.fromJson(shuffledIdsArray.optJSONObject(i));
                if (identifier != null) {
                    shuffledIds.add(identifier);
                }
            }
        }
    }

    public int getReferenceId() {
        // Returns -1 when referenceID is missing or getInt cannot convert it.
        int referenceId = -1;
        try {
            referenceId = properties.getInt("referenceID");
        } catch (Exception e) {
            // No reference ID or not a number
        }
        return referenceId;
    }

    public MovinBeaconGroup getGroup() {
        return group;
    }

    public String getBeaconCode() {
        return properties.optString("beaconCode", "");
    }

    public BeaconIdentifier getIdentifier() {
        return identifier;
    }

    public String getStatus() {
        return properties.optString("status", "pending");
    }

    public String getType() {
        return properties.optString("type", "beacon");
    }

    public boolean isShuffled() {
        return properties.optBoolean("shuffled", false);
    }

    public List<BeaconIdentifier> getShuffledIds() {
        return shuffledIds;
    }
}
