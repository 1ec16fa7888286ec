/*
 * Callback taking a success flag and an exception, as MovinMap's downloads report them.
 */
package com.dalrovex.maps;

public interface SuccessListener {
    void onResult(boolean success, Exception e);
}
