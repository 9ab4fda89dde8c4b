// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.listeners;

/**
 * Thrown by a listener callback; the wrapper logs it and goes on with the next listener.
 */
public class ListenerException extends Exception {
}
