/*
 * Wraps a native beacon scanner chosen by SDK level, passes each scan result on to an outside
 * listener, and regularly checks scan quality so it can restart the native scanner when too many
 * beacons go quiet. The constructor creates the native scanner and registers this object as its
 * listener. start registers a Bluetooth state receiver and, if the adapter is on, starts the
 * native scanner and a repeating quality check; stop undoes both. Results build up per beacon in a
 * map that the quality task reads and prunes. That map, the task handle and the restart timestamps
 * are changed only while holding this object's monitor.
 */
package com.dalrovex.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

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

class BeaconScanner implements GetDataListener, IBeaconScanner {
    private final Logger logger = LoggerFactory.getLogger(BeaconScanner.class);

    private Context context;

    /**
     * Matches only adapter power-state broadcasts, which the receiver below uses to pause and
     * resume scanning.
     */
    private IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    /**
     * Set once in the constructor; every native start and stop goes through it.
     */
    NativeIBeaconScanner nativeScanner;

    private BluetoothAdapter bluetoothAdapter;
    private GetDataListener<MovinScanResult> scanListener;

    /**
     * Set by start and cleared by stop. The receiver, the quality task and delayed restarts all
     * check it, so they do nothing once scanning has been stopped.
     */
    boolean started;

    /**
     * Per-beacon history of results in arrival order. onGetData fills it, the quality task reads
     * and trims it, and start and adapter state changes clear it.
     */
    private Map<BeaconIdentifier, List<MovinScanResult>> resultsByBeacon = new HashMap<>();
    /**
     * Null while no check is scheduled; start and the receiver test this so only one repeating
     * check is ever scheduled at a time.
     */
    private TimerTask qualityCheckTask;
    private ScannerSettings settings = ScannerSettings.forDevice();
    /**
     * Times of recent restarts; entries older than restartWindowMs are dropped whenever a new
     * restart is recorded.
     */
    private List<Long> restartTimestamps = new ArrayList<>();
    /**
     * Time of the last restart made by the quality check. A check is skipped until
     * minStartedTimeMs has passed since then.
     */
    private long lastRestartTimestamp;
    /**
     * Called with two nulls when the restarts inside the window reach maxRestartsInWindow.
     */
    GetDataListener<Void> restartListener;


