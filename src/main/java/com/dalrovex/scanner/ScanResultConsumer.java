/*
 * Empties a queue of raw packets on its own thread and hands each one to a shared thread pool as a
 * ScanResultNotifier, so parsing and listener calls run away from the consuming thread. The loop
 * ends when stopped is set, or when an interrupt arrives during the short recovery sleep.
 */
package com.dalrovex.scanner;

import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class ScanResultConsumer implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(ScanResultConsumer.class);

    private final BlockingQueue<RawBeaconPacket> packetQueue;
    /**
     * Volatile so a stop set by another thread is seen. It is checked only between polls, so
     * leaving can take up to 30 s.
     */
    volatile boolean stopped = false;
    private BluetoothCrashResolver crashResolver;
    private final GetDataListener<MovinScanResult> listener;

    public ScanResultConsumer(BlockingQueue<RawBeaconPacket> packetQueue, BluetoothCrashResolver crashResolver, GetDataListener<MovinScanResult> listener) {
        this.packetQueue = packetQueue;
        this.crashResolver = crashResolver;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!stopped) {
            RawBeaconPacket packet;
            try {
                // The timeout makes the loop recheck stopped at least every 30 s while the queue
                // is empty.
                packet = packetQueue.poll(30, TimeUnit.SECONDS);
                if (packet != null) {
                    ThreadPoolHelper.threadPool.execute(new ScanResultNotifier(packet, crashResolver, listener));
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted exception in BeaconConsumer: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e2) {
                    logger.warn("Interrupted exception in BeaconConsumer: {}", e.getLocalizedMessage());
                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                    return;
                }
            }
        }
    }
}
