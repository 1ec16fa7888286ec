package com.dalrovex.scanner;

/** A scanner over the platform's Bluetooth LE API. */
interface NativeIBeaconScanner extends IBeaconScanner {
    /** Whether the platform scan is running. */
    boolean getActuallyStartedState();

    /** When the platform scan was last started, in ms of the TimingProvider clock. */
    long getLastStartedTimestamp();
}
