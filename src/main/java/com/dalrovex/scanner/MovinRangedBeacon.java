/*
 * Holds one scan as delivered to scanner listeners: the matched map beacon, which is null when no
 * added map has the identifier, plus the distance, rssi, proximity and identifier copied from the
 * raw result, which is kept as well. Fields are set once in the constructor and only read
 * afterwards.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinBeacon;

public class MovinRangedBeacon
{
    private MovinBeacon beacon; // null if not in any of the loaded maps
    /**
     * -1 for a beacon reported as disappeared; such a beacon is also UNKNOWN in proximity.
     */
    private double distance;
    private int rssi;
    private BeaconProximity proximity;
    private BeaconIdentifier beaconIdentifier;
    private MovinScanResult rawScanResult;

    public MovinRangedBeacon(MovinBeacon beacon, double distance, int rssi, BeaconProximity proximity,
            BeaconIdentifier beaconIdentifier, MovinScanResult rawScanResult)
    {
        this.beacon = beacon;
        this.distance = distance;
        this.rssi = rssi;
        this.proximity = proximity;
        this.beaconIdentifier = beaconIdentifier;
        this.rawScanResult = rawScanResult;
    }

    public BeaconIdentifier getBeaconIdentifier()
    {
        return this.beaconIdentifier;
    }

    public BeaconProximity getProximity()
    {
        return this.proximity;
    }

    public int getRssi()
    {
        return this.rssi;
    }

    public double getDistance()
    {
        return this.distance;
    }

    public MovinBeacon getBeacon()
    {
        return this.beacon;
    }

    public MovinScanResult getRawScanResult()
    {
        return this.rawScanResult;
    }

}
