package com.dalrovex.positioning.realtime.offline;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.realtime.offline.database.ImageSurface;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.positioning.realtime.offline.database.SurfaceMetaData;
import com.dalrovex.positioning.realtime.offline.database.SurfaceType;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.AsyncQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline positioner: compares the signal strengths of the beacons in range with the RSSI
 * surfaces of the positioning database, which give the strength each beacon is expected to have
 * at each point of each floor, and takes the point and floor where they match best.
 */
public class ProbabilityMerger extends MovinPositioner implements MovinBeaconScannerListener {
    /** Grid step of the search, in metres. */
    private static final double STEP = 1.0;
    /** The strength taken for a beacon that has no surface on a floor. */
    private static final double NO_SIGNAL_RSSI = -110;

    private MovinMap map;
    private MovinBeaconScanner beaconScanner;
    private PositioningDatabase database;

    public ProbabilityMerger(MovinMap map, MovinBeaconScanner beaconScanner, PositioningDatabase database) {
        this.map = map;
        this.beaconScanner = beaconScanner;
        this.database = database;
    }

    @Override
    public void onStart() {
        beaconScanner.start(this);
    }

    @Override
    public void onStop() {
        beaconScanner.stop(this);
    }

    @Override
    public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> rangedBeacons) {
        List<BeaconIdentifier> ids = new ArrayList<>();
        List<Integer> rssis = new ArrayList<>();
        for (MovinRangedBeacon rangedBeacon : rangedBeacons) {
            // Shuffled beacons are known to the database under their own id.
            BeaconIdentifier id = rangedBeacon.getBeacon() != null ? rangedBeacon.getBeacon().getIdentifier() : rangedBeacon.getBeaconIdentifier();
            if (rangedBeacon.getRssi() != 0 && id != null && database.isBeaconKnown(id)) {
                ids.add(id);
                rssis.add(rangedBeacon.getRssi());
            }
        }
        if (ids.isEmpty()) {
            post(null);
            return;
        }
        FloorPosition best = null;
        double bestCost = Double.MAX_VALUE;
        for (double floor : database.getFloors()) {
            ImageSurface[] surfaces = new ImageSurface[ids.size()];
            boolean anyLoaded = false;
            for (int i = 0; i < ids.size(); i++) {
                SurfaceMetaData surface = database.getSurface(ids.get(i), SurfaceType.Rssi, floor);
                surfaces[i] = surface == null ? null : surface.getImageSurface();
                anyLoaded |= surfaces[i] != null;
            }
            if (!anyLoaded) {
                continue;
            }
            for (double x = 0; x <= database.getWidth(); x += STEP) {
                for (double y = 0; y <= database.getHeight(); y += STEP) {
                    double cost = 0;
                    for (int i = 0; i < ids.size(); i++) {
                        double expected = surfaces[i] == null ? NO_SIGNAL_RSSI : surfaces[i].valueAt(x, y);
                        cost += (rssis.get(i) - expected) * (rssis.get(i) - expected);
                    }
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = new FloorPosition((float) floor, database.getCoordinate(x, y));
                    }
                }
            }
        }
        // Nothing is said while the surfaces are still loading.
        if (best != null) {
            post(best);
        }
    }

    /**
     * Listeners hear of it outside the scanner's callback, as they may start or stop scanners.
     */
    private void post(final FloorPosition position) {
        AsyncQueue.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                if (position == null) {
                    callUnknownLocationEventListeners();
                } else {
                    callUpdatePositionEventListeners(position);
                }
            }
        });
    }

    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
        return false;
    }

    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearest) {
    }
}
