package com.galtavik.android.utils;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

/**
 * The LogWrapper that most classes log through. No crash-report service is wired, so it logs as a
 * LogWrapper does.
 */
public class CrashlyticsLogWrapper extends LogWrapper {

    public CrashlyticsLogWrapper(short level) {
        super(level);
    }
}
