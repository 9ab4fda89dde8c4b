// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.wrapper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galtavik.android.otsdkwrapper.listeners.BasicListener;
import com.galtavik.android.otsdkwrapper.listeners.ListenerException;
import com.galtavik.android.otsdkwrapper.listeners.SignalListener;
import com.galtavik.android.otsdkwrapper.signal.SignalInfo;
import com.galtavik.android.otsdkwrapper.signal.ThreadedSignalProtocol;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.otsdkwrapper.utils.OTConfig;
import com.opentok.android.OpentokError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One connection to the in-process session named by its config. Every listener callback and
 * signal delivery runs on the main thread.
 */
public class OTWrapper {
    private static final String LOG_TAG = OTWrapper.class.getSimpleName();
    private static final LogWrapper LOG = new LogWrapper((short) 3);

    private interface Call {
        void on(BasicListener<OTWrapper> listener) throws ListenerException;
    }

    private final Context mContext;
    private final OTConfig mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BasicListener<OTWrapper>> mBasicListeners = new ArrayList<>();
    private final Map<String, List<SignalListener<?>>> mSignalListeners = new HashMap<>();
    // stream id -> the view subscribed to it
    private final Map<String, View> mStreamViews = new HashMap<>();
    private ThreadedSignalProtocol<?, String> mInputProtocol;
    private Session mSession;
    private String mConnId;
    private boolean mPaused;

    public OTWrapper(Context context, OTConfig config) {
        mContext = context;
        mConfig = config;
    }

    /** Joins the session; an empty session id, token or API key is reported through onError instead. */
    public void connect() {
        if (TextUtils.isEmpty(mConfig.getSessionId())) {
            error(1005, "Invalid session id");
        } else if (TextUtils.isEmpty(mConfig.getToken()) || TextUtils.isEmpty(mConfig.getApiKey())) {
            error(1004, "Authorization failure: missing token or API key");
        } else {
            mConnId = UUID.randomUUID().toString();
            mSession = Session.get(mConfig.getSessionId());
            mSession.join(this);
        }
    }

    public void disconnect() {
        if (mSession != null) {
            mSession.leave(this);
            mSession = null;
        }
    }

    public String getOwnConnId() {
        return mConnId;
    }

    public void addBasicListener(BasicListener<OTWrapper> listener) {
        mBasicListeners.add(listener);
    }

    /** A null listener removes them all. */
    public void removeBasicListener(BasicListener<OTWrapper> listener) {
        if (listener == null) {
            mBasicListeners.clear();
        } else {
            mBasicListeners.remove(listener);
        }
    }

    public void addSignalListener(String signalName, SignalListener<?> listener) {
        List<SignalListener<?>> listeners = mSignalListeners.get(signalName);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mSignalListeners.put(signalName, listeners);
        }
        listeners.add(listener);
    }

    /** Incoming signals go through the protocol, and what it returns to the signal listeners. */
    public <T> void setInputSignalProtocol(ThreadedSignalProtocol<T, String> protocol) {
        mInputProtocol = protocol;
        protocol.setReceiver(this::deliver);
    }

    public void sendSignal(SignalInfo<String> signal) {
        mSession.signal(mConnId, signal);
    }

    /** Hides the video of the subscribed streams until resume. */
    public void pause() {
        mPaused = true;
        showVideo();
    }

    public void resume(boolean resumeEvents) {
        mPaused = false;
        showVideo();
    }

    void publish() {
        mSession.publish(this, UUID.randomUUID().toString());
    }

    void connectionCreated(int connections, OTWrapper c) {
        String connId = c.mConnId, data = c.mConfig.getName();
        post(l -> l.onConnected(this, connections, connId, data));
    }

    void connectionDestroyed(int connections, OTWrapper c) {
        String connId = c.mConnId, data = c.mConfig.getName();
        post(l -> l.onDisconnected(this, connections, connId, data));
    }

    void streamCreated(String connId, String streamId) {
        mHandler.post(() -> {
            View view = new GLSurfaceView(mContext);
            mStreamViews.put(streamId, view);
            showVideo();
            notifyListeners(l -> l.onRemoteJoined(this, streamId));
            notifyListeners(l -> l.onRemoteViewReady(this, view, connId, streamId));
        });
    }

    void streamDestroyed(String streamId) {
        mHandler.post(() -> {
            View view = mStreamViews.remove(streamId);
            notifyListeners(l -> l.onRemoteViewDestroyed(this, view, streamId));
            notifyListeners(l -> l.onRemoteLeft(this, streamId));
        });
    }

    void signalReceived(SignalInfo<String> signal) {
        if (mInputProtocol == null) {
            deliver(signal);
        } else {
            mInputProtocol.write(signal);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(SignalInfo<?> signal) {
        mHandler.post(() -> {
            List<SignalListener<?>> listeners = mSignalListeners.get(signal.mSignalName);
            if (listeners != null) {
                for (SignalListener listener : new ArrayList<>(listeners)) {
                    listener.onSignalReceived(signal, signal.mSrcConnId.equals(mConnId));
                }
            }
        });
    }

    private void showVideo() {
        for (View view : mStreamViews.values()) {
            view.setVisibility(mPaused ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void error(int code, String message) {
        post(l -> l.onError(this, new OpentokError(code, message)));
    }

    private void post(Call call) {
        mHandler.post(() -> notifyListeners(call));
    }

    private void notifyListeners(Call call) {
        for (BasicListener<OTWrapper> listener : new ArrayList<>(mBasicListeners)) {
            try {
                call.on(listener);
            } catch (ListenerException e) {
                LOG.e(LOG_TAG, "Listener failed: ", e);
            }
        }
    }
}
