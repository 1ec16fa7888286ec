package com.dalrovex.sdk;

/** Handles one parsed response; false marks it invalid. */
interface ResponseHandler<T> {
    boolean handleResponse(T response);
}
