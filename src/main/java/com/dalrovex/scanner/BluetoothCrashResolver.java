package com.dalrovex.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Works around the Bluetooth stack of Android 4.4 and older, which stops working once an LE scan
 * has seen about 2000 distinct devices: before that many are seen it turns Bluetooth off and on
 * again, forgets the devices, and restarts the LE scan if one is wanted.
 */
class BluetoothCrashResolver {
    private static final Logger logger = LoggerFactory.getLogger(BluetoothCrashResolver.class);
    /** Distinct devices after which the adapter is reset, safely below the stack's limit. */
    static final int MAX_DISTINCT_DEVICES = 1900;

    private final Context context;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private final Set<String> distinctDevices = new HashSet<>();
    private boolean shouldRestartLeScan;
    private boolean recovering;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!recovering || adapter == null) {
                return;
            }
            if (state == BluetoothAdapter.STATE_OFF) {
                adapter.enable();
            } else if (state == BluetoothAdapter.STATE_ON) {
                recovering = false;
                logger.info("Bluetooth is back after the reset");
                if (shouldRestartLeScan) {
                    adapter.startLeScan(leScanCallback);
                }
            }
        }
    };

    BluetoothCrashResolver(Context context, BluetoothAdapter.LeScanCallback leScanCallback) {
        this.context = context;
        this.leScanCallback = leScanCallback;
    }

    synchronized void start() {
        if (!started && context != null) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            started = true;
        }
    }

    synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }

    void setShouldRestartLeScan(boolean shouldRestartLeScan) {
        this.shouldRestartLeScan = shouldRestartLeScan;
    }

    synchronized void notifyScannedDevice(String macAddress) {
        if (macAddress == null || recovering || !distinctDevices.add(macAddress)) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (distinctDevices.size() >= MAX_DISTINCT_DEVICES && adapter != null) {
            logger.warn("Seen {} distinct devices, resetting Bluetooth", distinctDevices.size());
            distinctDevices.clear();
            recovering = true;
            adapter.disable();
        }
    }
}
