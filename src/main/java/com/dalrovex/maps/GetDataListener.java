package com.dalrovex.maps;

/** Receives (data, null) on success, (null, exception) on failure. */
public interface GetDataListener<T> {
    void onGetData(T data, Exception e);
}
