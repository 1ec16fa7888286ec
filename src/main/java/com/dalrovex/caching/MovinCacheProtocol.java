package com.dalrovex.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * Class representing a MovinCacheProtocol and which are used by requests. It manages read/write rules.
 * Two predefined MovinCacheProtocols exist: standard and doNotCache.
 */
@SuppressWarnings("unused")
public class MovinCacheProtocol {

    /**
     * The context is static and shared by all instances. It is needed only for the connectivity
     * check.
     */
    private static Logger logger = LoggerFactory.getLogger(MovinCacheProtocol.class);
    private static Context context;

    /**
     * Instances are immutable; the with* methods return modified copies.
     */
    private final boolean cachingEnabled, syncingEnabled;
    /**
     * A cache younger than this is always read, whatever the network.
     */
    private final double refreshRate; // in seconds
    /**
     * On a non-WiFi network, the cache is read until it is older than this. 0 disables forced
     * refresh, so the cache is always used on such networks.
     */
    private final double forcedRefreshRate; // in seconds
    private final double timeoutWithAvailableCache;
    private final double timeout;

    /**
     * Constructs a new MovinCacheProtocol
     *
     * @param cachingEnabled         true if caching is allowed
     * @param syncingEnabled         true if syncing from the server is allowed
     * @param refreshRate            rate (in seconds) which the requests should attempt to refresh cache
     * @param forcedRefreshRate      rate where the request are allowed to force refresh the cache even on cellular networks
     * @param timeoutWithAvailableCache   timeout (in seconds) when a request will attempt to load cache data instead
     * @param timeout                global timeout (in seconds) for the connection
     */
    public MovinCacheProtocol(boolean cachingEnabled, boolean syncingEnabled, double refreshRate, double forcedRefreshRate, double timeoutWithAvailableCache, double timeout) {
        this.cachingEnabled = cachingEnabled;
        this.syncingEnabled = syncingEnabled;
        this.refreshRate = refreshRate;
        this.forcedRefreshRate = forcedRefreshRate;
        this.timeoutWithAvailableCache = timeoutWithAvailableCache;
        this.timeout = timeout;
    }

    /**
     * Returns if cache should be allowed
     *
     * @return true if cache should be allowed, should not be allowed for large data
     */
    public boolean allowCaching() {
        return this.cachingEnabled;
    }

    /**
     * Returns if syncing operations should be allowed to send request to server
     *
     * @return true if syncing operations should be allowed to send request to server
     */
    public boolean allowSyncing() {
        return this.syncingEnabled;
    }

    /**
     * Returns the rate which the request should attempt to refresh the cache(in seconds)
     *
     * @return frequency the request should attempt to refresh the cache(in seconds)
     */
    public double getRefreshRate() {
        return this.refreshRate;
    }

    /**
     * Returns the rate which the request should force sync even on 3G
     *
     * @return frequency the request should attempt to refresh the cache on 3G (in seconds)
     */
    public double getForcedRefreshRate() {
        return this.forcedRefreshRate;
    }

    /**
     * Returns the rate which the timeout for the request that has cache available
     *
     * @return the rate which the timeout for the request that has cache available
     */
    public double getTimeoutWithAvailableCache() {
        return this.timeoutWithAvailableCache;
    }

    /**
     * Returns the timeout time in milliseconds which the timeout for the request that has cache available
     *
     * @return timeout time in milliseconds which the timeout for the request that has cache available
     */
    public int getTimeoutWithAvailableCacheMillis() {
        // Rounded to the nearest millisecond: 10.0 s gives 10000. Values above about 2147483 s do
        // not fit in an int, and the narrowing cast wraps them.
        return (int) Math.round(timeoutWithAvailableCache * 1000);
    }

    /**
     * Returns the rate which the timeout for the connection
     *
     * @return the rate which the timeout for the connection
     */
    public double getTimeout() {
        return this.timeout;
    }

    /**
     * Returns the timeout time in milliseconds which the timeout for the connection
     *
     * @return timeout time in millisecond which the timeout for the connection
     */
    public int getTimeoutMillis() {
        // 60.0 s gives 60000. A timeout of 0 reaches HttpURLConnection as "no timeout".
        return (int) Math.round(timeout * 1000);
    }

    /**
     * Method for preparing a standard MovinCacheProtocol.
     */
    public static MovinCacheProtocol standard() {
        // With syncing on and refresh rates of 0, the outcome depends on the network. WiFi reads
        // from the web; any other network, or no network, reads from the cache.
        return new MovinCacheProtocol(true, true, 0.0f, 0.0f, 10.0f, 60.0f);
    }

    /**
     * Method for preparing so that this Protocol does not allow caching
     */
    public static MovinCacheProtocol doNotCache() {
        // With caching off, APIRequest never reads or writes a cache file.
        return new MovinCacheProtocol(false, false, 0.0f, 0.0f, 10.0f, 60.0f);
    }

