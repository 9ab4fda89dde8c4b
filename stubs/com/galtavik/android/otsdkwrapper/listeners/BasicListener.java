// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.listeners;

import android.view.View;

import com.opentok.android.OpentokError;

/**
 * Session events of a wrapper W, delivered on the main thread. onConnected and onDisconnected
 * get the connection's id and then its data (the name it connected with).
 */
public interface BasicListener<W> {
    void onConnected(W wrapper, int connections, String connectionId, String data) throws ListenerException;
    void onDisconnected(W wrapper, int connections, String connectionId, String data) throws ListenerException;
    void onRemoteViewReady(W wrapper, View view, String connectionId, String streamId) throws ListenerException;
    void onRemoteViewDestroyed(W wrapper, View view, String streamId) throws ListenerException;
    void onRemoteJoined(W wrapper, String streamId) throws ListenerException;
    void onRemoteLeft(W wrapper, String streamId) throws ListenerException;
    void onRemoteVideoChanged(W wrapper, String streamId, String reason, boolean audioActive, boolean videoActive) throws ListenerException;
    void onPreviewViewReady(W wrapper, View view) throws ListenerException;
    void onPreviewViewDestroyed(W wrapper, View view) throws ListenerException;
    void onStartedPublishingMedia(W wrapper, boolean successfully) throws ListenerException;
    void onStoppedPublishingMedia(W wrapper, boolean successfully) throws ListenerException;
    void onError(W wrapper, OpentokError error) throws ListenerException;
}
