package com.dalrovex.analytics;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinBeacon;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.scanner.BeaconProximity;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.DeviceInfo;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to send data to the analytics service.
 *
 */
public class AnalyticsService implements APIRequestDelegate, MovinPositioningListener, MovinBeaconScannerListener {
    /**
     * Set only by _initialize and cleared by _deinitialize, so getInstance returns null before
     * start, after stop, or while analytics is disabled.
     */
    private static AnalyticsService instance;
    private static boolean enabled = true;
    private static Logger logger = LoggerFactory.getLogger(AnalyticsService.class);
    private String assetId;
    private Exception initError;
    private boolean initialized;
    private long lastPositionTime;
    /**
     * Holds the id read from the cache until the server verifies it, or until a verify failure
     * other than code 4 accepts it anyway.
     */
    private String createdAssetId;
    // This is the interval that a position is added to the upload queue.
    // This does not mean that it was uploaded to the server.
    // The ADD_POSITION_INTERVAL is in milliseconds.
    public static long ADD_POSITION_INTERVAL = 10000;
    // This controls how often we upload to the server. An upload occurs once the queue holds more than this
    // number of positions.
    public static int FLUSH_UPDATES_INTERVAL = 6;

    private MovinBeaconScanner beaconScanner;
    private List<MovinPositioningEngine> positioningEngines = new ArrayList<MovinPositioningEngine>();
    private List<GetDataListener<String>> initCallbacks = new ArrayList<GetDataListener<String>>();
    private List<TimedPosition> positionQueue = new ArrayList<TimedPosition>();
    /**
     * Cached in the analytics ID file, so later starts get the id back with resultFromCache set
     * and verify it instead of creating a new asset.
     */
    private APIRequest createAssetRequest = new APIRequest(
            MovinCacheProtocol.standard().withAllowSyncing(false), this
    );
    private APIRequest verifyAssetRequest = new APIRequest(
            MovinCacheProtocol.doNotCache().withTimeout(15.0), this
    );
    private APIRequest uploadPositionsRequest = new APIRequest(
            MovinCacheProtocol.doNotCache().withTimeout(10.0), this
    );
    private int uploadCount;



    /**
     * If the post data cannot be built, no request is sent and the service never initializes, so
     * addPosition drops every position.
     */
    private AnalyticsService() {
        try {
            String postData = UrlFactory.createAssetPostData(
                    DeviceInfo.getInstance().getOSVersion(), DeviceInfo.getInstance().getDeviceModel()
            );
            logger.debug("Sending create asset request with data: {}", postData);
            createAssetRequest.request(UrlFactory.createAssetUrl(),
                    postData, FileNameFactory.getInstance().getAnalyticsIDFilePath(), null);
        } catch (JSONException e) {
            logger.error("JSONException creating asset post data: {}", e.getLocalizedMessage());
        }
    }



    public static AnalyticsService getInstance() {
        if (!enabled) {
            return null;
        }
        return instance;
    }



    public int getPendingUpdates() {
        return positionQueue.size();
    }



    /**
     * Get the analytics id of the asset. If the service is not initialized yet, the listener is called once it is.
     * @param listener the listener object, will receive the asset id, or the exception if the retrieval fails.
     */
    public void getAnalyticsId(GetDataListener<String> listener) {
        // After initialization the stored id and error are returned at once; the id may be null
        // when an error is set.
        if (initialized) {
            listener.onGetData(this.assetId, initError);
            return;
        }
        this.initCallbacks.add(listener);
    }



    /**
     * Add a position to a queue that will get sent to our server.
     * @param position Position to send to the server.
     */
    private synchronized void addPosition(FloorPosition position) {
        // Throttle: at most one position per ADD_POSITION_INTERVAL. lastPositionTime only moves
        // when a position is actually queued.
        if (TimingProvider.getInstance().getTime() < lastPositionTime + ADD_POSITION_INTERVAL) {
            return;
        }
        // Positions arriving before the asset id is known are discarded, not held back.
        if (!initialized || assetId == null || position == null) {
            return;
        }
        positionQueue.add(new TimedPosition(position, TimingProvider.getInstance().getTime()));
        logger.verbose(
                "Added position {} {} {} to the analytics queue as number {}",
                position.position.lat,
                position.position.lng,
                position.floor,
                getPendingUpdates());
        lastPositionTime = TimingProvider.getInstance().getTime();
        // Cap of 360 entries, which is one hour at the default 10 s interval. The head is trimmed
        // only when no upload is running, because a successful upload removes its first
        // uploadCount entries.
        if ((getPendingUpdates() > 360) && (uploadPositionsRequest.getRequestsInProgress() == 0)) {
            //if positions are stacking up and no upload is running, drop the oldest ones.
            while (getPendingUpdates() > 360) {
                positionQueue.remove(0);
            }
        }
        // With the default of 6, the seventh queued position triggers an upload, about every 70 s.
        if (getPendingUpdates() > FLUSH_UPDATES_INTERVAL) {
            flushPendingUpdates();
        }
    }



