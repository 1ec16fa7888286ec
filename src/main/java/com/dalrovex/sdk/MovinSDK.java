package com.dalrovex.sdk;

import android.content.Context;
import android.util.Log;

import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.android.utils.AndroidFileNameFactory;
import com.dalrovex.battery.BatteryScanner;
import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.i18n.MovinI18N;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinTileCache;
import com.dalrovex.maps.MovinTileStyle;
import com.dalrovex.positioning.orientation.OrientationSensorFactory;
import com.dalrovex.positioning.step.StepDetectorFactory;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinProximityEngine;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class of the SDK
 */
@SuppressWarnings("WeakerAccess")
public final class MovinSDK {

    /**
     * Build number returned by getVersion(), kept separate from the dotted string that
     * getVersionString() returns.
     */
    private static final int VERSION = 209;

    /**
     * Guards initialized, initializing and initCallbacks across initialize() and the asynchronous
     * response handlers that finish or fail initialization.
     */
    static final Object initLock = new Object();

    static Logger logger = LoggerFactory.getLogger(MovinSDK.class);

    static boolean initialized = false;
    static boolean initializing = false;
    static int enabledServices = 0;
    /**
     * Callbacks waiting for the current initialization run. Each one is called exactly once, on
     * success or on failure, and the list is then cleared.
     */
    static List<MovinSDKCallback> initCallbacks = new ArrayList<>();

    // Services
    /**
     * Undefined service. Passing it to performChecks() only checks that the SDK has been
     * initialized, as it is always considered supported.
     */
    public static final int MOVIN_SERVICE_UNDEFINED = 0;
    /**
     * Positioning service for indoor positioning.
     */
    public static final int MOVIN_SERVICE_POSITIONING = 1;
    /**
     * Routing service for retrieving routes and visualising them in maps.
     */
    public static final int MOVIN_SERVICE_ROUTING = 2;
    /**
     * Tiled map rendering service.
     */
    public static final int MOVIN_SERVICE_MAPS = 4;
    /**
     * Data service for general data of points of interest.
     */
    public static final int MOVIN_SERVICE_DATA = 8;

    // Cacheable data
    /**
     * Data needed for positioning to work.
     */
    public static final int MOVIN_CACHEABLE_DATA_POSITIONING = 1 << 0;
    /**
     * Map data, such as levels and map configuration.
     */
    public static final int MOVIN_CACHEABLE_DATA_MAP_DATA = 1 << 1;
    /**
     * Map tiles for rendering map images.
     */
    public static final int MOVIN_CACHEABLE_DATA_TILES = 1 << 2;
    /**
     * Image data such as POI logos and map image artifacts.
     */
    public static final int MOVIN_CACHEABLE_DATA_IMAGES = 1 << 3;
    /**
     * Cached data needed for routing to work offline.
     */
    public static final int MOVIN_CACHEABLE_DATA_ROUTING = 1 << 4;
    /**
     * Beacon data.
     */
    public static final int MOVIN_CACHEABLE_DATA_BEACONS = 1 << 5;
    /**
     * Translations for language localisation.
     */
    public static final int MOVIN_CACHEABLE_DATA_TRANSLATIONS = 1 << 6;

    /**
     * Enable all cacheable data to be cached
     */
    public static final int MOVIN_CACHEABLE_DATA_ALL = 0
            + MOVIN_CACHEABLE_DATA_POSITIONING
            + MOVIN_CACHEABLE_DATA_MAP_DATA
            + MOVIN_CACHEABLE_DATA_TILES
            + MOVIN_CACHEABLE_DATA_IMAGES
            + MOVIN_CACHEABLE_DATA_ROUTING
            + MOVIN_CACHEABLE_DATA_BEACONS
            + MOVIN_CACHEABLE_DATA_TRANSLATIONS;

    private static String customer;
    private static String apikey;
    private static Context context;

    static HashMap<String, MovinMap> maps;

    private static MovinProximityEngine proximityEngine;
    private static MovinBeaconScanner scanner;
    private static MovinI18N i18n;

    /**
     * Keyed by single MOVIN_CACHEABLE_DATA_* bits only, never by a combined mask. It lives outside
     * reset(), so protocols set before one initialization stay in place for the next.
     */
    private static HashMap<Integer, MovinCacheProtocol> cacheProtocols;

    static HashMap<String, MovinTileStyle> tileStyles;