    /**
     * Returns a modified copy of this MovinCacheProtocol with cachingEnabled property set to the specified value
     *
     * @param cachingEnabled the new cachingEnabled property
     * @return a new MovinCacheProtocol with cachingEnabled property set to the specified value
     */
    public MovinCacheProtocol withAllowCaching(boolean cachingEnabled) {
        return new MovinCacheProtocol(cachingEnabled, syncingEnabled, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
    }

    /**
     * Returns a modified copy of this MovinCacheProtocol with syncingEnabled property set to the specified value
     *
     * @param syncingEnabled the new syncingEnabled property
     * @return a new MovinCacheProtocol with syncingEnabled property set to the specified value
     */
    public MovinCacheProtocol withAllowSyncing(boolean syncingEnabled) {
        return new MovinCacheProtocol(cachingEnabled, syncingEnabled, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
    }

    /**
     * Returns a modified copy of this MovinCacheProtocol with refreshRate property set to the specified value
     *
     * @param refreshRate the new refreshRate property
     * @return a new MovinCacheProtocol with refreshRate property set to the specified value
     */
    public MovinCacheProtocol withRefreshRate(double refreshRate) {
        return new MovinCacheProtocol(cachingEnabled, syncingEnabled, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
    }

    /**
     * Returns a modified copy of this MovinCacheProtocol with forcedRefreshRate property set to the specified value
     *
     * @param forcedRefreshRate the new forcedRefreshRate property
     * @return a new MovinCacheProtocol with forcedRefreshRate property set to the specified value
     */
    public MovinCacheProtocol withForcedRefreshRate(double forcedRefreshRate) {
        return new MovinCacheProtocol(cachingEnabled, syncingEnabled, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
    }

    /**
     * Returns a modified copy of this MovinCacheProtocol with timeoutWithAvailableCache property set to the specified value
     *
     * @param timeoutWithAvailableCache the new timeoutWithAvailableCache property
     * @return a new MovinCacheProtocol with timeoutWithAvailableCache property set to the specified value
     */
    public MovinCacheProtocol withTimeoutWithAvailableCache(double timeoutWithAvailableCache) {
        return new MovinCacheProtocol(cachingEnabled, syncingEnabled, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
    }

    /**
     * Returns a modified copy of this MovinCacheProtocol with timeout property set to the specified value
     *
     * @param timeout the new timeout property
     * @return a new MovinCacheProtocol with timeout property set to the specified value
     */
    public MovinCacheProtocol withTimeout(double timeout) {
        return new MovinCacheProtocol(cachingEnabled, syncingEnabled, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
    }

    /**
     * Should the request read from cache based on the caching protocol input
     *
     * @param timeSinceLastSync amount of time since last cache save time
     *
     * @return a flag indicating whether the request should read from the cache or from the server
     */
    public boolean shouldReadFromCache(double timeSinceLastSync) {
        // The checks run in order: caching, syncing/refresh age, context, then network type. Every
        // undecidable case falls back to the cache.
        if (!cachingEnabled) {
            logger.verbose("Allow caching == false");
            return false;
        }

        // With syncing off, an existing cache is used however old it is.
        if (!syncingEnabled || timeSinceLastSync < refreshRate) {
            logger.verbose("Allow syncing == false || timeSinceLastSync ({}) < this.refreshRate ({})", timeSinceLastSync, refreshRate);
            return true;
        }

        if (context == null) {
            logger.error("Context is null in MovinCacheProtocol, cannot check internet connection so cache will be used.");
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Every non-WiFi type is treated alike, including mobile and ethernet.
                if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    // if internet connection exists but is not wifi
                    if (forcedRefreshRate == 0 || timeSinceLastSync < forcedRefreshRate) {
                        logger.verbose("this.forcedRefreshRate ({}) == 0 || timeSinceLastSync ({}) < this.forcedRefreshRate ({})", forcedRefreshRate, timeSinceLastSync, forcedRefreshRate);
                        return true;
                    } else {
                        logger.verbose("Allowed to sync over a regular network.");
                        return false;
                    }
                } else {
                    logger.verbose("WiFi is available, do sync and dont read from cache");
                    return false;
                }
            } else {
                logger.verbose("No active network is established, read from cache");
                return true;
            }
        } else {
            logger.verbose("ConnectivityManager == null");
        }
        return true;
    }

    /**
     * Until this is called, shouldReadFromCache returns true once the cache age reaches
     * refreshRate.
     */
    public static void setContext(Context context) {
        MovinCacheProtocol.context = context;
    }

    @Override
    public String toString() {
        // DoNotCache takes precedence over DoNotSync.
        if (!cachingEnabled) {
            return "DoNotCache";
        }

        if (!syncingEnabled) {
            return "DoNotSync";
        }

        return "RefreshRate: " + this.refreshRate + ", ForcedRefreshRate: " + this.forcedRefreshRate + ", Timeout: " + this.timeout + ", TimeoutWithCache: " + this.timeoutWithAvailableCache;
    }
}
