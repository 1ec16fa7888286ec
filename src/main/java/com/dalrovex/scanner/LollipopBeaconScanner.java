package com.dalrovex.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
/**Scanner using the newer Lollipop api */
public class LollipopBeaconScanner implements NativeIBeaconScanner {

	private static final Logger logger = LoggerFactory.getLogger(LollipopBeaconScanner.class);

	/**
	 * The queue which contains the raw packets that are
	 * received by the scanCallback
	 */
	private ArrayBlockingQueue<RawBeaconPacket> queue;

	private GetDataListener<MovinScanResult> listener;

	/** The processor consumes the queue by parsing the packets, and is stopped on stop() */
	private ScanResultConsumer processor;

	/**
	 * This is true only when the scanner seems to really work, needed
	 * because otherwise the Le scanner can sometimes be in a bad state
	 */
	private boolean actuallyStarted;

	/** The LE scanner used to scan for beacons */
	private BluetoothLeScanner leScanner;

	/** True when the scanner is started */
	private boolean started;

	private BluetoothAdapter bluetoothAdapter;

	private ScanSettings scanSettings;
	private long lastStartedTimestamp;

	public LollipopBeaconScanner(BluetoothAdapter bluetoothAdapter) {
		this.bluetoothAdapter = bluetoothAdapter;
		// The callback type, match mode and match count setters exist only from Marshmallow on, so
		// older versions get low latency and immediate delivery only. A report delay of 0 delivers
		// each result at once instead of batching.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			logger.debug("Creating Bluetooth scan settings for Marshmallow");
			scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
					.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
					.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
					.setReportDelay(0)
					.build();
		} else {
			logger.debug("Creating Bluetooth scan settings for Lollipop");
			scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(0)
					.build();
		}
	}

	@Override
	public void setBeaconListener(GetDataListener<MovinScanResult> listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void start() {
		if (started) {
			return;
		}

		started = true;
		// This is set optimistically. onScanFailed, a missing scanner or an exception below sets it
		// to false, and onScanFailed may arrive asynchronously after start returns.
		actuallyStarted = true;
		lastStartedTimestamp = TimingProvider.getInstance().getTime();

		logger.verbose("Starting LollipopBeaconScanner");
		queue = new ArrayBlockingQueue<>(300);
		processor = new ScanResultConsumer(queue, null, listener);
		ThreadPoolHelper.threadPool.execute(processor);

		try {
			// The scanner is cached once acquired. getBluetoothLeScanner returns null while
			// Bluetooth is off, so a null result is retried on the next start.
			if (leScanner == null) {
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
			}
			if (leScanner != null) {
				// With no filters, every advertisement is reported and parsing decides what is a
				// beacon.
				leScanner.startScan(null, scanSettings, scanCallback);
			} else {
				logger.error("Could not start the BluetoothLeScanner, it could not be acquired (is bluetooth disabled?)");
				actuallyStarted = false;
			}
		} catch (Exception e) {
			logger.error("Error getting or starting LE scanner: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			actuallyStarted = false;
		}
	}

	@Override
	public synchronized void stop() {
		if (!started) {
			return;
		}
		started = false;
		logger.verbose("Stopping LollipopBeaconScanner");
		if (leScanner != null) {
			try {
				// Failures here are only logged, so stop() still goes on to release the consumer
				// and queue.
				leScanner.stopScan(scanCallback);
			} catch (Exception e) {
				logger.error("Error stopping scan: {}", e.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			}
		}

		// Release the resource for the processor so it stops to consume actions
		processor.stopped = true;
		processor = null;
		queue = null;
	}

	/** Callback implementation for the new scanner API */
	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			if (!started) {
				return;
			}

			// stop() nulls the queue, and callbacks can still arrive after that.
			if (queue == null) {
				logger.error("Queue is null, cannot handle LeScan.");
				return;
			}

			String address = result.getDevice().getAddress();
			byte[] recordArray = result.getScanRecord().getBytes();
			byte[] recordCopy = new byte[recordArray.length];
			System.arraycopy(recordArray, 0, recordCopy, 0, recordArray.length);
			int rssi = result.getRssi();

			RawBeaconPacket packet = new RawBeaconPacket(address, rssi, recordCopy);

			try {
				boolean success;
				// This waits at most 0.1 ms for room, so the callback is not blocked and packets
				// are dropped while the queue is full.
				success = queue.offer(packet, 100000, TimeUnit.NANOSECONDS);
				if (!success) {
					logger.warn("Unsuccessful offered event! {}", queue.size());
				}
			} catch (InterruptedException e) {
				logger.error("InterruptedException: {}", e.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			} catch (NullPointerException e) {
				if (queue != null) {
					logger.error("Error offering result: {}", e.getLocalizedMessage());
					throw e;
				}
				logger.error("Error offering to queue, it is null: {}", e.getLocalizedMessage());
				if (started) {
					logger.error("Queue is null but the scanner is started!");
					throw new RuntimeException("Queue is null, started is true.", e);
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			// This lets getActuallyStartedState report a scan that the system refused.
			actuallyStarted = false;
			String message;
			if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
				message = "SCAN_FAILED_INTERNAL_ERROR";
			} else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
				message = "SCAN_FAILED_FEATURE_UNSUPPORTED";
			} else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
				message = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
			} else {
				// Any code not matched above is labelled as already started.
				message = "SCAN_FAILED_ALREADY_STARTED";
			}
			logger.error("Could not start scan, error code {}, message: {}", errorCode, message);
		}
	};

	/** Returns true if the scanner actually started scanning */
	@Override
	public boolean getActuallyStartedState() {
		return actuallyStarted;
	}

	@Override
	public long getLastStartedTimestamp() {
		return lastStartedTimestamp;
	}

}