    private static boolean checksDisabled = false;

    /**
     * Initializes the SDK with the provided details about the customer
     * @param customer The customer identifier
     * @param apikey The unique api key for given customer
     * @param context The application context
     * @param callback A callback to be called when a result is available (success or failed)
     */
    public static void initialize(
            String customer, String apikey, Context context, MovinSDKCallback callback
    ) {
        // Callbacks are invoked while this lock is held, so a callback that calls initialize()
        // again re-enters the same lock on the same thread.
        synchronized (initLock) {
            // A second call made while a run is in flight joins that run only if its credentials
            // match. A mismatch fails at once and is not queued.
            if (initializing) {
                if (!MovinSDK.customer.equals(customer) || !MovinSDK.apikey.equals(apikey)) {
                    callback.initialized(
                            false,
                            new Exception(String.format(
                                    Locale.ENGLISH,
                                    "The SDK is already initializing with other credentials than " +
                                            "specified. %s != %s || %s != %s",
                                    customer, MovinSDK.customer, apikey, MovinSDK.apikey
                            ))
                    );
                } else {
                    initCallbacks.add(callback);
                }
                return;
            } else if (initialized) {
                // Already initialized with the same credentials, so it succeeds immediately with
                // no network work. Different credentials fall through to a full reset and
                // re-initialization.
                if (MovinSDK.customer.equals(customer) && MovinSDK.apikey.equals(apikey)) {
                    callback.initialized(true, null);
                    return;
                }
            }

            logger.info("Initializing MovinSDK with version {}", MovinSDK.getVersionString());

            // reset() clears initCallbacks and the factory credentials. The new callback and
            // credentials therefore have to be stored after this call, not before.
            reset();
            initializing = true;

            MovinSDK.customer = customer;
            MovinSDK.apikey = apikey;
            initCallbacks.add(callback);

            MovinSDK.context = context;
            UrlFactory.setCustomer(customer);
            UrlFactory.setApikey(apikey);
            FileNameFactory.setCustomerName(customer);
            AndroidFileNameFactory.setContext(context);
            MovinCacheProtocol.setContext(context);
            StepDetectorFactory.setContext(context);
            OrientationSensorFactory.setContext(context);
        }

        // Runs outside the lock because the chain of requests completes asynchronously. The lock
        // is taken again only where shared state changes.
        allServices();
    }

