package com.dalrovex.caching;

/** Hears how an APIRequest ended. */
public interface APIRequestDelegate {
    /** Returns false when the response is not valid; a cached copy of it is then deleted. */
    boolean receivedResponse(Object response, boolean fromCache, APIRequest request, Object userData);

    void receivedException(APIRequestException exception, APIRequest request, Object userData);
}
