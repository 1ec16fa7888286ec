/*
 * Wraps a request failure with an integer code naming its kind, which APIRequest hands to its
 * delegate through receivedException.
 */
package com.dalrovex.caching;

public class APIRequestException extends Exception {

    public static final int APIRequestErrorTypeUnknown = 0;
    public static final int APIRequestErrorTypeConnection = 1;
    public static final int APIRequestErrorTypeReadCache = 2;
    public static final int APIRequestErrorTypeParseJson = 3;
    /**
     * Set when a parsed JSON object has a false success flag; the message comes from errorMessage
     * or message, else the whole response text.
     */
    public static final int APIRequestErrorTypeJson = 4;

    private int errorCode = APIRequestErrorTypeUnknown;

    public APIRequestException(Exception exception, int errorCode) {
        super(exception);
        this.errorCode = errorCode;
    }

    public APIRequestException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
