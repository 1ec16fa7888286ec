package com.dalrovex.battery;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Records one battery level per beacon from scan results and uploads them to the server from a
 * timer task.
 */
public class BatteryScanner implements APIRequestDelegate, MovinBeaconScannerListener {
    private static BatteryScanner instance;
    private static final Logger logger = LoggerFactory.getLogger(BatteryScanner.class);
    private MovinBeaconScanner beaconScanner;
    /**
     * Written from scanner callbacks and read and cleared by the upload timer task and request
     * callbacks.
     */
    private ConcurrentHashMap<BeaconIdentifier, Integer> batteryLevels = new ConcurrentHashMap<BeaconIdentifier, Integer>();
    private APIRequest uploadRequest;
    private TimerTask uploadTask;



    /**
     * The scanner must be non-null, because the constructor registers on it right away.
     */
    public static void _initialize(MovinBeaconScanner beaconScanner){
        BatteryScanner.instance = new BatteryScanner(beaconScanner);
    }



    private BatteryScanner(MovinBeaconScanner beaconScanner){
        this.beaconScanner = beaconScanner;
        this.beaconScanner.addSilentListener(this);
        this.uploadRequest = new APIRequest(MovinCacheProtocol.doNotCache().withTimeout(10.0), this);
        this.uploadTask = new TimerTask() {
            @Override
            public void run() {
                uploadBatteryLevels();
            }
        };
        TimingProvider.getInstance().setInterval(20000, 60000, uploadTask);
    }



    /**
     * The timer is cancelled before the last upload. The scanner is nulled, so a second call would
     * throw.
     */
    public void _deinitialize(){
        this.beaconScanner.removeSilentListener(this);
        this.beaconScanner = null;
        TimingProvider.getInstance().unsetTimerTask(this.uploadTask);
        uploadBatteryLevels();
        BatteryScanner.instance = null;
    }



    public static BatteryScanner _instanceAlways(){
        return instance;
    }



    private synchronized void uploadBatteryLevels(){
        // Only one upload at a time, and nothing is sent when no levels are recorded.
        if (uploadRequest.getRequestsInProgress() > 0 || batteryLevels.size() == 0) {
            return;
        }
        try {
            String postData = UrlFactory.setBatteryLevelsPostData(batteryLevels);
            this.uploadRequest.request(UrlFactory.setBatteryLevelsUrl(), postData, null, null);
        } catch (JSONException e) {
            logger.error("JSONException creating postData for battery update: {}", e.getLocalizedMessage());
        }

    }



    public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
        return true;
    }
    public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearestBeacon) {}



    public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
        for (MovinRangedBeacon movinRangedBeacon : beacons){
            // A battery level is read only from results that carry manufacturer data.
            if (!movinRangedBeacon.getRawScanResult().hasManufacturerData()) {
                continue;
            }
            int batteryLevel = movinRangedBeacon.getRawScanResult().getBatteryLevel();
            BeaconIdentifier identifier = movinRangedBeacon.getBeaconIdentifier();
            // Prefers the identifier of the mapped beacon, so levels are keyed the way the map
            // knows the beacon.
            if (movinRangedBeacon.getBeacon() != null && movinRangedBeacon.getBeacon().getIdentifier() != null) {
                identifier = movinRangedBeacon.getBeacon().getIdentifier();
            }
            if (batteryLevels.containsKey(identifier)) {
                //keep the first level recorded for this beacon until it is uploaded.
                continue;
            }
            this.batteryLevels.put(identifier, batteryLevel);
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
        // Clears every entry, so the next reading for each beacon is recorded fresh.
        this.batteryLevels.clear();
        return false;
    }



    /**
     * Called when the APIRequest class hits an exception.
     * @param apiRequestException The exception that occurred.
     * @param apiRequest APIRequest that threw an exception.
     * @param data Optional data that gets sent to APIRequest with the request.
     */
    public void receivedException(APIRequestException apiRequestException, APIRequest apiRequest, Object data) {
        // Levels are kept on failure and sent again on the next timer run.
        logger.debug("Failed to upload battery levels to the server: {}", apiRequestException.getLocalizedMessage());
        logger.verbose("Printing unsaved battery levels: ");
        for (Map.Entry<BeaconIdentifier, Integer> item : batteryLevels.entrySet()) {
            logger.verbose("{} with a battery level of {}%", item.getKey().toString(), item.getValue());
        }
    }
}