    /**
     * Called when the analytics ID is ready.
     * @param assetId the asset ID.
     * @param error The error that prohibits us from getting an analyticsID.
     */
    private void onAnalyticsIdReady(String assetId, Exception error) {
        this.assetId = assetId;
        this.initError = error;
        initialized = true;
        if (error != null) {
            logger.error("Initialized analytics service with error: {}", error.getLocalizedMessage());
        }
        for (GetDataListener<String> listener : initCallbacks) {
            listener.onGetData(this.assetId, this.initError);
        }
        initCallbacks = null;
    }



    /**
     * Forces the positions in progress to get uploaded to the server.
     */
    public synchronized void flushPendingUpdates() {
        try {
            // Only one upload at a time; the next one starts from a later addPosition or an
            // explicit flush.
            if(positionQueue.size() == 0 || uploadPositionsRequest.getRequestsInProgress() > 0) {
                return;
            }
            // Records how many head entries this upload covers. Positions queued meanwhile are
            // appended behind them and kept for the next upload.
            uploadCount = positionQueue.size();
            logger.debug("Uploading {} items to server...", uploadCount);
            JSONArray positions = new JSONArray();
            for (int i = 0; i < uploadCount; i++) {
                JSONObject jsonTimedPosition = positionQueue.get(i).position.toJSONObject();
                jsonTimedPosition.put("timestamp", positionQueue.get(i).timestamp);
                positions.put(jsonTimedPosition);
            }
            JSONObject body = new JSONObject();
            body.put("assetId", assetId);
            body.put("positions", positions);
            String postData = body.toString();
            uploadPositionsRequest.request(UrlFactory.addMultipleAssetPositionsUrl(), postData, null, null);
        } catch (JSONException e) {
            logger.error("JSON Exception occurred: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
        }
    }



    /**
     * Called when the APIRequest class finishes a request without exceptions.
     * @param response The response data.
     * @param resultFromCache True if the data came from the device cache, false if it came from the API.
     * @param apiRequest APIRequest that received a response.
     * @param data Optional data that gets sent to APIRequest with the request.
     * @return Whether the response was accepted.
     */
    public boolean receivedResponse(Object response, boolean resultFromCache, APIRequest apiRequest, Object data) {
        if (apiRequest == this.createAssetRequest) {
            String assetId = (String) response;
            // A cached id is checked with the server first; a fresh id from the API is used
            // directly.
            if (resultFromCache) {
                if (assetId == null) {
                    onAnalyticsIdReady(assetId, new Exception("Asset id was not set"));
                    return false;
                }
                // A cached asset id is verified with the server before it is used.
                this.createdAssetId = assetId;
                this.verifyAssetRequest.request(UrlFactory.getAssetUrl(assetId), null, null);
                return true;
            } else {
                if (assetId == null) {
                    onAnalyticsIdReady(assetId, new Exception("Asset id was not set"));
                    return false;
                }
                onAnalyticsIdReady(assetId, null);
                return true;
            }
        } else if (apiRequest == this.verifyAssetRequest) {
            // The server accepted the cached id.
            onAnalyticsIdReady(this.createdAssetId, null);

        } else if (apiRequest == uploadPositionsRequest) {
            synchronized (this) {
                logger.debug("Successfully uploaded positions to the server, removing {} items from the queue, {} items remain in the queue.",
                        uploadCount, getPendingUpdates() - uploadCount);
                // Removes exactly the uploaded head entries. This relies on the head not being
                // trimmed while the upload runs.
                for(int i = 0; i < uploadCount; i++) {
                    positionQueue.remove(0);
                }
            }
        }
        return false;
    }



    /**
     * Called when the APIRequest class hits an exception.
     * @param apiRequestException The exception that occurred.
     * @param apiRequest APIRequest that threw an exception.
     * @param data Optional data that gets sent to APIRequest with the request.
     */
    public void receivedException(APIRequestException apiRequestException, APIRequest apiRequest, Object data) {
        if (apiRequest == this.createAssetRequest) {
            logger.error("Failed to create asset id. {}", apiRequestException.getLocalizedMessage());
            onAnalyticsIdReady(null, apiRequestException);
        } else if (apiRequest == this.verifyAssetRequest) {
            // Only error code 4 discards the cached id and creates a new asset. Any other failure
            // keeps the cached id.
            if (apiRequestException.getErrorCode() == 4) {
                try {
                    // The file is removed first so the new request cannot return the same id from
                    // the cache.
                    new File(FileNameFactory.getInstance().getAnalyticsIDFilePath()).delete();
                } catch (Exception e) {
                    logger.debug("Removing the existing analytics ID file failed: {}", e.getLocalizedMessage());
                }
                try {
                    createAssetRequest.request(UrlFactory.createAssetUrl(),
                            UrlFactory.createAssetPostData(
                                    DeviceInfo.getInstance().getOSVersion(), DeviceInfo.getInstance().getDeviceModel()
                            ),
                            FileNameFactory.getInstance().getAnalyticsIDFilePath(), null);
                } catch (JSONException e) {
                    logger.error("JSONException creating asset request: {}", e.getLocalizedMessage());
                    logger.error("Stacktrace: {}", Log.getStackTraceString(e));
                }
            } else {
                logger.info("Exception occurred in verify asset: {}", apiRequestException.getLocalizedMessage());
                logger.info("This is probably a connection error. Assume no internet is available and assume the " +
                        "analyticsId is still OK.");
                this.onAnalyticsIdReady(this.createdAssetId, null);
            }
        } else if (apiRequest == uploadPositionsRequest) {
            // The queue is left intact, so these positions go out with a later upload.
            logger.error("Failed to upload asset positions. {}", apiRequestException.getLocalizedMessage());
        }
    }



    public void updatedPosition(FloorPosition position) {
        if (!enabled){
            return;
        }
        addPosition(position);
    }



    /**
     * Uses the first ranged beacon, in list order, that has a known proximity and a mapped
     * position. Its position stands in for the device position.
     */
    public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
        if (!enabled){
            return;
        }
        if (beacons == null || beacons.size() == 0) {
            return;
        }
        MovinBeacon beaconToAdd = null;
        for (MovinRangedBeacon beacon : beacons) {
            if (beacon.getProximity() != BeaconProximity.UNKNOWN &&
                    beacon.getBeacon() != null && beacon.getBeacon().getPosition() != null){
                beaconToAdd = beacon.getBeacon();
                break;
            }
        }
        if (beaconToAdd == null) {return;}
        FloorPosition fp = beaconToAdd.getPosition();
        addPosition(fp);
    }


