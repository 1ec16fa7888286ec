/*
 * Base for providers that download one data set once and share it with every caller waiting on it.
 * download checks the feature, answers at once if the data is loaded, and otherwise queues the
 * callback and starts a single request. The APIRequest delegate methods parse the response through
 * the subclass's handleData, then call and clear every queued callback. A failure resets the
 * started flag so the next download call requests again.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class MapDataProvider implements APIRequestDelegate {
	private static final Logger logger = LoggerFactory.getLogger(MapDataProvider.class);
	private final APIRequest request;
	private MovinMap map;
	private int featureId;
	private String localDataKey;
	private String dataUrl;
	private List<SuccessListener> listeners;
	private boolean dataLoaded;
	private boolean started;
	
	public MovinMap getMap() {
		return map;
	}

	public MapDataProvider(MovinMap map, int version, int featureId, String dataUrl, String localDataKey) {
		this.map = map;
		this.featureId = featureId;
		this.localDataKey = localDataKey;
		this.dataUrl = dataUrl;
        this.request = new APIRequest(version, this);
        this.listeners = new ArrayList<>();
		dataLoaded = false;
		started = false;

		// Called from this constructor, so it runs before subclass constructor bodies and their
		// fields, such as sub-providers, are still null there.
		initialize();
	}
	
	protected void initialize() {
		
	}

	public boolean isDownloading() {
		return this.request.getRequestsInProgress() > 0;
	}

	public void download(SuccessListener callback){
		RuntimeException error = MovinSDK.performChecks(featureId);
		// A failed feature check reports the error to the callback without queueing it or starting
		// a request.
		if (error != null) {
			if(callback != null) {
				callback.onResult(false, error);
			}
			return;
		}



		// The lock keeps the loaded check, the queueing and the started flag consistent across
		// threads, so concurrent callers share one request; three calls before a response queue
		// three callbacks and send one request.
		synchronized(this) {
			if(dataLoaded) {
				if(callback != null) {
					callback.onResult(true, null);
				}
				return;
			}

			logger.debug("Starting downloading data...");

			if(callback != null) {
				listeners.add(callback);
			}

			if(!started) {
				started = true;
				request.request(dataUrl, localDataKey, null);
			}
		}
	}
	
	private void notifyListeners(boolean success, Exception exception) {
		// The list is copied and cleared under the lock and callbacks run outside it; a callback
		// added during this round goes to the fresh list and waits for the next result.
		List<SuccessListener> listenersCopy = null;
		synchronized(this) {
			listenersCopy = new ArrayList<>(listeners);
			listeners.clear();
		}
		
		for(SuccessListener listener : listenersCopy) {
			listener.onResult(success, exception);
		}
	}

	@Override
	public boolean receivedResponse(Object data, boolean fromCache, APIRequest apiRequest, Object userData) {
		try {
			handleData(data);
			// Set before notifying, so a callback that calls download again gets immediate
			// success.
			dataLoaded = true;
			notifyListeners(true, null);
		} catch (Exception e) {
			// Any exception from handleData, including a failed cast, counts as failure; clearing
			// started lets the next download send a new request.
			dataLoaded = false;
			started = false;
			notifyListeners(false, e);
		}
		// Tells the request whether the data was parsed successfully.
		return dataLoaded;
	}
	
	@Override
	public void receivedException(APIRequestException exception, APIRequest apiRequest, Object userData) {
		dataLoaded = false;
		started = false;
		notifyListeners(false, exception);
	}

	protected abstract void handleData(Object data) throws JSONException;
}
