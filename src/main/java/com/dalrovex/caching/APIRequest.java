package com.dalrovex.caching;

import android.util.Log;

import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.JSONParser;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides JSON parsing functionality to any api request.
 * To get the actual response object, you need to implement the APIRequestDelegate in your delegate object.
 */
@SuppressWarnings("unused")
public class APIRequest {

    /**
     * PLAIN_TEXT and JSON read the body line by line before delivery. RAW_DATA hands the delegate
     * the open stream instead.
     */
    public enum ResponseType {
        PLAIN_TEXT,
        JSON,
        RAW_DATA
    }

    /**
     * Shared by every request so that log output is grouped under this class.
     */
    private static Logger logger = LoggerFactory.getLogger(APIRequest.class);

    private MovinCacheProtocol cacheProtocol;
    private APIRequestDelegate delegate;
    /**
     * Incremented on the worker thread when a request starts, not when request() is called.
     * Decremented once the cache has served it or performRequest has finished.
     */
    private int requestsInProgress = 0;
    private String contentType = "application/json";
    private String jsonObjectName;
    private ResponseType responseType;

    /**
     * Constructor for an APIRequest, set up the delegate and caching policy
     *
     * @param cacheProtocol the caching policy
     * @param delegate      the delegate which will eventually get the api request work off.
     * @param responseType  The type of the response (plain text, json or raw data)
     */
    public APIRequest(MovinCacheProtocol cacheProtocol, APIRequestDelegate delegate, ResponseType responseType) {
        this.cacheProtocol = cacheProtocol;
        this.delegate = delegate;
        this.responseType = responseType;
    }

    /**
     * Constructor for an APIRequest, set up the delegate and caching policy
     *
     * @param cacheProtocol the caching policy
     * @param delegate      the delegate which will eventually get the api request work off.
     * @param responseType  The type of the response (plain text, json or raw data)
     */
    public APIRequest(int cacheProtocol, APIRequestDelegate delegate, ResponseType responseType) {
        this(MovinSDK.getCacheProtocol(cacheProtocol), delegate, responseType);
    }

    /**
     * Constructor for an APIRequest, set up the delegate and caching policy
     *
     * @param cacheProtocol the caching policy
     * @param delegate      the delegate which will eventually get the api request work off.
     */
    public APIRequest(MovinCacheProtocol cacheProtocol, APIRequestDelegate delegate) {
        this(cacheProtocol, delegate, ResponseType.JSON);
    }

    /**
     * Constructor for an APIRequest, set up the delegate and caching policy
     *
     * @param cacheProtocol the caching policy
     * @param delegate      the delegate which will eventually get the api request work off.
     */
    public APIRequest(int cacheProtocol, APIRequestDelegate delegate) {
        this(cacheProtocol, delegate, ResponseType.JSON);
    }

    /**
     * Get the caching protocol used by this request
     *
     * @return the caching protocol used by this request
     */
    public MovinCacheProtocol getCacheProtocol() {
        return cacheProtocol;
    }

    /**
     * Get the delegate used by this request
     *
     * @return the delegate used by this request
     */
    public APIRequestDelegate getDelegate() {
        return delegate;
    }