    //unused
    public void initializedPositioningEngine(boolean registered, Exception error) {}
    public void unknownLocation() {}
    public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {return true;}
    public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearestBeacon) {}


    /**
     * Starts the analytics service
     */
    public static void _initialize() {
        logger.debug("Initializing AnalyticsService");
        // Replaces any earlier instance without detaching it.
        instance = new AnalyticsService();
    }



    /**
     * Listeners are detached before the final flush so no new positions arrive. The flush does
     * nothing if an upload is already running.
     */
    public void _deinitialize() {
        for (MovinPositioningEngine positioningEngine : this.positioningEngines) {
            positioningEngine.removePositioningListener(this);
        }
        this.positioningEngines.clear();
        if (this.beaconScanner != null) {
            this.beaconScanner.removeSilentListener(this);
            this.beaconScanner = null;
        }
        flushPendingUpdates();
        instance = null;
    }



    /**
     * Returns the instance even while analytics is disabled.
     */
    public static AnalyticsService _instanceAlways() {
        return instance;
    }



    /**
     * Disabling stops new positions and makes getInstance return null. Already queued positions
     * stay in the queue.
     */
    public static void _setEnabled(boolean enabled) {
        AnalyticsService.enabled = enabled;
    }

    public void _hookToEngine(MovinPositioningEngine engine) {
        if (engine == null){
            return;
        }
        engine.addPositioningListener(this);
        this.positioningEngines.add(engine);
    }

    public void _hookToScanner(MovinBeaconScanner scanner) {
        if (scanner == null){
            return;
        }
        scanner.addSilentListener(this);
        this.beaconScanner = scanner;
    }



}
