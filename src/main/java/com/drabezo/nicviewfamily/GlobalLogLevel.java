package com.drabezo.nicviewfamily;

/** Holds the global log level, accessible within the entire module. */
public class GlobalLogLevel {
    /**
     * 0x00FF is 255; a short, like the per-class LOCAL_LOG_LEVEL.
     */
    static final short MAX_LOG_LEVEL = 0x00FF;
}
