/*
 * Turns session-wrapper events into calls on a WrapperUI, limited to watching remote peers.
 * Connection events are compared with the wrapper's own connection id: the local connection
 * closing is reported as the session ending, while remote connections are reported to the UI by
 * their connection data rather than their id. Remote views are handed over as they appear and are
 * cleared with nulls when destroyed. Every preview or publishing callback throws, and session
 * errors pass only their message to the UI.
 */
package com.drabezo.nicviewfamily;

import android.view.View;

import com.opentok.android.OpentokError;
import com.galtavik.android.otsdkwrapper.listeners.BasicListener;
import com.galtavik.android.otsdkwrapper.listeners.ListenerException;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.otsdkwrapper.wrapper.OTWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

public class MainOTWrapperListener implements BasicListener<OTWrapper> {

    private static String LOG_TAG = MainOTWrapperListener.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = GlobalLogLevel.MAX_LOG_LEVEL;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    /**
     * Set once in the constructor and used by every forwarding callback.
     */
    private WrapperUI mUIElement;

    public interface WrapperUI {
        void disconnectedFromSession();
        void setRemoteVideoFeed(String connectionId, String streamId, View view);
        void remotePeerConnected(String connectionId);
        void remotePeerDisconnected(String connectionId);

        void onSessionError(String message);
    }

    public MainOTWrapperListener(WrapperUI uiElement) {
        mUIElement = uiElement;
    }

    @Override
    public void onConnected(OTWrapper otWrapper, int totalConnections, String connectionId, String connectionData) throws ListenerException {
        LOG.d(LOG_TAG, "onConnected");
        // The device's own connection is skipped; remote peers are named to the UI by
        // connectionData, not connectionId.
        if (!connectionId.equals(otWrapper.getOwnConnId())) {
            mUIElement.remotePeerConnected(connectionData);
        }
    }

    @Override
    public void onDisconnected(OTWrapper otWrapper, int totalConnections, String connectionId, String connectionData) throws ListenerException {
        LOG.d(LOG_TAG, "onDisconnected");
        // When the closed connection is the device's own, the whole session is gone, not just one
        // peer.
        if (connectionId.equals(otWrapper.getOwnConnId())) {
            // not just the remote has disconnected!
            mUIElement.disconnectedFromSession();
        } else {
            mUIElement.remotePeerDisconnected(connectionData);
        }
    }

    @Override
    public void onRemoteViewReady(OTWrapper otWrapper, View view, String connectionId, String streamId) throws ListenerException {
        LOG.d(LOG_TAG, "onRemoteViewReady: ", connectionId, ", ", streamId);
        mUIElement.setRemoteVideoFeed(connectionId, streamId, view);
    }

    @Override
    public void onRemoteViewDestroyed(OTWrapper otWrapper, View view, String streamId) throws ListenerException {
        // TODO: How to make sure that this view corresponds to the one that I should delete with the
        //       streamId passed?

        LOG.d(LOG_TAG, "onRemoteViewDestroyed: ", streamId);
        // Removal is signalled by a null connection id and a null view, keyed only by the stream
        // id.
        mUIElement.setRemoteVideoFeed(null, streamId, null);
    }

    @Override
    public void onRemoteJoined(OTWrapper otWrapper, String streamId) throws ListenerException {
        // Joining and leaving streams need no action; video is attached only once
        // onRemoteViewReady delivers a view.
        LOG.d(LOG_TAG, "onRemoteJoined: Nothing to do here");
    }

    @Override
    public void onRemoteLeft(OTWrapper otWrapper, String streamId) throws ListenerException {
        LOG.d(LOG_TAG, "onRemoteLeft: Nothing to do here");
    }

    @Override
    public void onRemoteVideoChanged(OTWrapper otWrapper, String streamId, String reason, boolean audioActive, boolean videoActive) throws ListenerException {
        LOG.d(LOG_TAG, "onRemoteVideoChanged: TO-DO");
    }

    @Override
    public void onPreviewViewReady(OTWrapper otWrapper, View view) throws ListenerException {
        LOG.e(LOG_TAG, "onPreviewReady");

        // An unchecked RuntimeException, not a ListenerException, so it is not covered by the
        // declared throws clause.
        throw(new RuntimeException("PUBLISHING_NOT_SUPPORTED"));
    }

    @Override
    public void onPreviewViewDestroyed(OTWrapper otWrapper, View view) throws ListenerException {
        LOG.e(LOG_TAG, "onPreviewDestroyed");

        throw(new RuntimeException("PUBLISHING_NOT_SUPPORTED"));
    }

    @Override
    public void onStartedPublishingMedia(OTWrapper otWrapper, boolean successfully) throws ListenerException {
        LOG.e(LOG_TAG, "onStartedPublishingMedia: Not supported");

        throw(new RuntimeException("PUBLISHING_NOT_SUPPORTED"));
    }

    @Override
    public void onStoppedPublishingMedia(OTWrapper otWrapper, boolean successfully) throws ListenerException {
        LOG.e(LOG_TAG, "onStoppedPublishingMedia: Not supported");

        throw(new RuntimeException("PUBLISHING_NOT_SUPPORTED"));
    }

    @Override
    public void onError(OTWrapper otWrapper, OpentokError opentokError) throws ListenerException {
        LOG.e(LOG_TAG, "onError: ", opentokError.getErrorCode(), ": ", opentokError.getMessage());
        // Only the message reaches the UI; the error code is written to the log only.
        mUIElement.onSessionError(opentokError.getMessage());
    }
}
