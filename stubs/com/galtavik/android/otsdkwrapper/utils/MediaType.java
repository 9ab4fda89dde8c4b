// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.utils;

/**
 * The media of a stream; getValue() is its index (VIDEO 0, AUDIO 1).
 */
public enum MediaType {
    VIDEO, AUDIO;

    public int getValue() {
        return ordinal();
    }
}
