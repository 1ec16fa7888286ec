/*
 * Builds a map from its JSON by reading floors and entity subtypes, then wires three data
 * providers to their URLs and cache paths. Tile manifest loading is shared: the first caller
 * starts one APIRequest, later callers queue under this object's lock, and the delegate callbacks
 * store the result and call each queued listener once. The positioning engine is made lazily under
 * the same lock and released by reset.
 */
package com.dalrovex.maps;

import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.maps.dataproviders.BeaconsDataProvider;
import com.dalrovex.maps.dataproviders.MapDataDataProvider;
import com.dalrovex.maps.dataproviders.NavigationNodesDataProvider;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map of the cloud: its floors and entity subtypes, and the providers of its data (buildings
 * and entities, beacons, navigation nodes) and of its tile manifest. Everything is downloaded on
 * first use and kept.
 */
public class MovinMap extends MovinFeatureObject implements APIRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger(MovinMap.class);

    private List<MovinFloor> floors;
    private Map<String, MovinEntitySubType> subTypes;
    private MapDataDataProvider mapData;
    private BeaconsDataProvider beacons;
    private NavigationNodesDataProvider navigationNodes;
    private MovinTileManifest tileManifest;
    /**
     * Listeners waiting for a manifest request in flight; this is guarded by this object's lock
     * and emptied each time a result arrives.
     */
    private List<GetDataListener<MovinTileManifest>> tileManifestListeners;
    private MovinPositioningEngine positioningEngine;

    public MovinMap(JSONObject json) throws JSONException {
        super(json);
        floors = new ArrayList<>();
        JSONArray floorsJson = json.optJSONArray("floors");
        // A missing floors array leaves the list empty, and getFloor then makes up floors on
        // demand.
        for (int i = 0; floorsJson != null && i < floorsJson.length(); i++) {
            floors.add(new MovinFloor(floorsJson.getJSONObject(i)));
        }
        // The subtypes must be known before any entity is parsed.
        subTypes = new HashMap<>();
        JSONArray subTypesJson = json.optJSONArray("subTypes");
        for (int i = 0; subTypesJson != null && i < subTypesJson.length(); i++) {
            MovinEntitySubType subType = new MovinEntitySubType(subTypesJson.getJSONObject(i));
            subTypes.put(subType.getName(), subType);
        }
        tileManifestListeners = new ArrayList<>();

        FileNameFactory files = FileNameFactory.getInstance();
        // Each provider gets this map, a cacheable-data kind, a service kind, a remote URL and a
        // local file path.
        mapData = new MapDataDataProvider(this, MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA, MovinSDK.MOVIN_SERVICE_DATA,
                UrlFactory.getMapUrl(this, true, true), files.getMapDataFilePath(this));
        beacons = new BeaconsDataProvider(this, MovinSDK.MOVIN_CACHEABLE_DATA_BEACONS, MovinSDK.MOVIN_SERVICE_DATA,
                UrlFactory.getBeaconGroupsUrl(this, true), files.getBeaconDataFilePath(this));
        navigationNodes = new NavigationNodesDataProvider(this, MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING,
                MovinSDK.MOVIN_SERVICE_ROUTING, UrlFactory.getNavigationNodesUrl(this), files.getNavigationNodesFilePath(this));
    }

    public List<MovinFloor> getFloors() {
        return floors;
    }

    /**
     * The floor with this number; a floor named after the number when the map has none.
     */
    public MovinFloor getFloor(float floorNumber) {
        for (MovinFloor floor : floors) {
            // Exact float compare, so floor 1.5 matches only a floor numbered exactly 1.5.
            if (floor.getFloorNumber() == floorNumber) {
                return floor;
            }
        }
        try {
            // The fallback floor is made anew on each call and never added to floors, so repeated
            // calls return different objects.
            return new MovinFloor(new JSONObject().put("floorNumber", (double) floorNumber));
        } catch (JSONException e) {
            // JSONObject.put throws only for a non-finite number, such as a NaN floor, which
            // surfaces here as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public float getLowestFloorNumber() {
        // With no floors the result is 0; otherwise the MAX_VALUE start is replaced by the first
        // floor, so floors 2, -1 and 0 give -1.
        float lowest = floors.isEmpty() ? 0 : Float.MAX_VALUE;
        for (MovinFloor floor : floors) {
            lowest = Math.min(lowest, floor.getFloorNumber());
        }
        return lowest;
    }

    public float getHighestFloorNumber() {
        // Starts at -MAX_VALUE, not Float.MIN_VALUE (the smallest positive float), so all-negative
        // floors such as -3 and -2 still give -2.
        float highest = floors.isEmpty() ? 0 : -Float.MAX_VALUE;
        for (MovinFloor floor : floors) {
            highest = Math.max(highest, floor.getFloorNumber());
        }
        return highest;
    }

    public Map<String, MovinEntitySubType> getSubTypes() {
        return subTypes;
    }

    public boolean shouldPrecacheImages() {
        return MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_IMAGES).allowCaching();
    }

    public void downloadMapData(SuccessListener listener) {
        mapData.download(listener);
    }

    public void downloadMapData(final GetDataListener<MovinMap> listener) {
        mapData.download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                listener.onGetData(success ? MovinMap.this : null, e);
            }
        });
    }

    public void getEntities(GetDataListener<List<MovinEntity>> listener) {
        mapData.getEntities().getObjects(listener);
    }

    public void getEntitiesInShape(GeoShape shape, float floor, GetDataListener<List<MovinEntity>> listener) {
        mapData.getEntities().getObjects(shape, floor, listener);
    }

    /**
     * Empty until the map data has loaded.
     */
    public List<MovinEntity> getEntitiesInShape(GeoShape shape, float floor) {
        // A null dictionary means the entity data has not loaded, so an empty list is returned
        // instead of querying it.
        if (mapData.getEntities().getDictionary() == null) {
            return new ArrayList<>();
        }
        return mapData.getEntities().getObjects(shape, floor);
    }

    public void downloadBeaconData(SuccessListener listener) {
        beacons.download(listener);
    }

    public boolean isDownloadingBeaconData() {
        return beacons.isDownloading();
    }

    public void getBeacons(GetDataListener<List<MovinBeacon>> listener) {
        beacons.getBeacons().getObjects(listener);
    }

    public void downloadNavigationNodes(SuccessListener listener) {
        navigationNodes.download(listener);
    }

    /**
     * The node nearest to the position on its floor; null until the nodes have loaded.
     */
    public MovinNavigationNode getNearestNavigationNode(FloorPosition position) {
        return navigationNodes.getNearest(position.position, position.floor);
    }

    public void downloadTileManifest(final SuccessListener listener) {
        getTileManifest(new GetDataListener<MovinTileManifest>() {
            @Override
            public void onGetData(MovinTileManifest data, Exception e) {
                if (listener != null) {
                    // data != null turns the manifest result into a success flag; with a null
                    // listener the load still happens.
                    listener.onResult(data != null, e);
                }
            }
        });
    }

    /**
     * Downloads the tile manifest once; every caller gets the same instance.
     */
    public void getTileManifest(GetDataListener<MovinTileManifest> listener) {
        // The SDK checks run before any lock is taken, so a failing check reports to this listener
        // alone and queues nothing.
        RuntimeException error = MovinSDK.performChecks(MovinSDK.MOVIN_SERVICE_MAPS);
        if (error != null) {
            listener.onGetData(null, error);
            return;
        }
        synchronized (this) {
            if (tileManifest == null) {
                tileManifestListeners.add(listener);
                // Only the first queued listener starts a request; later ones wait for the same
                // result.
                if (tileManifestListeners.size() == 1) {
                    new APIRequest(MovinSDK.MOVIN_CACHEABLE_DATA_TILES, this).request(UrlFactory.getTileManifestUrl(this),
                            FileNameFactory.getInstance().getTileManifestFilePath(this), null);
                }
                return;
            }
        }
        // Reached only once a manifest is stored, and called outside the lock so listener code
        // runs without holding this map's lock.
        listener.onGetData(tileManifest, null);
    }

    private void notifyTileManifestListeners(MovinTileManifest manifest, Exception e) {
        List<GetDataListener<MovinTileManifest>> listeners;
        synchronized (this) {
            // A failure stores null, so the next getTileManifest call starts a fresh request
            // instead of reusing the failure.
            tileManifest = manifest;
            // Listeners are copied and cleared under the lock and then called outside it, so a
            // listener that calls getTileManifest from its callback is not added to the list being
            // walked.
            listeners = new ArrayList<>(tileManifestListeners);
            tileManifestListeners.clear();
        }
        for (GetDataListener<MovinTileManifest> listener : listeners) {
            listener.onGetData(manifest, e);
        }
    }

    @Override
    public boolean receivedResponse(Object response, boolean fromCache, APIRequest request, Object userData) {
        try {
            // The response is cast to a JSONObject and parsed into the manifest; a wrong type or
            // bad JSON falls to the catch.
            notifyTileManifestListeners(new MovinTileManifest((JSONObject) response, this), null);
            return true;
        } catch (JSONException | ClassCastException e) {
            logger.error("Cannot parse the tile manifest: {}", e.getLocalizedMessage());
            notifyTileManifestListeners(null, e);
            // Returning false marks the response invalid, so by the delegate contract a cached
            // copy is deleted.
            return false;
        }
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest request, Object userData) {
        notifyTileManifestListeners(null, exception);
    }

    public synchronized MovinPositioningEngine getPositioningEngine() {
        if (positioningEngine == null) {
            // The checks run only when the engine is created; once it exists it is returned
            // without checking again.
            RuntimeException error = MovinSDK.performChecks(MovinSDK.MOVIN_SERVICE_POSITIONING);
            if (error != null) {
                throw error;
            }
            positioningEngine = new MovinPositioningEngine(this, MovinSDK.getBeaconScanner());
            // The engine is hooked to analytics only when an analytics instance exists at creation
            // time.
            if (AnalyticsService._instanceAlways() != null) {
                AnalyticsService._instanceAlways()._hookToEngine(positioningEngine);
            }
        }
        return positioningEngine;
    }

    /**
     * Stops the positioning engine and lets go of it.
     */
    public synchronized void reset() {
        if (positioningEngine != null) {
            // After a reset, the next getPositioningEngine call runs the checks again and builds a
            // new engine.
            positioningEngine.stop();
            positioningEngine = null;
        }
    }
}
