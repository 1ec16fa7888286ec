package com.dalrovex.scanner;

import java.util.List;

public interface MovinBeaconScannerListener {
    void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons);

    /** Whether this beacon may become this listener's nearest beacon. */
    boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon);

    /** The nearest beacon is null when none is near any more. */
    void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearest);
}
