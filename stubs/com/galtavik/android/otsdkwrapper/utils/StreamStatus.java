// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.utils;

import android.view.View;

/**
 * A stream's view, which media it has and which the container shows (subscribes to).
 */
public class StreamStatus {
    private final View mView;
    private final boolean[] mHas = {true, true};
    private final boolean[] mSubscribed = {true, true};

    /** A stream with video and audio, both subscribed, shown in the given view. */
    public StreamStatus(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public boolean has(MediaType type) {
        return mHas[type.getValue()];
    }

    public void setHas(MediaType type, boolean has) {
        mHas[type.getValue()] = has;
    }

    public boolean subscribedTo(MediaType type) {
        return mSubscribed[type.getValue()];
    }

    public void setContainerStatus(MediaType type, boolean subscribed) {
        mSubscribed[type.getValue()] = subscribed;
    }
}
