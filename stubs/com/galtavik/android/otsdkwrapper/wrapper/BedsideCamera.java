// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.wrapper;

import android.content.Context;

import com.galtavik.android.otsdkwrapper.utils.OTConfig;

/**
 * The Bedside camera (a device): joins a session as Bedside and publishes a video stream until stopped.
 */
public class BedsideCamera {
    public static final String NAME = "Bedside";

    private final OTWrapper mWrapper;

    public BedsideCamera(Context context, String sessionId, String token, String apiKey) {
        mWrapper = new OTWrapper(context, new OTConfig.OTConfigBuilder(sessionId, token, apiKey).name(NAME).build());
    }

    /** Joins the session and publishes the stream. */
    public void start() {
        mWrapper.connect();
        mWrapper.publish();
    }

    /** Ends the stream and leaves the session. */
    public void stop() {
        mWrapper.disconnect();
    }
}