    private static void allServices() {
        // Initialization is a strict chain: services, then analytics, then styles, then maps. Each
        // step starts only from the previous step's response handler. A request exception at any
        // step fails every queued callback and resets the SDK, as fetchConfig does.
        fetchConfig(UrlFactory.getAvailableServicesUrl(),
                FileNameFactory.getInstance().getServicesFilePath(), new ResponseHandler<Object>() {
            @Override
            public boolean handleResponse(Object response) {
                JSONArray serviceJSON = (JSONArray) response;
                for (int i = 0; i < serviceJSON.length(); i++) {
                    logger.verbose("Adding service " + serviceJSON.optString(i));
                    // Names are matched case-insensitively with a fixed English locale, so device
                    // locales with unusual casing rules cannot change the match. Unknown names are
                    // ignored. "wrs" is accepted as a second name for routing.
                    switch (serviceJSON.optString(i).toLowerCase(Locale.ENGLISH)) {
                        case "positioning":
                            enabledServices = enabledServices | MOVIN_SERVICE_POSITIONING;
                            break;
                        case "routing":
                        case "wrs":
                            enabledServices = enabledServices | MOVIN_SERVICE_ROUTING;
                            break;
                        case "maps":
                            enabledServices = enabledServices | MOVIN_SERVICE_MAPS;
                            break;
                        case "data":
                            enabledServices = enabledServices | MOVIN_SERVICE_DATA;
                            break;
                    }
                }

                logger.debug("Initialize AnalyticsService.");
                AnalyticsService._initialize();

                fetchConfig(UrlFactory.getStylesUrl(),
                        FileNameFactory.getInstance().getStylesFilePath(),
                        new ResponseHandler<Object>() {
                            @Override
                            public boolean handleResponse(Object response) {
                                // A style entry that fails to parse is logged and skipped, so one
                                // bad entry does not abort initialization.
                                MovinSDK.tileStyles = new HashMap<>();
                                JSONArray list = (JSONArray) response;
                                // Populate array
                                for (int i = 0; i < list.length(); i++) {
                                    try {
                                        JSONObject data = list.getJSONObject(i);
                                        MovinTileStyle style = new MovinTileStyle(data);
                                        tileStyles.put(data.getString("name"), style);
                                    } catch (JSONException e) {
                                        logger.error(
                                                "Cannot get style, JSON Exception occurred: {}",
                                                e.getLocalizedMessage()
                                        );
                                        logger.debug(
                                                "Stacktrace: {}", Log.getStackTraceString(e)
                                        );
                                    }
                                }

                                fetchConfig(UrlFactory.getMapsUrl(false, false),
                                        FileNameFactory.getInstance().getMapsFilePath(),
                                        new ResponseHandler<Object>() {
                                            @Override
                                            public boolean handleResponse(Object response) {
                                                // A map entry that fails to parse is skipped. If
                                                // every entry fails, or the list is empty, the size
                                                // check below fails initialization.
                                                maps = new HashMap<>();
                                                JSONArray arr = (JSONArray) response;

                                                for (int i = 0; i < arr.length(); i++) {
                                                    try {
                                                        JSONObject jsonObject = arr.getJSONObject(i);
                                                        MovinMap map = new MovinMap(jsonObject);
                                                        maps.put(map.getId(), map);
                                                    } catch (JSONException e) {
                                                        logger.error(
                                                                "Cannot create map due to JSON " +
                                                                        "exception: {}",
                                                                e.getLocalizedMessage()
                                                        );
                                                        logger.debug(
                                                                "Stacktrace: {}",
                                                                Log.getStackTraceString(e)
                                                        );
                                                    }
                                                }

                                                // Having no usable maps counts as failure. All
                                                // waiting callbacks get an error and the SDK is
                                                // reset, so initialized never becomes true.
                                                if (maps.size() == 0) {
                                                    synchronized (MovinSDK.initLock) {
                                                        for (MovinSDKCallback callback :
                                                                initCallbacks) {
                                                            callback.initialized(
                                                                    false,
                                                                    new Exception(
                                                                            "No maps available"
                                                                    )
                                                            );
                                                        }

                                                        initCallbacks.clear();

                                                        reset();
                                                    }
                                                    return false;
                                                }

                                                // State is flipped before the callbacks run, so a
                                                // callback can call getMaps() and the other checked
                                                // getters without an exception.
                                                synchronized (MovinSDK.initLock) {
                                                    initialized = true;
                                                    initializing = false;

                                                    for (MovinSDKCallback callback : initCallbacks) {
                                                        callback.initialized(true, null);
                                                    }
                                                    initCallbacks.clear();
                                                }

                                                return true;
                                            }
                                        });

                                return true;
                            }
                        });

                return true;
            }
        });
    }

    /**
     * Reset all local data and state of the SDK.
     */
    public static void reset() {
        // Maps are reset and the scanner is stopped before their references are dropped. Dropping
        // the references alone would leave them running.
        if (maps != null) {
            for (Map.Entry<String, MovinMap> map : maps.entrySet()) {
                map.getValue().reset();
            }
        }
        if (scanner != null) {
            scanner.onStop();
        }
        // The analytics and battery instances may not exist yet. They are deinitialized only when
        // they are present.
        AnalyticsService analyticsService = AnalyticsService._instanceAlways();
        if (analyticsService != null) {
            analyticsService._deinitialize();
        }

        MovinTileCache.resetTileCaches();

        BatteryScanner batteryScanner = BatteryScanner._instanceAlways();
        if (batteryScanner != null) {
            batteryScanner._deinitialize();
        }

        UrlFactory.setCustomer(null);
        UrlFactory.setApikey(null);
        FileNameFactory.setCustomerName(null);

        initializing = false;
        initialized = false;

        enabledServices = 0;

        initCallbacks.clear();

        customer = null;
        apikey = null;

        // proximityEngine, context, tileStyles and cacheProtocols are not cleared here. They
        // outlive a reset.
        maps = null;

        scanner = null;

        i18n = null;
    }

