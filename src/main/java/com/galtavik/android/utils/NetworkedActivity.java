/*
 * Base activity that receives the CONNECTIVITY_CHANGE broadcast while it is alive, between
 * onCreate and onDestroy. On each broadcast it recomputes online status from ConnectivityManager
 * and passes the result to the subclass's onNetworkStatusChange.
 */
package com.galtavik.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

/**
 * Activity that is notified whenever the network connectivity changes
 */
public abstract class NetworkedActivity extends AppCompatActivity implements NetworkedElement {

    private final static short LOCAL_LOG_LEVEL = 3;

    private static String LOG_TAG = NetworkedActivity.class.getSimpleName();

    private static final LogWrapper LOG = new LogWrapper(LOCAL_LOG_LEVEL);

    protected abstract void onNetworkStatusChange(boolean isOnline);

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status is queried again on every broadcast because the relayed intent carries no
            // connectivity data.
            final boolean isOnline = isOnline();
            LOG.d(LOG_TAG, "BroadcastReceiver. Online: ", isOnline);
            onNetworkStatusChange(isOnline);
        }
    };

    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network, netInfo is null and the result is false; otherwise the network
        // must be both available and connected.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(mBroadcastReceiver, new IntentFilter(NetworkStateReceiver.CONNECTIVITY_CHANGE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
    }
}
