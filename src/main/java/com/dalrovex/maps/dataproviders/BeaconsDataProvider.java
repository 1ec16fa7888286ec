/*
 * Loads beacon groups from a downloaded JSON array and indexes their beacons by position and
 * floor. handleData builds the group list, a flat list of every group's beacons and a spatial
 * dictionary, then publishes them together. getBeaconGroups and the beacons sub-provider wait on
 * the inherited download before reading these fields.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinBeacon;
import com.dalrovex.maps.MovinBeaconGroup;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconsDataProvider extends MapDataProvider {
    private List<MovinBeaconGroup> beaconGroups;
    private FeatureObjectSubProvider<MovinBeacon> beacons;

    public FeatureObjectSubProvider<MovinBeacon> getBeacons() {
        return beacons;
    }


    public BeaconsDataProvider(MovinMap map, int version, int featureId, String dataUrl, String localDataKey) {
        super(map, version, featureId, dataUrl, localDataKey);
        beacons = new FeatureObjectSubProvider<>(this);
    }

    public void getBeaconGroups(final GetDataListener<List<MovinBeaconGroup>> listener) {
        download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception exception) {
                // On failure the listener gets null with the exception; on success it gets the
                // list from the last handleData.
                listener.onGetData(success ? beaconGroups : null, exception);
            }
        });
    }

    @Override
    protected void handleData(Object data) throws JSONException {
        List<MovinBeaconGroup> beaconGroups = new ArrayList<>();
        List<MovinBeacon> beacons = new ArrayList<>();
        // The dictionary area keeps the map's bounding box origin but doubles its width and
        // height; a 100 by 50 box gives a 200 by 100 area.
        GeoAABB geometry = new GeoAABB(
                this.getMap().getGeometry().getBoundingBox().getOrigin(),
                this.getMap().getGeometry().getBoundingBox().getWidth() * 2,
                this.getMap().getGeometry().getBoundingBox().getHeight() * 2);
        GeoSpatialDictionary<MovinBeacon> beaconsDictionary = new GeoSpatialDictionary<>(geometry);

        // A response that is not an array throws ClassCastException here, which receivedResponse
        // catches and reports as a failure.
        JSONArray features = (JSONArray) data;

        for (int featureIndex = 0; featureIndex < features.length(); featureIndex++) {
            JSONObject beaconGroupData = features.getJSONObject(featureIndex);

            MovinBeaconGroup beaconGroup = new MovinBeaconGroup(getMap(), beaconGroupData);
            beaconGroups.add(beaconGroup);
            beacons.addAll(beaconGroup.getBeacons());

            // Images are precached for each group and each of its beacons, only when the map asks
            // for it.
            if(this.getMap().shouldPrecacheImages())
            {
                // Precache the images
                beaconGroup.precacheImages();
                for(MovinBeacon beacon : beaconGroup.getBeacons())
                {
                    beacon.precacheImages();
                }
            }
        }

        // Only beacons with a known position go into the spatial dictionary
        for(MovinBeacon beacon : beacons){
            // Beacons lacking a position or coordinates stay in the list but are left out of the
            // index, so area and nearest queries never return them.
            if(beacon.getPosition() == null || beacon.getPosition().position == null) {
                continue;
            }
            beaconsDictionary.add(beacon, beacon.getPosition().position, beacon.getPosition().floor);
        }

        // Fields are set only after the whole array parsed, so a JSONException midway leaves the
        // earlier results in place.
        this.beaconGroups = beaconGroups;
        this.beacons.objects = beacons;
        this.beacons.dictionary = beaconsDictionary;
    }
}
