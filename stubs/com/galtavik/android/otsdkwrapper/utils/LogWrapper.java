// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.utils;

import android.util.Log;

/**
 * Logs to android.util.Log; a level of 3 or more lets d through, 2 or more w, 1 or more e.
 */
public class LogWrapper {
    private final short mLevel;

    public LogWrapper(short level) {
        mLevel = level;
    }

    public void d(String tag, Object... parts) {
        if (mLevel >= 3) Log.d(tag, join(parts));
    }

    public void w(String tag, Object... parts) {
        if (mLevel >= 2) Log.w(tag, join(parts));
    }

    public void e(String tag, Object... parts) {
        if (mLevel >= 1) Log.e(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(String.valueOf(part));
        }
        return sb.toString();
    }
}
