/*
 * Tuning values for BeaconScanner's quality check. Devices below Nougat get the defaults. Nougat
 * and later get a wider sample gap, more frequent checks, a longer restart delay, a 3 s wait after
 * each start, and one fewer allowed restart per window.
 */
package com.dalrovex.scanner;

import android.os.Build;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

class ScannerSettings {
    private static final Logger logger = LoggerFactory.getLogger(ScannerSettings.class);

    /**
     * A gap this long between samples, or since the latest one, marks a beacon bad.
     */
    int badSampleGapMs = 1500;
    /**
     * Samples below this RSSI are ignored in gap tests, except for the single old sample case.
     */
    float minRssi = -95F;
    /**
     * A share of bad beacons at or above this value triggers a restart.
     */
    float maxBadRatio = 0.7F;
    /**
     * Samples older than this are pruned after each check.
     */
    int resultMaxAgeMs = 6000;
    int restartDelayMs = 400;
    int checkIntervalMs = 2500;
    /**
     * 0 on older devices, so no check is held back after a start.
     */
    int minStartedTimeMs = 0;
    int restartWindowMs = 20000;
    int maxRestartsInWindow = 6;

    /**
     * Private, so instances come only from forDevice.
     */
    private ScannerSettings() {
    }

    public static ScannerSettings forDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            logger.debug("Using default scanner settings");
            return new ScannerSettings();
        } else {
            logger.debug("Using Nougat scanner settings");
            ScannerSettings settings = new ScannerSettings();
            settings.badSampleGapMs = 2000;
            settings.restartDelayMs = 1500;
            settings.checkIntervalMs = 1000;
            settings.minStartedTimeMs = 3000;
            settings.maxRestartsInWindow = 5;
            return settings;
        }
    }
}
