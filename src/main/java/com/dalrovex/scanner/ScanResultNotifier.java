/*
 * Handles one packet on a pool thread: it reports the device address to the crash resolver, then
 * parses the packet and passes any non-null result to the listener.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

class ScanResultNotifier implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(ScanResultNotifier.class);
    private RawBeaconPacket packet;
    private BluetoothCrashResolver crashResolver;
    private final GetDataListener<MovinScanResult> listener;

    public ScanResultNotifier(RawBeaconPacket packet, BluetoothCrashResolver crashResolver, GetDataListener<MovinScanResult> listener) {
        this.packet = packet;
        this.crashResolver = crashResolver;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (crashResolver != null) {
            crashResolver.notifyScannedDevice(packet.address);
        }

        // Without a listener the packet is not parsed at all.
        if (listener != null) {
            MovinScanResult result = packet.parseScanResult();
            if (result != null) {
                // Notifiers that share one listener deliver to it one at a time.
                synchronized (listener) {
                    listener.onGetData(result, null);
                }
            }
        }
    }
}
