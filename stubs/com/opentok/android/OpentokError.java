// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.opentok.android;

/**
 * An error reported by the video session: a numeric code and a message.
 */
public class OpentokError {
    private final int mErrorCode;
    private final String mMessage;

    public OpentokError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
