package com.dalrovex.scanner;

import com.dalrovex.maps.GetDataListener;

/** Interface for a class which scans for beacons in the air, parses them and reports the parsed results to a listener */
public interface IBeaconScanner {

	/** Start scanning for beacons, listener will be notified of the parsed results */
	public void start();

	/** Stop scanning for beacons */
	public void stop();

	/** Set a listener that will be notified for each scanned beacon */
	public void setBeaconListener(GetDataListener<MovinScanResult> listener);
}