    /**
     * Set the request delegate
     *
     * @param delegate the request delegate
     */
    public void setDelegate(APIRequestDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Get the number of active requests
     *
     * @return the number of active requests
     */
    public int getRequestsInProgress() {
        return requestsInProgress;
    }

    /**
     * Get the content type of the HTTP header of this request
     *
     * @return the content type of the HTTP header of this request
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Set the content type of the HTTP header of this request
     *
     * @param contentType the content type of the HTTP header of this request
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the response type, can be plain text or JSON, standard JSON
     *
     * @param type the response type, can be plain text or JSON
     */
    public void setResponseType(ResponseType type) {
        this.responseType = type;
    }

    /**
     * Gets the response type, can be plain text or JSON
     *
     * @return the response type, can be plain text or JSON
     */
    public ResponseType getResponseType() {
        return this.responseType;
    }

    /**
     * Get the name of the json object in json response
     *
     * @return json object name in json response
     */
    public String getJsonObjectName() {
        return jsonObjectName;
    }

    /**
     * Set the name of the json object in json response
     *
     * @param jsonObjectName the name of the json object in json response
     */
    public void setJsonObjectName(String jsonObjectName) {
        this.jsonObjectName = jsonObjectName;
    }

    /**
     * Executes a JSON request
     *
     * @param url       The URL of the request
     * @param cachePath path to the file where response should be cached. Used if the request is cacheable
     * @param userData  user data, could be anything and will be sent to the delegate when the request is done
     */
    public void request(final String url, final String cachePath, final Object userData) {
        // A null body makes performRequest send a GET.
        request(url, null, cachePath, userData);
    }

    /**
     * Executes a JSON request
     *
     * @param url       The URL of the request
     * @param body      The content of a JSON POST request
     * @param cachePath path to the file where response should be cached. Used if the request is cacheable
     * @param userData  user data, could be anything and will be sent to the delegate when the request is done
     */
    public void request(final String url, final String body, final String cachePath, final Object userData) {
        // Returns immediately. The work runs on ThreadPoolHelper.threadPool, and the delegate is
        // called from that pool thread.
        logger.debug("Starting API request at url: {}, cachePath: {}", url, cachePath);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Because this runs on the worker thread, getRequestsInProgress() read right after
                // request() may not count this request yet.
                requestsInProgress++;
                // Only the cache-hit branch decrements here, because performRequest decrements the
                // counter itself.
                if (!isCacheValid(cachePath)) {
                    // if the cache can't be used, read from web
                    performRequest(url, body, cachePath, cacheProtocol.getTimeoutMillis(), userData);
                } else {
                    logger.debug("Reading from cache");
                    // This fails only on read, parse or success:false errors. A cached response
                    // that the delegate rejects still counts as served: the file is deleted and no
                    // web request follows.
                    if (!readFromCache(cachePath, url, userData)) {
                        logger.debug("Reading from cache failed, trying to read from web");
                        // if reading from cache failed, try perform the web request
                        performRequest(url, body, cachePath, cacheProtocol.getTimeoutMillis(), userData);
                    } else {
                        requestsInProgress--;
                    }
                }
            }
        };
        ThreadPoolHelper.threadPool.execute(runnable);
    }

    /**
     * Returns false when there is no protocol, the path is null or empty, caching is off, the file
     * is missing, or the protocol judges the file stale.
     */
    public boolean isCacheValid(String cachePath) {
        if (this.cacheProtocol == null || cachePath == null || cachePath.isEmpty() || !this.cacheProtocol.allowCaching()) {
            logger.debug("Caching not allowed. Reading from web. this.cacheProtocol ({}) == null || cachePath ({}) == null || cachePath ({}) == \"\" || this.cacheProtocol.allowCaching() ({}) == false",
                    this.cacheProtocol, cachePath, cachePath, this.cacheProtocol == null ? "cachePath is null" : this.cacheProtocol.allowCaching());
            return false;
        }

        File cacheFile = new File(cachePath);
        if (!cacheFile.exists()) {
            logger.debug("No cache file found. Reading from web");
            return false;
        }

        // Long division happens before widening to double, so the age is in whole seconds. An age
        // of 2999 ms gives 2.0. Both clocks are taken as milliseconds.
        double timeSinceLastSync = (TimingProvider.getInstance().getTime() - cacheFile.lastModified()) / 1000;
        if (!this.cacheProtocol.shouldReadFromCache(timeSinceLastSync)) {
            logger.debug("Cache is not allowed, read from web.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Try to read JSON data from cache
     *
     * @param cachePath path to the file
     * @param url       url of the request
     * @param userData  user data, could be anything and will be sent to the delegate when the request is done
     * @return true if reading from cache was successful
     */
    private boolean readFromCache(final String cachePath, final String url, final Object userData) {
        File cacheFile = null;
        try {
            cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                throw new FileNotFoundException(cacheFile.getAbsolutePath());
            }
            // fromCache=true tells the delegate the response came from cache.
            return processStream(new FileInputStream(cacheFile), url, cachePath, true, userData, cacheFile, false);
        } catch (Exception e) {
            logger.warn("Exception while reading from cache: {}", e.getLocalizedMessage());
            logger.debug("URL: {}", url);
            logger.debug("Cache path: {}", cachePath);
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            // if reading from cache failed, delete the offending file
            if (cacheFile != null) {
                cacheFile.delete();
            }
        }
        return false;
    }

    /**
     * Returns true whenever the delegate received a response, whatever it answered. Returns false
     * on read or parse failure and on a success:false envelope. The cache file is deleted whenever
     * its content fails or is rejected, so the next request refetches it. Exceptions reach the
     * delegate only when shouldReportException is set.
     */
    private boolean processStream(InputStream inputStream, String url, String cachePath, boolean fromCache, Object userData, File cacheFile, boolean shouldReportException) {
        try {
            if (responseType == ResponseType.RAW_DATA) {
                // The stream is closed as soon as the delegate returns, so the delegate must
                // consume it before returning.
                boolean isValid = delegate.receivedResponse(inputStream, fromCache, this, userData);

                inputStream.close();
                if (!isValid && cacheFile != null) {
                    logger.verbose("Deleting the cache because the delegate could not handle the raw data response");
                    cacheFile.delete();
                }
                return true;
            }

            // Bytes are decoded with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String line;

            // readLine drops line terminators, so "a\nb" arrives as "ab".
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();

            String responseString = response.toString();
            if (responseType == ResponseType.PLAIN_TEXT) {
                boolean isValid = delegate.receivedResponse(responseString, fromCache, this, userData);

                if (!isValid && cacheFile != null) {
                    logger.verbose("Deleting the cache because the delegate could not handle the plain text response");
                    cacheFile.delete();
                }
                return true;
            }

            Object obj;
            try {
                obj = JSONParser.parseJson(responseString);

                // Strips null-valued keys before unwrapping, so {"success":true,"data":null} is
                // left with a single key and is delivered whole.
                removeNullValues(obj);

                if (obj instanceof JSONObject) {
                    if (jsonObjectName != null) {
                        // If the named member is missing, get throws JSONException, which takes
                        // the parse-error path and deletes the cache.
                        obj = ((JSONObject) obj).get(jsonObjectName);
                    } else {
                        JSONObject jsonObject = (JSONObject) obj;
                        if (jsonObject.has("success")) {
                            // Any value other than a boolean or a "true"/"false" string counts as
                            // failure.
                            boolean success = jsonObject.optBoolean("success", false);

                            if (!success) {
                                // The message comes from errorMessage first, then message, then
                                // the raw body.
                                String errorMessage = responseString;
                                if (jsonObject.has("errorMessage")) {
                                    errorMessage = jsonObject.getString("errorMessage");
                                } else if (jsonObject.has("message")) {
                                    errorMessage = jsonObject.getString("message");
                                }
                                // Only web responses report this. On a cache read the caller
                                // retries from the web instead.
                                if (shouldReportException) {
                                    delegate.receivedException(new APIRequestException(errorMessage, APIRequestException.APIRequestErrorTypeJson), this, userData);
                                }
                                if (cacheFile != null) {
                                    cacheFile.delete();
                                }
                                return false;
                            }

                            // if we have 2 keys in json and one of them is success
                            if (jsonObject.names() != null && jsonObject.names().length() == 2) {
                                JSONArray jsonArray = jsonObject.names();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String key = jsonArray.getString(i);
                                    // Compared case-insensitively, although has("success") above
                                    // is case-sensitive.
                                    if (!"success".equalsIgnoreCase(key)) {
                                        // set obj to the value associated besides success
                                        obj = jsonObject.get(key);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                boolean isValid = delegate.receivedResponse(obj, fromCache, this, userData);

                // A rejection only drops the cache. The method still returns true, so no fallback
                // or exception follows.
                if (!isValid && cacheFile != null) {
                    logger.verbose("Deleting the cache because the delegate could not handle the json response");
                    cacheFile.delete();
                }
                return true;
            } catch (JSONException e) {
                logger.warn("JSON could not be parsed: {}", e.getLocalizedMessage());
                logger.debug("From cache?: {}", fromCache);
                logger.debug("URL: {}", url);
                logger.debug("Cache path: {}", cachePath);
                logger.debug("Response: {}", responseString);
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                // Parse failures are reported only for web responses. The method then falls
                // through to return false.
                if (shouldReportException) {
                    delegate.receivedException(new APIRequestException(e, APIRequestException.APIRequestErrorTypeParseJson), this, userData);
                }
                if (cacheFile != null) {
                    cacheFile.delete();
                }
            }
        } catch (IOException e) {
            logger.warn("Exception in parsing data stream: {}", e.getLocalizedMessage());
            logger.debug("From cache: {}", fromCache);
            logger.debug("URL: {}", url);
            logger.debug("Cache path: {}", cachePath);
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            // if reading from cache failed, delete the offending file
            if (cacheFile != null) {
                cacheFile.delete();
            }
            if (shouldReportException) {
                // The error type tells a failed cache read apart from a failed network stream.
                delegate.receivedException(new APIRequestException(e, fromCache ? APIRequestException.APIRequestErrorTypeReadCache : APIRequestException.APIRequestErrorTypeConnection), this, userData);
            }
        } catch (Exception e) {
            logger.warn("Uncaught exception in processStream: {}", e.getLocalizedMessage());
            logger.debug("From cache: {}", fromCache);
            logger.debug("URL: {}", url);
            logger.debug("Cache path: {}", cachePath);
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            // if reading from cache failed, delete the offending file
            if (cacheFile != null) {
                cacheFile.delete();
            }
            if (shouldReportException) {
                delegate.receivedException(new APIRequestException(e, fromCache ? APIRequestException.APIRequestErrorTypeReadCache : APIRequestException.APIRequestErrorTypeConnection), this, userData);
            }
        }
        return false;
    }

    /**
     * Mutates the tree in place. Only object keys holding JSON null are dropped; null elements
     * inside arrays stay. Recursion depth follows the nesting depth.
     */
    private void removeNullValues(Object obj) throws JSONException {
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            for (int i = 0; i < jsonArray.length(); i++) {
                Object objValue = jsonArray.get(i);
                removeNullValues(objValue);
            }
        } else if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            Iterator keyIter = jsonObject.keys();
            // Keys are collected first and removed after the loop, because removing during keys()
            // iteration could invalidate the iterator.
            List<String> keysToRemove = new ArrayList<>();
            while (keyIter.hasNext()) {
                String key = (String) keyIter.next();
                if (jsonObject.isNull(key)) {
                    keysToRemove.add(key);
                } else {
                    Object objValue = jsonObject.get(key);
                    removeNullValues(objValue);
                }
            }
            for (String keyToRemove : keysToRemove) {
                jsonObject.remove(keyToRemove);
            }
        }
    }

    /**
     * Makes a HTTP request to a given URL
     *
     * @param urlPath             URL to connect to
     * @param data                The body of the request
     * @param cachePath           path to the file where the response should be cached.
     * @param timeoutMilliseconds Optional, read and connect timeout in milliseconds.
     * @param userData            user data, could be anything and will be sent to the delegate when the request is done
     */
    private void performRequest(String urlPath, String data, String cachePath, int timeoutMilliseconds, Object userData) {
        try {
            URL url = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.addRequestProperty("Content-Type", contentType);
            // Any non-null body, even an empty one, makes this a POST.
            urlConnection.setRequestMethod(data == null ? "GET" : "POST");
            // HTTP-level caching is bypassed, so freshness is decided only by the cache file and
            // the protocol.
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.setDoInput(true);
            // Connect and read timeouts are applied separately. The standard protocol gives 60000
            // ms for each, and 0 means no timeout.
            urlConnection.setConnectTimeout(timeoutMilliseconds);
            urlConnection.setReadTimeout(timeoutMilliseconds);
            if (data != null) {
                urlConnection.setDoOutput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(data.getBytes());
                outputStream.close();
            }
            // For an HTTP error status this throws IOException, which leads to the cached-copy
            // fallback below.
            InputStream inputStream = urlConnection.getInputStream();
            File cacheFile = null;

            // The body is written to the cache file first and then re-read from it. The delegate
            // sees exactly the saved bytes, and processStream can delete the file if they are
            // rejected.
            if (cachePath != null && !"".equals(cachePath) && cacheProtocol != null && cacheProtocol.allowCaching()) {
                logger.verbose("Will write the request to url {} directly to the cache at path {}", urlPath, cachePath);
                cacheFile = new File(cachePath);

                cacheFile.getParentFile().mkdirs();

                // The old copy is removed before the new download is written.
                if (cacheFile.exists() && !cacheFile.delete()) {
                    logger.warn("Cannot remove existing file.");
                }
                if (!cacheFile.createNewFile()) {
                    logger.warn("Cannot create new file.");
                }
                FileOutputStream fos = new FileOutputStream(cacheFile);
                byte[] buffer = new byte[1024];
                int len;

                while ((len = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                inputStream.close();
                fos.flush();
                fos.close();

                inputStream = new FileInputStream(cacheFile);
            }

            // fromCache=false and errors reported: this is the web path.
            processStream(inputStream, urlPath, cachePath, false, userData, cacheFile, true);

            requestsInProgress--;

        } catch (IOException e) {
            logger.warn("Connection error in request: {}", e.getLocalizedMessage());
            logger.debug("URL: {}", urlPath);
            logger.debug("Trying to respond with cached version");
            // Uses the cache regardless of its age. The delegate gets the connection error only if
            // that read also fails.
            if (!readFromCache(cachePath, urlPath, userData) && delegate != null) {
                delegate.receivedException(new APIRequestException(e, APIRequestException.APIRequestErrorTypeConnection), this, userData);
            }
            requestsInProgress--;
        }
    }
}
