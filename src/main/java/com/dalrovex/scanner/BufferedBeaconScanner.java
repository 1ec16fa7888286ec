/*
 * Collects every scan result reported by the wrapped BeaconScanner per beacon, and on a repeating
 * timer drops results older than the buffer window and emits one averaged result per beacon to the
 * listener. onGetData and emitAveragedResults share resultsByBeacon and are both synchronized on
 * this instance, so adding and pruning never interleave. start() starts scanning and schedules the
 * timer, and stop() stops both. The window starts at 4000 ms and moves to 8000 ms once the
 * scanner's restart callback fires.
 */
package com.dalrovex.scanner;

import android.content.Context;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * This class stores all received beacons for 4 seconds and averages the results and emits them,
 * This smoothens the received results, therefore giving a better estimate for the position as well
 * as being stable to missing packets.
 */
public class BufferedBeaconScanner implements GetDataListener<MovinScanResult> {

	private static Logger logger = LoggerFactory.getLogger(BufferedBeaconScanner.class);

	private HashMap<BeaconIdentifier, List<MovinScanResult>> resultsByBeacon;
	/**
	 * A result with timestamp t is kept while t + bufferWindowMs is not below now.
	 */
	private int bufferWindowMs = 4000;




	private IBeaconScanner scanner;

	private GetDataListener<List<MovinScanResult>> listener;


	private int intervalMs = 1000;
	private TimerTask timerTask;


	public BufferedBeaconScanner(Context context) {
		BeaconScanner beaconScanner = new BeaconScanner(context);
		// A bad scanner doubles the buffer window
		beaconScanner.restartListener = new GetDataListener() {
			@Override
			public void onGetData(Object data, Exception exception) {
				// The log only fires on the first switch, because the window is 8000 afterwards.
				if (bufferWindowMs == 4000) {
					logger.debug("Bad scanner detected, use increased buffer length");
				}
				bufferWindowMs = 8000;
			}
		};
		scanner = beaconScanner;
		scanner.setBeaconListener(this);

		resultsByBeacon = new HashMap<>();
	}


	@Override
	synchronized public void onGetData(MovinScanResult data, Exception exception) {
		BeaconIdentifier beacon = data.getBeaconIdentifier();
		// Lists are never removed from the map in this class, so a beacon that goes quiet keeps an
		// empty list, which emitAveragedResults skips.
		if (!resultsByBeacon.containsKey(beacon)) {
			resultsByBeacon.put(beacon, new ArrayList<MovinScanResult>());
		}
		resultsByBeacon.get(beacon).add(data);
	}


	public void start() {
		scanner.start();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				emitAveragedResults();
			}
		};
		TimingProvider.getInstance().setInterval(intervalMs, intervalMs, timerTask);
	}


	public void stop() {
		scanner.stop();
		TimingProvider.getInstance().unsetTimerTask(timerTask);
	}


	public void setListener(GetDataListener<List<MovinScanResult>> listener) {
		this.listener = listener;
	}


	/**
	 * Remove old scan results from the map of results, then average the remaining ones for all
	 * entries and emit them to the listener
	 */
	synchronized final void emitAveragedResults() {
		long now = TimingProvider.getInstance().getTime();
		for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> entry : resultsByBeacon.entrySet()) {
			List<MovinScanResult> results = entry.getValue();
			// Walking backwards keeps remove(i) from shifting entries that are not yet visited.
			for (int i = results.size() - 1; i >= 0; --i) {
				MovinScanResult currResult = results.get(i);
				// With a 4000 ms window and now 10000, a timestamp of 5999 gives 9999 and is
				// removed, while 6000 gives 10000 and is kept.
				if (currResult.getTimestamp() + bufferWindowMs < now) {
					results.remove(i);
				}
			}
		}

		List<MovinScanResult> averaged = new ArrayList<>();

		for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> entry : resultsByBeacon.entrySet()) {
			if (entry.getValue().size() == 0) {
				continue;
			}

			int sumRssi = 0, averageRssi = 0;
			double sumDistance = 0, averageDistance = 0;
			byte txPower = 0;
			String beaconCode = null, firmwareVersion = null, manufacturer = null;
			int batteryLevel = 0;

			for (MovinScanResult result : entry.getValue()) {
				sumRssi += result.getRssi();
				sumDistance += result.getDistance();
				// txPower ends up as the value of the last result in the list.
				txPower = result.getTxPower();

				// The manufacturer fields come from the last result that carried manufacturer
				// data.
				if (result.hasManufacturerData()) {
					beaconCode = result.getBeaconCode();
					firmwareVersion = result.getFirmwareVersion();
					batteryLevel = result.getBatteryLevel();
					manufacturer = result.getManufacturer();
				}
			}
			// For RSSI values of -70 and -71, -141 / 2 is -70.5, which Math.round turns into -70.
			averageRssi = Math.round((float) sumRssi / entry.getValue().size());
			averageDistance = (double) sumDistance / (double) entry.getValue().size();
			// The averaged result is stamped with the emission time, not with any scan time.
			MovinScanResult averagedResult = new MovinScanResult(entry.getKey(), averageRssi,
					txPower, averageDistance, now);
			averagedResult.scanResultCount = entry.getValue().size();

			//Was there any manufacturerdata

			if (beaconCode != null) {
				averagedResult.manufacturer = manufacturer;
				averagedResult.beaconCode = beaconCode;
				averagedResult.manufacturerData = true;
				averagedResult.batteryLevel = batteryLevel;
				averagedResult.firmwareVersion = firmwareVersion;
			}

			averaged.add(averagedResult);
		}
		// Without a listener, the averaged list is discarded, but stale results have still been
		// pruned.
		if (listener != null) {
			listener.onGetData(averaged, null);
		}

	}



}
