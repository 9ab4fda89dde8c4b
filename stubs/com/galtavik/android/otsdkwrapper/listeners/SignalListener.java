// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.listeners;

import com.galtavik.android.otsdkwrapper.signal.SignalInfo;

/**
 * Hears the signals of one name, on the main thread.
 */
public interface SignalListener<T> {
    void onSignalReceived(SignalInfo<T> signalInfo, boolean isSelfSignal);
}
