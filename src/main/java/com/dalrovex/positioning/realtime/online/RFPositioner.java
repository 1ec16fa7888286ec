package com.dalrovex.positioning.realtime.online;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The RFPositioner resolves a user's position from radio signals.
 * 
 * The ranged beacons are sent to the position server, which responds with the estimated position.
 * 
 */
public class RFPositioner extends MovinPositioner implements APIRequestDelegate, MovinPositioningListener, MovinBeaconScannerListener {
	
	private static final Logger logger = LoggerFactory.getLogger(RFPositioner.class);
	
	/**
	 * Location timeout in milliseconds. In other words, the time in which a
	 * response must have been received to prevent setting unknown location.
	 */
	private final static int NO_LOCATION_TIME = 5 * 1000;

	/**
	 * The map this positioner works on.
	 */
	private MovinMap map;
    
	/**
	 * Request handler for the position requests.
	 */
	private APIRequest request;

    /**
     * The beacon scanner providing ranging data.
     */
    private MovinBeaconScanner beaconScanner;

    /**
     * Used for timeout timer. Will be used to clear unknown location after certain time has passed.
     */
	private TimerTask timeoutTask;
	
	/**
	 * Time of the last server response, or of onStart if none has come yet. checkUnknownLocation
	 * measures the NO_LOCATION_TIME timeout from this value.
	 */
	private long lastResponseTime;

	/**
	 * Constructor, takes in the map together with the beacon scanner as parameters.
	 *
	 * @param map The {@code MovinMap} instance containing the map configuration.
	 * @param beaconScanner The {@code MovinBeaconScanner} instance providing bluetooth beacon data.
	 */
	public RFPositioner(MovinMap map, MovinBeaconScanner beaconScanner) {
		this.map = map;
        this.beaconScanner = beaconScanner;
		request = new APIRequest(MovinCacheProtocol.doNotCache(), this);
		request.setResponseType(APIRequest.ResponseType.JSON);
		
	}

    /**
     * Registers this positioner as a listener of the given one. Its updates set currentPosition,
     * which is then sent along with each scan request.
     */
    public void setMovinPositioner(MovinPositioner positioner) {
        positioner.addPositioningListener(this);
    }

    @Override
    public void onStart() {
        logger.verbose("Starting RFPositioner.");
        locationUnknown = false;
        // Set before the first timeout is scheduled, so the first check counts from start and not
        // from an older response.
        lastResponseTime = TimingProvider.getInstance().getTime();
        createTimeoutTask();
        TimingProvider.getInstance().setTimeout(NO_LOCATION_TIME, timeoutTask);
        beaconScanner.start(this);
    }

    @Override
    public void onStop() {
        logger.debug("RFPositioner will stop the beacon scanner.");

        // Cancels the pending timeout so no unknown-location event fires after stop. The task is
        // cleared here and recreated on the next start.
        if (timeoutTask != null) {
            TimingProvider.getInstance().unsetTimerTask(timeoutTask);
            timeoutTask = null;
        }

        beaconScanner.stop(this);
    }

    /**
     * A new task is built for every scheduling because a java.util.TimerTask can be scheduled only
     * once.
     */
    private void createTimeoutTask() {
        timeoutTask = new TimerTask() {
            public final void run() {
                checkUnknownLocation();
            }
        };
    }


