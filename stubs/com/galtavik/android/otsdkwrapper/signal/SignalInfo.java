// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.signal;

/**
 * A signal: source and destination connection ids (null destination: everyone), name and data.
 */
public class SignalInfo<T> {
    public final String mSrcConnId;
    public final String mDstConnId;
    public final String mSignalName;
    public final T mData;

    public SignalInfo(String srcConnId, String dstConnId, String signalName, T data) {
        mSrcConnId = srcConnId;
        mDstConnId = dstConnId;
        mSignalName = signalName;
        mData = data;
    }
}
