package com.dalrovex.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class KitkatBeaconScanner implements NativeIBeaconScanner {

	private static Logger logger = LoggerFactory.getLogger(KitkatBeaconScanner.class);

	private GetDataListener<MovinScanResult> resultListener;

	// Stores packets to be parsed from a bounded queue
	private ArrayBlockingQueue<RawBeaconPacket> queue;
	// The consumer that parses the queued packets received by the listener
	private ScanResultConsumer processor;

	private BluetoothAdapter bluetoothAdapter;

	private boolean started = false;
	private long lastStartedTimestamp;
	/** Only set to true if the Le scanner seems to work */
	private boolean actuallyStarted;

	private BluetoothCrashResolver crashResolver;

	public KitkatBeaconScanner(Context context, BluetoothAdapter adapter) {
		bluetoothAdapter = adapter;
		crashResolver = new BluetoothCrashResolver(context, leScanCallback);
	}

	@Override
	public void start() {
		if (started) {
			return;
		}

		started = true;

		lastStartedTimestamp = TimingProvider.getInstance().getTime();
		// This is set optimistically, then replaced by the startLeScan result, or by false on an
		// exception.
		actuallyStarted = true;

		logger.verbose("Starting KitkatBeaconScanner");

		// Each start builds a fresh queue and consumer, holding at most 300 packets, so nothing
		// queued before a stop is carried into the next run.
		queue = new ArrayBlockingQueue<>(300);
		processor = new ScanResultConsumer(queue, crashResolver, resultListener);
		ThreadPoolHelper.threadPool.execute(processor);

		try {
			// A false return is logged but the crash resolver is still started.
			actuallyStarted = bluetoothAdapter.startLeScan(leScanCallback);
			if (!actuallyStarted) {
				logger.error("Could not start Le scan, it returned false. Bad state detected, should start again.");
			}
			crashResolver.start();
			// The resolver may restart the Le scan only while started. stop() turns this off after
			// stopLeScan.
			crashResolver.setShouldRestartLeScan(true);
		} catch (Exception e) {
			logger.error("Error starting LE scan: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			actuallyStarted = false;
		}
	}

	@Override
	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		logger.verbose("Stopping KitkatBeaconScanner");

		crashResolver.stop();

		bluetoothAdapter.stopLeScan(leScanCallback);
		crashResolver.setShouldRestartLeScan(false);
		// Released the resource for the processor so it stops to
		// consume actions
		processor.stopped = true;
		processor = null;
		queue = null;
	}

	@Override
	public void setBeaconListener(GetDataListener<MovinScanResult> listener) {
		resultListener = listener;
	}



	// Receives bluetooth packets and offers these to the queue for futher
	// processing
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (!started) {
				logger.warn("KitkatBeaconScanner is not started, ignore bluetooth Le result");
				return;
			}
			// A callback can arrive after stop() has nulled the queue, and that packet is dropped.
			// The queue is read once, so that stop() cannot null it between the check and the use.
			ArrayBlockingQueue<RawBeaconPacket> queue = KitkatBeaconScanner.this.queue;
			if (queue == null) {
				logger.error("Queue is null, cannot handle LeScan.");
				return;
			}
			String address = device.getAddress();

			// The packet is parsed later on the consumer thread, so it gets its own array rather
			// than sharing the one handed to this callback.
			byte[] scanRecordCopy = new byte[scanRecord.length];
			System.arraycopy(scanRecord, 0, scanRecordCopy, 0, scanRecord.length);
			RawBeaconPacket packet = new RawBeaconPacket(address, rssi, scanRecordCopy);

			try {
				boolean success;
				// This waits at most 100000 ns (0.1 ms) for room. When the queue is full the
				// packet is dropped and logged, so the Bluetooth callback is not held up.
				success = queue.offer(packet, 100000, TimeUnit.NANOSECONDS);
				if (!success) {
					logger.warn("Unsuccessful offered event! {}", queue.size());
				}
			} catch (InterruptedException e) {
				logger.error("InterruptedException: {}", e.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			}
		}
	};

	/**
	 * Returns if the Le scanner started correctly or not, this is useful
	 * because the Le scanner can sometimes be in a bad state when started
	 */
	@Override
	public boolean getActuallyStartedState() {
		return actuallyStarted;
	}

	@Override
	public long getLastStartedTimestamp() {
		return lastStartedTimestamp;
	}
}