	/**
	 * Method called when the {@code MovinBeaconScanner} delivers new data. Prompts the sending of those
     * data to the server.
	 *
     * @param beaconScanner The {@code MovinBeaconScanner} providing bluetooth data.
     * @param rangedBeacons The list of nearby beacons that have been ranged.
	 */
	public void didRangeBeacons(MovinBeaconScanner beaconScanner, List<MovinRangedBeacon> rangedBeacons) {
		// Only one position request is in flight at a time. Scans that arrive while a request is
		// pending are dropped, not queued.
		if (!httpRequestWillSend()) {
			return;
		}
		
		String postData;
		try {

			JSONArray scanResultsJsonArray = new JSONArray();
			for (MovinRangedBeacon rangedBeacon : rangedBeacons) {
                if(rangedBeacon.getRssi() == 0) {
                    // Ignore readings with signal strength 0.
                    continue;
                }
                if(rangedBeacon.getDistance() < 0.0d) {
                    // Ignore readings reporting an invalid distance.
                    continue;
                }
                float rssi = rangedBeacon.getRssi();
                BeaconIdentifier beaconIdentifier = rangedBeacon.getBeaconIdentifier();
                // For shuffled beacons, the beacon's own identifier is sent instead of the
                // identifier that was ranged.
                if(rangedBeacon.getBeacon() != null && rangedBeacon.getBeacon().isShuffled()) {
                    beaconIdentifier = rangedBeacon.getBeacon().getIdentifier();
                }

                JSONObject scanResultJsonObject = new JSONObject();
                scanResultJsonObject.put("id", beaconIdentifier.toJSONObject());
                scanResultJsonObject.put("rssi", rssi);
                scanResultsJsonArray.put(scanResultJsonObject);
			}

            JSONObject scanResultsObject = new JSONObject();
            scanResultsObject.put("bluetoothScanResults", scanResultsJsonArray);

            // Send the last known position along with the scan results
            if(this.currentPosition != null) {
                scanResultsObject.put("currentPosition", this.currentPosition.toJSONObject());
            }

            postData = scanResultsObject.toString();
		} catch (JSONException e) {
			logger.error("JSON Exception: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			return;
		}
		logger.verbose("Going to request a position for the following postData: {}", postData);

		String url = UrlFactory.getPositionUrl();
		logger.verbose("Position request goes to url: {}", url);
		// The answer arrives in receivedResponse or receivedException.
		request.request(url, postData, null, null);
	}

    private FloorPosition currentPosition;

    @Override
    public void updatedPosition(FloorPosition floorPosition) {
        this.currentPosition = floorPosition;
    }

    @Override
    public void unknownLocation() {
        this.currentPosition = null;
    }

    private boolean locationUnknown = false;

	/**
	 * Method prompted when receiving a response from the server side. Fires a location update to listeners
     * of the positioner.
	 *
	 * @param data The data obtained in the response.
	 * @param isOffline Whether the response was provided offline.
	 * @param request Information about the initial HTTP Request.
	 * @param attachedData Custom information associated with the request when sent to the server.
	 *
	 * @return A boolean telling the {@link com.dalrovex.caching.APIRequest APIRequest} whether or not to retry the request.
	 */
	public boolean receivedResponse(Object data, boolean isOffline, APIRequest request, Object attachedData) {
		// Responses that arrive after stop are ignored. Returning false tells APIRequest not to
		// retry.
		if (!started()) {
			return false;
		}

		// Any response resets the timeout clock, whatever its content.
		locationUnknown = false;
		lastResponseTime = TimingProvider.getInstance().getTime();
		
		JSONObject povJson = (JSONObject) data;
        // Accepts either a position nested under "position" or the position fields at the top
        // level.
        FloorPosition floorPosition = FloorPosition.fromJson(povJson.optJSONObject("position"));
        if(floorPosition == null) {
            floorPosition = FloorPosition.fromJson(povJson);
        }

        logger.verbose(povJson.toString());

        callUpdatePositionEventListeners(floorPosition);

		return false;
	}

	/**
	 * Method prompted when an HTTP error occurs. The error is logged.
	 *
	 * @param error Information about the error encountered during the request.
	 * @param request Information about the initial HTTP Request.
	 * @param attachedData Custom information associated with the request when sent to the server.
	 */
	public void receivedException(APIRequestException error, APIRequest request, Object attachedData) {
		if (!started()) {
			return;
		}

		logger.error("HTTP Error in Online Positioner: {}", error.getLocalizedMessage());
	}

	/**
	 * Checks if the request delay from the server has surpassed the {@link RFPositioner#NO_LOCATION_TIME NO_LOCATION_TIME} and
     * sets location to unknown in case.
	 */
	private void checkUnknownLocation() {
        // A timer may still fire after onStop. Returning here ends the reschedule chain.
        if (!started()) {
            logger.verbose("Cannot check unknown location, the RFPositioner is not started");
            return;
        }

		// Every path below schedules the next check, so this task keeps running while the
		// positioner is started.
		createTimeoutTask();

		// Once the location is unknown, listeners are not told again. The check only repeats until
		// a response clears the flag.
		if (locationUnknown) {
			TimingProvider.getInstance().setTimeout(NO_LOCATION_TIME, timeoutTask);
		} else {
			// Example: the last response came 3200 ms ago, so the next check is scheduled in 1800
			// ms, exactly when 5000 ms will have passed.
			int millisecondsPassed = (int) (TimingProvider.getInstance().getTime() - lastResponseTime);
			
			if (millisecondsPassed >= NO_LOCATION_TIME) {
                locationUnknown = true;
                callUnknownLocationEventListeners();
                TimingProvider.getInstance().setTimeout(NO_LOCATION_TIME, timeoutTask);
			} else {
				TimingProvider.getInstance().setTimeout(NO_LOCATION_TIME - millisecondsPassed, timeoutTask);
			}
		}
	}

    private boolean httpRequestWillSend() {
        if(request.getRequestsInProgress() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Not used by RFPositioner.
     */
    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon nearestBeacon) {}

    /**
     * Not used by RFPositioner.
     */
    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon nearestBeacon) {
        return false;
    }

    @Override
    public void initializedPositioningEngine(boolean succes, Exception error) {

    }

}
