/*
 * Downloads images for the whole process through one APIRequest that uses the images cache
 * protocol, keyed by the local file path FileNameFactory gives for each URL. pendingListeners maps
 * that path to the listeners waiting on it. The first getImage for a path starts the request and
 * later calls join its list. When the response or error arrives, the entry is removed and each
 * listener is called once. downloadImage only prefetches and starts a request with no listener.
 */
package com.dalrovex.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovinImageCache implements APIRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger(MovinImageCache.class);
    private static MovinImageCache instance;

    /**
     * Guarded by synchronizing on the map itself. A key is present while a request for that path
     * is in flight.
     */
    private final Map<String, List<GetDataListener<Bitmap>>> pendingListeners =
            new HashMap<String, List<GetDataListener<Bitmap>>>();
    private APIRequest apiRequest;

    private MovinImageCache() {
        apiRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_IMAGES), this, APIRequest.ResponseType.RAW_DATA);
    }

    public static synchronized MovinImageCache getInstance() {
        if (instance == null) {
            instance = new MovinImageCache();
        }
        return instance;
    }

    public void downloadImage(String url) {
        // Prefetching is skipped when caching is off or the cached file is still valid.
        if (url == null || !apiRequest.getCacheProtocol().allowCaching()) {
            return;
        }
        String filename = FileNameFactory.getInstance().getImageFilePath(url);
        if (apiRequest.isCacheValid(filename)) {
            return;
        }
        synchronized (pendingListeners) {
            List<GetDataListener<Bitmap>> listeners = pendingListeners.get(filename);
            if (listeners == null) {
                listeners = new ArrayList<GetDataListener<Bitmap>>();
                // The empty list marks the path as pending, so a getImage arriving before the
                // response joins it instead of starting a second request. The path is also passed
                // as callback data so the list can be found later.
                pendingListeners.put(filename, listeners);
                apiRequest.request(url, filename, filename);
            }
        }
    }

    public void getImage(String url, final GetDataListener<Bitmap> listener) {
        if (url == null) {
            // A null URL is answered at once with a null bitmap and no exception.
            listener.onGetData(null, null);
            return;
        }

        String filename = FileNameFactory.getInstance().getImageFilePath(url);

        synchronized (pendingListeners) {
            List<GetDataListener<Bitmap>> listeners = pendingListeners.get(filename);
            if (listeners == null) {
                listeners = new ArrayList<GetDataListener<Bitmap>>();
                listeners.add(listener);
                pendingListeners.put(filename, listeners);
                // Java monitors are reentrant, so a delegate callback made on this thread while
                // the lock is held can still enter the synchronized blocks below.
                apiRequest.request(url, filename, filename);
            } else {
                listeners.add(listener);
            }
        }
    }

    @Override
    public boolean receivedResponse(Object data, boolean fromCache, APIRequest apiRequest, Object callBackData) {
        InputStream inputStream = (InputStream) data;

        boolean success = false;
        // Without callback data there is no list to look up, and the method returns false.
        if (callBackData != null) {
            String filename = (String) callBackData;
            List<GetDataListener<Bitmap>> calledListeners = new ArrayList<GetDataListener<Bitmap>>();
            Bitmap bitmap = null;
            Exception exception = null;
            try {
                // decodeStream returns null instead of throwing for data it cannot decode. In that
                // case listeners get a null bitmap with a null exception, and success is still
                // true.
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                String error = "Error parsing bitmap data stream to Bitmap: {}";
                logger.error(error, e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                exception = e;
            }

            // The list is copied and removed under the lock, and the listeners run outside it. A
            // listener that calls getImage for the same path therefore starts a new request
            // instead of joining a finished list.
            synchronized (pendingListeners) {
                List<GetDataListener<Bitmap>> listeners = pendingListeners.get(filename);
                if (listeners != null) {
                    calledListeners.addAll(listeners);
                }
                pendingListeners.remove(filename);
            }

            for (GetDataListener<Bitmap> calledListener : calledListeners) {
                calledListener.onGetData(bitmap, exception);
            }

            if (exception == null) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest apiRequest, Object callBackData) {
        if (callBackData != null) {
            // The callback data is the file path under which the listeners are pending
            List<GetDataListener<Bitmap>> listeners;
            synchronized (pendingListeners) {
                // Removing the entry lets a later getImage for this path retry. Each waiting
                // listener gets a null bitmap and the exception.
                listeners = pendingListeners.remove(callBackData);
            }
            if (listeners != null) {
                for (GetDataListener<Bitmap> listener : listeners) {
                    listener.onGetData(null, exception);
                }
            }
        }
    }
}
