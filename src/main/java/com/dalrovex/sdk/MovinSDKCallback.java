/*
 * Receives an initialization outcome: a success flag and an exception.
 */
package com.dalrovex.sdk;

public interface MovinSDKCallback {
    void initialized(boolean success, Exception e);
}
