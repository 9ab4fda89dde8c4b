/*
 * Relays any broadcast it receives as an app-wide CONNECTIVITY_CHANGE broadcast, which
 * NetworkedActivity listens for to recheck connectivity.
 */
package com.galtavik.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStateReceiver extends BroadcastReceiver {

	public static final String CONNECTIVITY_CHANGE = "CONNECTIVITY_CHANGE";

	public NetworkStateReceiver() {
		
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Intent connectivity = new Intent(CONNECTIVITY_CHANGE) ;
		context.sendBroadcast(connectivity);
	}
}