    /**
     * Gets the beacon scanner object responsible for handling scanning of beacons and reporting
     * of the latest known beacon data. Use {@link #getProximityEngine()} to get the
     * {@link com.dalrovex.scanner.MovinProximityEngine} on its own.
     * @return the beacon scanner
     */
    public static MovinBeaconScanner getBeaconScanner() {
        // Created lazily on first use and then reused until reset() clears it. Analytics is hooked
        // in only if an analytics instance exists at creation time.
        if (scanner == null) {
            scanner = new MovinBeaconScanner(getProximityEngine(), context);
            if (AnalyticsService._instanceAlways() != null) {
                AnalyticsService
                        ._instanceAlways()
                        ._hookToScanner(
                                scanner
                        );
            }
            BatteryScanner._initialize(scanner);
        }
        return scanner;
    }

    /**
     * Gets the proximity engine object responsible for beacon proximity data and specifically
     * proximity distance calculations.
     * @return the proximity engine
     */
    public static MovinProximityEngine getProximityEngine() {
        if (proximityEngine == null) {
            proximityEngine = new MovinProximityEngine(context);
        }
        return proximityEngine;
    }

    /**
     * Gets all maps configured in Movin.
     * @return all maps
     */
    public static List<MovinMap> getMaps() {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            throw e;
        }
        // Returns a new list, so changes the caller makes to it do not affect the SDK's map table.
        return new ArrayList<>(maps.values());
    }

    /**
     * Gets a map with specified ID.
     * @param identifier The identifier of the map.
     * @return The map that corresponds to the identifier.
     */
    public static MovinMap getMap(String identifier) {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            throw e;
        }
        // Returns null for an unknown identifier rather than throwing.
        return maps.get(identifier);
    }

    /**
     * If the SDK has been initialized.
     * @return SDK is initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * If the SDK is initializing.
     * @return SDK is initializing
     */
    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * If a specific service is supported in current SDK environment.
     * @param service Service to check support of
     * @return Service is supported
     */
    public static boolean getServiceSupported(int service) {
        // Every bit of service must be enabled. For example, passing 1 | 2 = 3 needs both
        // positioning and routing. UNDEFINED (0) is always supported.
        return service == MOVIN_SERVICE_UNDEFINED || (enabledServices & service) == service;
    }

    /**
     * Gets the current customer identifier used for the SDK.
     * @return current customer identifier
     */
    public static String getCustomer() {
        return customer;
    }

    /**
     * Gets the current api key for the corresponding customer used for the SDK.
     * @return current api key
     */
    public static String getApikey() {
        return apikey;
    }

    /**
     * Gets the version of the Movin server.
     * @param listener callback when the version number has been fetched
     */
    public static void getServerVersion(final GetDataListener<String> listener) {
        // A null listener is ignored silently. After this point, errors go to the listener instead
        // of being thrown.
        if (listener == null) {
            return;
        }

        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            listener.onGetData(null, e);
            return;
        }

        APIRequestDelegate delegate = new APIRequestDelegate() {
            @Override
            public boolean receivedResponse(
                    Object object, boolean cached, APIRequest request, Object userData
            ) {
                listener.onGetData((String) object, null);
                return false;
            }

            @Override
            public void receivedException(
                    APIRequestException e, APIRequest request, Object userData
            ) {
                // When the request fails, the listener receives this fixed version string
                // together with the error.
                String serverVersion = "1.4.2";
                listener.onGetData(serverVersion, e);
            }
        };

        // Uses the JSON response type. fetchConfig uses the two-argument constructor.
        APIRequest request = new APIRequest(resolveCacheProtocol(), delegate, APIRequest.ResponseType.JSON);
        request.request(UrlFactory.getVersionUrl(), null, null);
    }

    /**
     * Delete the full cache folder if present.
     */
    public static void clearCache() {
        String path = FileNameFactory.getInstance().getCacheFolderPath();
        File cacheFolder = new File(path);
        if (!cacheFolder.isDirectory()) {
            logger.debug("Cache path folder is no directory");
        } else {
            deleteRecursively(cacheFolder);
        }
    }

    /**
     * Children are deleted before their folder because java.io.File.delete() removes only empty
     * directories. listFiles() returns null for a non-directory or on an I/O error. Failed
     * deletions are logged and the walk goes on; nothing is thrown.
     */
    private static void deleteRecursively(File folder) {
        File[] subFiles = folder.listFiles();
        if (subFiles != null) {
            for (File item : subFiles) {
                if (item.isDirectory()) {
                    deleteRecursively(item);
                } else {
                    if (!item.delete()) {
                        logger.warn("Could not delete file: " + item.getPath());
                    }
                }
            }
        }
        if (!folder.delete()) {
            logger.warn("Could not delete folder: " + folder.getPath());
        }
    }

    /**
     * Sets the cache protocol for types specified in mask. Ignored once the SDK has been
     * initialized.
     * @param types The data types to apply cache protocol for. Use bit-wise OR to set several
     *              types. Use the corresponding {@code MOVIN_CACHEABLE_DATA_*} values.
     * @param protocol The protocol to apply.
     */
    public static void setCacheProtocol(int types, MovinCacheProtocol protocol) {
        // After initialization the call is a silent no-op. Protocols must be set before
        // initialize() for them to take effect.
        if (isInitialized()) {
            return;
        }

        if (cacheProtocols == null) {
            cacheProtocols = new HashMap<>();
        }

        // MOVIN_CACHEABLE_DATA_ALL = 1+2+4+8+16+32+64 = 127. i visits 1, 2, 4 … 64 and stops at
        // 128, so every cacheable bit is checked. For example, types = 5 stores the protocol under
        // keys 1 and 4 separately.
        for (int i = 1; i < MOVIN_CACHEABLE_DATA_ALL; i <<= 1) {
            if ((i & types) != 0) {
                logger.debug(
                        "Setting cache protocol for type {} to {}", i, protocol.toString()
                );
                cacheProtocols.put(i, protocol);
            }
        }
    }

    /**
     * Get the cache protocol for the specified cacheable data. Each data type has a default
     * protocol unless custom cache protocols have been set.
     *
     * @param cacheableType The data type to get cache protocol for, using the corresponding
     * {@code MOVIN_CACHEABLE_DATA_*} values.
     * @return The protocol.
     */
    public static MovinCacheProtocol getCacheProtocol(int cacheableType) {
        logger.verbose("Getting cache protocol for type {}", cacheableType);

        if (cacheProtocols != null) {
            // Lookup is by exact key. A combined mask such as 3 finds no stored protocol and falls
            // through to the default branch.
            MovinCacheProtocol protocol = cacheProtocols.get(cacheableType);
            if (protocol != null) {
                return protocol;
            }
        }

        logger.verbose("No protocol was set, using default protocol");

        // No override set for this particular type
        MovinCacheProtocol protocol;
        switch (cacheableType) {
            case MOVIN_CACHEABLE_DATA_IMAGES:
                protocol = MovinCacheProtocol.standard().withAllowSyncing(false);
                break;
            case MOVIN_CACHEABLE_DATA_POSITIONING:
                // 24 * 60 * 60 = 86400.
                protocol = MovinCacheProtocol.standard().withRefreshRate(24 * 60 * 60);
                break;
            case MOVIN_CACHEABLE_DATA_TILES:
                protocol = MovinCacheProtocol.standard().withRefreshRate(24 * 60 * 60);
                break;
            case MOVIN_CACHEABLE_DATA_MAP_DATA:
                // Refresh rate 0 with a forced refresh rate of 6 * 24 * 60 * 60 = 518400.
                protocol = MovinCacheProtocol.standard()
                        .withRefreshRate(0)
                        .withForcedRefreshRate(6 * 24 * 60 * 60);
                break;
            case MOVIN_CACHEABLE_DATA_ROUTING:
            case MOVIN_CACHEABLE_DATA_BEACONS:
            case MOVIN_CACHEABLE_DATA_TRANSLATIONS:
                protocol = MovinCacheProtocol.standard()
                        .withRefreshRate(0)
                        .withForcedRefreshRate(6 * 24 * 60 * 60);
                break;
            default:
                // Any value that is not a single known bit, including combined masks and 0, gets
                // the plain standard protocol.
                protocol = MovinCacheProtocol.standard();
                break;
        }

        logger.verbose(
                "Default CacheProtocol for type {}: {}", cacheableType, protocol.toString()
        );

        return protocol;
    }

    /**
     * Gets all available styles.
     * @return styles.
     */
    public static HashMap<String, MovinTileStyle> getStyles() {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            throw e;
        }
        // performChecks normally throws first when the SDK is uninitialized. This branch returns
        // null only when checks are disabled.
        if (initialized) {
            return tileStyles;
        } else {
            return null;
        }
    }

    /**
     * Gets the style with the given identifier.
     * @param identifier style identifier
     * @return the style.
     */
    public static MovinTileStyle getStyle(String identifier) {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            throw e;
        }

        // An unknown identifier throws instead of returning null, which differs from getMap().
        MovinTileStyle style = tileStyles.get(identifier);
        if (style == null) {
            throw new RuntimeException(
                    "Style " + identifier + " is invalid"
            );
        }
        return style;
    }

    /**
     * Get the internationalization system.
     */
    public static MovinI18N getInternationalization() {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) throw e;

        if (i18n != null) {
            return i18n;
        }

        // Created lazily once per initialization. reset() clears it, so the next call after
        // re-initialization builds a new one.
        i18n = new MovinI18N();
        return i18n;
    }

    //
    // Private methods
    //

    static void fetchConfig(
            String url, String path,
            final ResponseHandler<Object> handler
    ) {
        // Config requests share one protocol derived from all cacheable types, not the protocol of
        // any single type.
        MovinCacheProtocol cacheProtocol = resolveCacheProtocol();

        APIRequestDelegate delegate = new APIRequestDelegate() {
            @Override
            public boolean receivedResponse(
                    Object object, boolean cached, APIRequest request, Object userData
            ) {
                return handler.handleResponse(object);
            }

            @Override
            public void receivedException(
                    APIRequestException e, APIRequest request, Object userData
            ) {
                // Any exception during the initialization chain fails all waiting callbacks with
                // that exception and resets the SDK.
                synchronized (initLock) {
                    for (MovinSDKCallback callback : initCallbacks) {
                        callback.initialized(false, e);
                    }

                    initCallbacks.clear();

                    reset();
                }
            }
        };

        new APIRequest(cacheProtocol, delegate).request(url, path, null);
    }

    private static MovinCacheProtocol resolveCacheProtocol() {
        boolean shouldCache = false;
        // Caching is used unless all seven types have an explicit protocol and none of them allows
        // caching. An unset type counts as the default, and the default caches.
        if (cacheProtocols == null) {
            shouldCache = true;
        } else {
            for (int i = 1; i < MOVIN_CACHEABLE_DATA_ALL; i <<= 1) {
                MovinCacheProtocol type = cacheProtocols.get(i);
                if (type == null || type.allowCaching()) {
                    shouldCache = true;
                    break;
                }
            }
        }

        if (shouldCache) {
            // At least one data type uses the default or allows caching, try with cache first
            return MovinCacheProtocol.standard();
        } else {
            // Caching has been disabled
            return MovinCacheProtocol.doNotCache();
        }
    }

    /**
     * Perform checks to make sure the SDK is initialized properly and a specific service is
     * supported.
     * @param service Required service
     * @return An exception if checks are not passed, null otherwise.
     */
    public static RuntimeException performChecks(int service) {
        // When checks are disabled, every checked getter proceeds even if the SDK is not
        // initialized.
        if (checksDisabled) {
            return null;
        }
        if (!initialized) {
            return new RuntimeException("SDK has not yet been initialized");
        } else if (!getServiceSupported(service)) {
            String serviceStr;
            // Mirrors getServiceName(). A combined mask that is not supported is reported as
            // "undefined".
            switch (service) {
                case MOVIN_SERVICE_POSITIONING:
                    serviceStr = "positioning";
                    break;
                case MOVIN_SERVICE_ROUTING:
                    serviceStr = "routing";
                    break;
                case MOVIN_SERVICE_MAPS:
                    serviceStr = "maps";
                    break;
                case MOVIN_SERVICE_DATA:
                    serviceStr = "data";
                    break;
                default:
                    serviceStr = "undefined";
                    break;
            }
            return new RuntimeException(
                    "Service " + serviceStr + " is not supported"
            );
        }
        return null;
    }

    /**
     * Gets the application context provided by the {@link #initialize} method.
     * @return The application context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Returns a string for a service type.
     *
     * @param service The service to get name for
     * @return Name of service
     */
    public static String getServiceName(int service) {
        switch (service) {
            case MOVIN_SERVICE_POSITIONING:
                return "positioning";
            case MOVIN_SERVICE_ROUTING:
                return "routing";
            case MOVIN_SERVICE_MAPS:
                return "maps";
            case MOVIN_SERVICE_DATA:
                return "data";
            default:
                return "undefined";
        }
    }

    public static int getVersion() {
        return VERSION;
    }
    /**
     * Gets the version of this SDK build.
     * @return SDK version string
     */
    public static String getVersionString() {
        return "2.7.10";
    }
}
