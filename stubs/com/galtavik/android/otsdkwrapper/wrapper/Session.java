// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.wrapper;

import com.galtavik.android.otsdkwrapper.signal.SignalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-process video session, shared by every wrapper of this process that connects with its id:
 * its connections, their published streams, and the signals between them.
 */
final class Session {
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    private final List<OTWrapper> mConnections = new ArrayList<>();
    // publisher -> its stream id
    private final Map<OTWrapper, String> mStreams = new LinkedHashMap<>();

    static synchronized Session get(String sessionId) {
        Session session = SESSIONS.get(sessionId);
        if (session == null) {
            session = new Session();
            SESSIONS.put(sessionId, session);
        }
        return session;
    }

    /** The newcomer hears of itself, then of every connection and stream already there; they hear of it. */
    synchronized void join(OTWrapper w) {
        mConnections.add(w);
        int total = mConnections.size();
        w.connectionCreated(total, w);
        for (OTWrapper c : mConnections) {
            if (c != w) {
                w.connectionCreated(total, c);
                c.connectionCreated(total, w);
            }
        }
        for (Map.Entry<OTWrapper, String> stream : mStreams.entrySet()) {
            w.streamCreated(stream.getKey().getOwnConnId(), stream.getValue());
        }
    }

    synchronized void leave(OTWrapper w) {
        unpublish(w);
        for (OTWrapper c : mConnections) {
            c.connectionDestroyed(mConnections.size() - 1, w);
        }
        mConnections.remove(w);
    }

    synchronized void publish(OTWrapper w, String streamId) {
        mStreams.put(w, streamId);
        for (OTWrapper c : mConnections) {
            if (c != w) c.streamCreated(w.getOwnConnId(), streamId);
        }
    }

    private void unpublish(OTWrapper w) {
        String streamId = mStreams.remove(w);
        if (streamId != null) {
            for (OTWrapper c : mConnections) {
                if (c != w) c.streamDestroyed(streamId);
            }
        }
    }

    /** To every connection, or only to the destination when one is set, with the sender as source. */
    synchronized void signal(String srcConnId, SignalInfo<String> signal) {
        for (OTWrapper c : mConnections) {
            if (signal.mDstConnId == null || signal.mDstConnId.equals(c.getOwnConnId())) {
                c.signalReceived(new SignalInfo<>(srcConnId, signal.mDstConnId, signal.mSignalName, signal.mData));
            }
        }
    }
}