    /**
     * Follows adapter power. On STATE_ON it starts the native scanner and schedules the check
     * again; on STATE_TURNING_OFF it stops both. Other states are ignored.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!started) {
                return;
            }
            // The default 0 matches neither handled case, so a missing extra falls through the
            // switch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    logger.debug("Bluetooth adapter is turned on, the scanner will go back on.");

                    nativeScanner.start();

                    synchronized (BeaconScanner.this) {
                        // Old samples are dropped so the silence while the adapter was off is not
                        // counted as missing samples.
                        resultsByBeacon.clear();
                        if (qualityCheckTask == null) {
                            qualityCheckTask = createQualityCheckTask();
                            TimingProvider.getInstance().setInterval(
                                    settings.checkIntervalMs,
                                    settings.checkIntervalMs,
                                    qualityCheckTask);
                        }
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    logger.debug("Bluetooth adapter is turning off, the scanner will be stopped, and started once the adapter goes back on.");

                    nativeScanner.stop();

                    synchronized (BeaconScanner.this) {
                        resultsByBeacon.clear();
                        if (qualityCheckTask != null) {
                            TimingProvider.getInstance().unsetTimerTask(qualityCheckTask);
                            qualityCheckTask = null;
                        }

                    }
                    break;
            }
        }
    };

    /**
     * Throws when the device has no adapter. Checked throwables are rethrown through sneakyThrow,
     * so the constructor needs no throws clause.
     */
    public BeaconScanner(Context context) {
        try {
            this.context = context;

            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                logger.warn("Bluetooth LE not supported on this device.");
                throw new Exception("Bluetooth LE not supported on this device.");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nativeScanner = new LollipopBeaconScanner(bluetoothAdapter);
            } else {
                nativeScanner = new KitkatBeaconScanner(context, bluetoothAdapter);
            }
            nativeScanner.setBeaconListener(this);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Passes each native result to the outside listener first, then adds it to that beacon's
     * history for the quality check. The error is only passed on.
     */
    @Override
    public void onGetData(Object data, Exception error) {
        MovinScanResult result = (MovinScanResult)data;

        if (scanListener != null) {
            scanListener.onGetData(result, error);
        }

        synchronized (BeaconScanner.this) {
            // The list is created the first time a beacon is seen.
            if (!resultsByBeacon.containsKey(result.getBeaconIdentifier())) {
                resultsByBeacon.put(result.getBeaconIdentifier(), new ArrayList<MovinScanResult>());
            }
            resultsByBeacon.get(result.getBeaconIdentifier()).add(result);
        }
    }

    /**
     * Builds the periodic check. It works out the share of tracked beacons whose samples show
     * gaps, restarts the native scanner when that share is too high or when the scanner never
     * really started, and then drops old samples.
     */
    private TimerTask createQualityCheckTask() {
        return new TimerTask() {
            @Override
            public final void run() {
                if (!started) {
                    return;
                }

                synchronized (BeaconScanner.this) {
                    long nativeUptime = TimingProvider.getInstance().getTime() - nativeScanner.getLastStartedTimestamp();
                    long timeSinceStart = TimingProvider.getInstance().getTime() - lastRestartTimestamp;

                    // With the Nougat profile (3000 ms), no check runs until 3 s after a native
                    // start or after a quality restart.
                    if (nativeUptime < settings.minStartedTimeMs || timeSinceStart < settings.minStartedTimeMs) {
                        logger.verbose("Not checking scanner quality, it has been started for only {}ms, minimum time is {}ms.",
                                nativeUptime,
                                settings.minStartedTimeMs);

                        return;
                    }

                    logger.verbose("Checking the scanner quality.");

                    // Perform quality check
                    long now = TimingProvider.getInstance().getTime();
                    // Each beacon adds at most one to totalSeen, and at most one to bad.
                    int bad = 0;
                    int totalSeen = 0;

                    // Calculate bad BeaconIdentifiers
                    for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> item : resultsByBeacon.entrySet()) {
                        if (item.getValue() == null || item.getValue().size() == 0) {
                            continue;
                        }

                        // With badSampleGapMs 1500, a lone sample taken at now - 2000 counts as
                        // bad, whatever its RSSI.
                        if (item.getValue().size() == 1 &&
                                now - item.getValue().get(item.getValue().size() - 1).getTimestamp() >= settings.badSampleGapMs) {
                            // Only a single sample and it is too old, mark as bad
                            bad++;
                            totalSeen++;
                            continue;
                        }

                        boolean found = false;
                        boolean seenAsOk = false;

                        // Only pairs whose earlier sample reaches minRssi are tested. With
                        // timestamps 0, 1000 and 3000 and a 1500 ms gap limit, the second gap of
                        // 2000 marks the beacon bad and ends its scan.
                        for (int i = 1; i < item.getValue().size(); i++) {
                            // Check if timespan between two adjacent samples is long enough
                            MovinScanResult a = item.getValue().get(i - 1);
                            MovinScanResult b = item.getValue().get(i);

                            if (a.getRssi() >= settings.minRssi) {
                                seenAsOk = true;
                                // An in-between frame has missing samples, it is bad
                                if (b.getTimestamp() - a.getTimestamp() >= settings.badSampleGapMs) {
                                    bad++;
                                    totalSeen++;
                                    found = true;
                                    break;
                                }
                            }
                        }

                        // Even without a bad inner gap, a latest sample that reaches minRssi but
                        // is older than the gap limit marks the beacon bad.
                        if (!found) {
                            // Check for latest sample timestamp
                            MovinScanResult a = item.getValue().get(item.getValue().size() - 1);

                            if (a.getRssi() >= settings.minRssi) {
                                seenAsOk = true;
                                if (now - a.getTimestamp() >= settings.badSampleGapMs) {
                                    bad++;
                                    totalSeen++;
                                    found = true;
                                }
                            }
                        }

                        // A beacon with strong enough samples and no long gap counts as seen but
                        // not bad. A beacon whose samples all fall below minRssi stays out of the
                        // ratio, unless it is the single old sample case above.
                        if (!found && seenAsOk) {
                            totalSeen++;
                        }
                    }

                    // Stays 0 when nothing was counted, which avoids dividing by zero and never
                    // triggers a quality restart on its own.
                    float badPercentage = 0;
                    if (totalSeen > 0) {
                        badPercentage = bad / (float)(totalSeen);
                    }

                    // With maxBadRatio 0.7, seven bad out of ten counted beacons gives 0.7 and
                    // triggers a restart.
                    if (badPercentage >= settings.maxBadRatio) {
                        logger.verbose("Restart scan because the scanner has a poor quality: {}% is bad", badPercentage * 100);
                        // restart
                        restartTimestamps.add(TimingProvider.getInstance().getTime());

                        long restartTime = TimingProvider.getInstance().getTime();
                        int numberOfRecentRestarts = 0;
                        // Walks backwards so removing by index never shifts entries not yet
                        // visited. The count includes the timestamp just added, so with the
                        // defaults the sixth restart within 20000 ms notifies restartListener.
                        for (int i = restartTimestamps.size() - 1; i >= 0; --i) {
                            long diff = restartTime - restartTimestamps.get(i);
                            if (diff <= settings.restartWindowMs) {
                                numberOfRecentRestarts++;
                            } else {
                                restartTimestamps.remove(i);
                            }
                        }
                        if (numberOfRecentRestarts >= settings.maxRestartsInWindow && restartListener != null) {
                            restartListener.onGetData(null, null);
                        }
                        // The scanner stops now and starts again after restartDelayMs, but only if
                        // start is still in effect by then.
                        nativeScanner.stop();

                        // Holds off the next quality check for minStartedTimeMs after this
                        // restart.
                        lastRestartTimestamp = TimingProvider.getInstance().getTime();

                        // Restart scanner after some time
                        TimingProvider.getInstance().setTimeout(settings.restartDelayMs, new TimerTask() {
                            @Override
                            public void run() {
                                if (started) {
                                    nativeScanner.start();
                                }
                            }
                        });
                    } else if (!nativeScanner.getActuallyStartedState()) {
                        logger.warn("Scanner did not actually start, restarting scanner");
                        // restart
                        restartTimestamps.add(TimingProvider.getInstance().getTime());

                        long restartTime = TimingProvider.getInstance().getTime();
                        int numberOfRecentRestarts = 0;
                        for (int i = restartTimestamps.size() - 1; i >= 0; --i) {
                            long diff = restartTime - restartTimestamps.get(i);
                            if (diff <= settings.restartWindowMs) {
                                numberOfRecentRestarts++;
                            } else {
                                restartTimestamps.remove(i);
                            }
                        }
                        if (numberOfRecentRestarts >= settings.maxRestartsInWindow && restartListener != null) {
                            restartListener.onGetData(null, null);
                        }
                        nativeScanner.stop();

                        lastRestartTimestamp = TimingProvider.getInstance().getTime();

                        // Restart scanner after some time
                        TimingProvider.getInstance().setTimeout(settings.restartDelayMs, new TimerTask() {
                            @Override
                            public void run() {
                                if (started) {
                                    nativeScanner.start();
                                }
                            }
                        });
                    } else {
                        logger.verbose("Scanner has good quality: {}% is bad", badPercentage * 100);
                    }

                    // Remove values that are too old
                    for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> item : resultsByBeacon.entrySet()) {
                        if (item.getValue() == null) {
                            continue;
                        }

                        for (int i = item.getValue().size() - 1; i >= 0; i--) {
                            if (now - item.getValue().get(i).getTimestamp() >= settings.resultMaxAgeMs) {
                                item.getValue().remove(i);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setBeaconListener(GetDataListener<MovinScanResult> listener) {
        scanListener = listener;
    }

    /**
     * Does nothing when already started. The receiver is registered even if the adapter is off, so
     * a later STATE_ON broadcast starts scanning.
     */
    @Override
    public void start() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            resultsByBeacon.clear();

            context.registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);

            // While the adapter is off, neither the native scanner nor the check runs until the
            // receiver sees STATE_ON.
            if (bluetoothAdapter.isEnabled()) {
                nativeScanner.start();
                synchronized (this) {
                    if (qualityCheckTask == null) {
                        qualityCheckTask = createQualityCheckTask();
                        TimingProvider.getInstance().setInterval(
                                settings.checkIntervalMs,
                                settings.checkIntervalMs,
                                qualityCheckTask);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when not started. A failure to unregister is only logged, so the native scanner
     * and the check are still stopped.
     */
    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;

        try{
            context.unregisterReceiver(bluetoothStateReceiver);
        }
        catch(Exception e){
            logger.error("Error unregister bluetooth state receiver: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
        }

        nativeScanner.stop();

        if (qualityCheckTask != null) {
            TimingProvider.getInstance().unsetTimerTask(qualityCheckTask);
            qualityCheckTask = null;
        }
    }

    // Rethrows any throwable without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables pass through.
        // The return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
