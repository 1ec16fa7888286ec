/*
 * Combines two positioning engines, built asynchronously by initialize, into one positioner. The
 * first engine needs downloaded beacon data, and the second needs an initialized database followed
 * by the same download; each reports back through its own listener. Those listeners record
 * readiness under the positioner's monitor and emit a single combined initialization event. They
 * also start an engine that becomes ready while this positioner is running. Positions from the
 * offlineListener engine take priority: each one stops the online engine, and an unknown location
 * from it starts the online engine as a fallback.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.positioning.realtime.offline.ProbabilityMerger;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.positioning.realtime.online.RFPositioner;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class HybridPositioner extends MovinPositioner {
    static Logger logger = LoggerFactory.getLogger(HybridPositioner.class);

    MovinMap map;
    MovinBeaconScanner beaconScanner;
    MovinPositioner positioner;

    ProbabilityMerger offlineEngine;
    RFPositioner onlineEngine;

    /**
     * initializing guards initialize and is checked by onStart; the ready flags mean the matching
     * engine has reported, whether or not it succeeded.
     */
    private boolean initializing = false;
    private boolean offlineReady = false;
    private boolean onlineReady = false;
    // The positioner's own monitor, which start and stop hold, so that an engine that becomes
    // ready while start runs is started either by onStart or by its initialization callback.
    private final Object stateLock = this;

    public HybridPositioner(MovinMap map, MovinBeaconScanner beaconScanner) {
        this.map = map;
        this.beaconScanner = beaconScanner;
    }

    public void initialize(MovinPositioner positioner) {
        // Only the first call proceeds; later or concurrent calls return at once, even while the
        // first is still initializing.
        synchronized (this) {
            if (initializing) return;
            initializing = true;
        }
        // The positioner is set before either download starts, because the online callback reads
        // it when it builds its engine.
        this.positioner = positioner;


        logger.debug("Initializing online positioning");
        // Initialize online positioning engine.
        map.downloadBeaconData(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception exception) {
                if (!success) {
                    logger.error("Could not get beacon data which is needed for the Online Positioning: {}",
                            exception.getLocalizedMessage());
                    // A failure goes through the same listener as a success, so the combined
                    // initialization logic also sees failures.
                    onlineListener.initializedPositioningEngine(false, exception);
                    return;
                }

                onlineEngine = new RFPositioner(map, beaconScanner);
                onlineEngine.addPositioningListener(onlineListener);
                // The positioner given to initialize is handed to the online engine.
                onlineEngine.setMovinPositioner(HybridPositioner.this.positioner);
                onlineListener.initializedPositioningEngine(true, null);
                logger.debug("Successfully initialized online positioning.");
            }
        });

        logger.debug("Initializing offline positioning");
        // Initialize offline positioning engine.
        PositioningDatabase database = new PositioningDatabase(map);
        database.initialize(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception exception) {
                if (!success) {
                    logger.error("Error initializing offline positioning database: {}", exception.getLocalizedMessage());
                    offlineListener.initializedPositioningEngine(false, exception);
                    return;
                }
                logger.debug("Successfully initialized offline positioning database");
                // The beacon data is fetched only after the database has succeeded, so either
                // failure reports one failed result to offlineListener.
                map.downloadBeaconData(new SuccessListener() {
                    @Override
                    public void onResult(boolean success, Exception exception) {
                        if (!success) {
                            logger.error("Could not get beacon data which is needed for the offline positioning: {}",
                                    exception.getLocalizedMessage());
                            offlineListener.initializedPositioningEngine(false, exception);
                            return;
                        }
                        offlineEngine = new ProbabilityMerger(map, beaconScanner, database);
                        offlineEngine.addPositioningListener(offlineListener);
                        offlineListener.initializedPositioningEngine(true, null);
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        // Engines that are not yet ready are null and skipped here; their initialization callback
        // starts them later if this positioner is started by then.
        if (!initializing) {
            throw new RuntimeException("Cannot start the HybridPositioner when it is not yet initialized.");
        }
        if (onlineEngine != null) onlineEngine.start();
        if (offlineEngine != null) offlineEngine.start();
    }

    @Override
    public void onStop() {
        if (onlineEngine != null) onlineEngine.stop();
        if (offlineEngine != null) offlineEngine.stop();
    }

    /**
     * Listener for the offline engine's events; its positions are forwarded and also switch the
     * online engine off.
     */
    MovinPositioningListener offlineListener = new MovinPositioningListener() {
        @Override
        public final void updatedPosition(FloorPosition fpos) {
            callUpdatePositionEventListeners(fpos);
            // The offline engine has a position, so the online engine is not needed.
            if (onlineEngine != null) {
                onlineEngine.stop();
            }
        }

        @Override
        public final void unknownLocation() {
            // Without an online engine there is no fallback, so the unknown location is passed on
            // instead.
            if (onlineEngine != null) {
                onlineEngine.start();
            } else {
                callUnknownLocationEventListeners();
            }
        }

        @Override
        public final void initializedPositioningEngine(boolean success, Exception exception) {
            logger.debug("Initialized offline positioning, success? {}", success);
            if (!success) {
                logger.error("Error initializing offline positioning: {}", exception.getLocalizedMessage());
            }
            synchronized (stateLock) {
                offlineReady = true;
                // A failure is reported only when the other engine has already reported and also
                // failed, so that two failures give one event.
                if (!success) {
                    offlineEngine = null;
                    if (onlineReady && onlineEngine == null) {
                        callInitializedEventListeners(false, exception);
                    }
                } else {
                    // A success is reported unless the other engine has already succeeded and
                    // reported it. Traced through all four outcome pairs, exactly one combined
                    // event is emitted: success if either engine succeeds, failure only if both
                    // fail.
                    if (!onlineReady || onlineEngine == null) {
                        callInitializedEventListeners(true, null);
                    }
                    // This is done under the monitor that start and stop hold, so an engine is not
                    // started by both onStart and this callback.
                    if (started()) {
                        offlineEngine.start();
                    }
                }
            }
        }
    };

    /**
     * Listener for the online engine; it forwards events unchanged, and stopping it is left to
     * offlineListener.
     */
    MovinPositioningListener onlineListener = new MovinPositioningListener() {
        @Override
        public final void updatedPosition(FloorPosition fpos) {
            callUpdatePositionEventListeners(fpos);
        }

        @Override
        public final void unknownLocation() {
            callUnknownLocationEventListeners();
        }

        @Override
        public final void initializedPositioningEngine(boolean success, Exception exception) {
            logger.debug("Initialized online positioning, success? {}", success);
            if (!success) {
                logger.error("Error initializing online positioning: {}", exception.getLocalizedMessage());
            }
            synchronized (stateLock) {
                onlineReady = true;
                if (!success) {
                    onlineEngine = null;
                    if (offlineReady && offlineEngine == null) {
                        callInitializedEventListeners(false, exception);
                    }
                } else {
                    if (!offlineReady || offlineEngine == null) {
                        callInitializedEventListeners(true, null);
                    }
                    if (started()) {
                        onlineEngine.start();
                    }
                }
            }
        }
    };
}
