package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * This engine aggregates the other positioners (e.g. {@link HybridPositioner},
 * {@link PositionSmoother}) to provide a unified interface for
 * getting the user's location.
 *
 * For modifying or understanding the arrangement of positioning
 * engines, this is a good class to look into.
 *
 * Build your own solutions by extending {@link MovinPositioner}.
 */
public class MovinPositioningEngine extends MovinPositioner implements MovinPositioningListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinPositioningEngine.class);

    private MovinMap map;
    private MovinBeaconScanner beaconScanner;
    private HybridPositioner hybridPositioner;
    private PositionSmoother positionSmoother;
    private FloorSmoother floorSmoother;
    private MovementCalculator movementCalculator;
    private boolean created = false;
    private boolean engineInitialized = false;

    /**
     * Create your own positioning engine, given a MovinMap and a
     * MovinBeaconScanner which is the hardware level.
     * @param map Movin Maps interface.
     * @param beaconScanner the scanner used.
     */
    public MovinPositioningEngine(MovinMap map, MovinBeaconScanner beaconScanner) {
        this.map = map;
        this.beaconScanner = beaconScanner;
    }

    /**
     * Initialize the positioning engine.
     */
    public void initialize() {
        // Only the first call builds the chain. Later calls return at once.
        if (created) {
            return;
        }
        created = true;
        hybridPositioner = new HybridPositioner(this.map, this.beaconScanner);
        try {
            // If MovementCalculator cannot be created, PositionSmoother runs with it null and uses
            // zero heading and velocity.
            movementCalculator = new MovementCalculator();
        } catch (Exception e) {
            movementCalculator = null;
        }
        // Chain order: hybridPositioner feeds floorSmoother, which feeds positionSmoother, which
        // feeds this engine. Each stage subscribes to its source in its constructor.
        floorSmoother = new FloorSmoother(hybridPositioner);
        positionSmoother = new PositionSmoother(floorSmoother, movementCalculator);
        // Registered before hybridPositioner.initialize so the initialization result travelling up
        // the chain is not missed.
        positionSmoother.addPositioningListener(this);
        hybridPositioner.initialize(positionSmoother);
    }

    @Override
    public void onStart() {
        // Calling start() without initialize() builds the chain first.
        if (!created) {
            initialize();
        }
        // Starting the top stage starts floorSmoother and hybridPositioner in turn.
        positionSmoother.start();
    }

    @Override
    public void onStop() {
        positionSmoother.stop();
    }

    public boolean isInitialized() {
        return this.engineInitialized;
    }

    @Override
    public void updatedPosition(FloorPosition fpos) {
        callUpdatePositionEventListeners(fpos);
    }

    @Override
    public void unknownLocation() {
        callUnknownLocationEventListeners();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception exception) {
        // Set on failure too, so this means a result arrived, not that it succeeded.
        this.engineInitialized = true;
        callInitializedEventListeners(success, exception);
    }
}
