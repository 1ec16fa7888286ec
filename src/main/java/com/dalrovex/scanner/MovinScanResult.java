/*
 * Records one beacon sighting, or one synthetic disappearance, as passed from the scanner through
 * MovinProximityEngine. Constructor values are fixed, while the package-private fields are filled
 * afterwards by code in the package; for example, the engine sets proximity and copies metadata
 * into synthetic results.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.BeaconIdentifier;

public class MovinScanResult
{
    private BeaconIdentifier beaconIdentifier;
    private int rssi;
    private byte txPower;
    /**
     * -1 means the distance is unknown; the engine then assigns UNKNOWN and sorting puts such
     * results last.
     */
    private double distance;
    private long timestamp;

    String beaconCode;
    boolean manufacturerData = false;
    String manufacturer = "unknown";
    String firmwareVersion;
    int batteryLevel;
    /**
     * Stays UNKNOWN until MovinProximityEngine classifies the result.
     */
    BeaconProximity proximity = BeaconProximity.UNKNOWN;
    int scanResultCount = 1;

    public MovinScanResult(BeaconIdentifier beaconIdentifier, int rssi, byte txPower, double distance, long timestamp)
    {
        this.beaconIdentifier = beaconIdentifier;
        this.rssi = rssi;
        this.txPower = txPower;
        this.distance = distance;
        this.timestamp = timestamp;
    }

    public BeaconIdentifier getBeaconIdentifier()
    {
        return this.beaconIdentifier;
    }

    public int getRssi()
    {
        return this.rssi;
    }

    public byte getTxPower()
    {
        return this.txPower;
    }

    public double getDistance()
    {
        return this.distance;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public boolean hasManufacturerData()
    {
        return this.manufacturerData;
    }

    public String getManufacturer()
    {
        return this.manufacturer;
    }

    public String getBeaconCode()
    {
        return this.beaconCode;
    }

    public String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    public int getBatteryLevel()
    {
        return this.batteryLevel;
    }

    public BeaconProximity getProximity()
    {
        return this.proximity;
    }

    public int getScanResultCount()
    {
        return this.scanResultCount;
    }
}
