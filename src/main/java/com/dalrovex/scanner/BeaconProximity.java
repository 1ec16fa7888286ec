/*
 * Coarse distance class of a ranged beacon, or unknown.
 */
package com.dalrovex.scanner;

public enum BeaconProximity {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
