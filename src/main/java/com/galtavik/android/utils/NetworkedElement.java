/*
 * Anything that can report whether the network is currently reachable.
 */
package com.galtavik.android.utils;

public interface NetworkedElement {

    boolean isOnline();
}
