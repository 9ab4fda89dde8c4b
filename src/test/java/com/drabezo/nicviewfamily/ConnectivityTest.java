/*
 * Simulates losing and regaining the network through Robolectric's ConnectivityManager shadow and
 * checks the effect on each screen. The Welcome screen's select button and the Login screen's join
 * button are disabled while offline. An open Room shows a network error dialog whose positive
 * button closes it. network() changes the active network and then sends the connectivity
 * broadcast, and the @After hook puts the network back so later tests start online.
 */
package com.drabezo.nicviewfamily;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectivityTest extends AppTest {
    /** Sets the device's network and sends the system's connectivity broadcast. */
    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and otherwise a connected Wi-Fi NetworkInfo is
        // installed.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The screens learn of the change through this broadcast, so it is sent after the shadow's
        // state is set, then the looper is idled so receivers run before the caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @After
    public void reconnect() {
        // A test may end offline, and since the shadowed service state is shared by the app,
        // restoring it keeps later tests from starting disconnected.
        network(true);
    }

    @Test
    public void losingTheNetworkDisablesSelectAndJoinAndClosesTheRoom() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.select_region).performClick();
        LoginActivity login = next(welcome, LoginActivity.class);
        // Valid credentials and relation, so the only thing that can disable join in the next step
        // is the network.
        fill(login, USER, PASSWORD, RELATION);
        network(false);
        assertFalse(welcome.findViewById(R.id.select_region).isEnabled());
        assertFalse(login.findViewById(R.id.join).isEnabled());
        network(true);
        assertTrue(welcome.findViewById(R.id.select_region).isEnabled());
        login.findViewById(R.id.join).performClick();
        // Joining waits on a server reply before the Room starts, so this polls the login's
        // started-activity queue.
        waitFor("the Room", () -> shadowOf(login).peekNextStartedActivity() != null);
        RoomActivity room = next(login, RoomActivity.class);
        network(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog), dialog.isShowing() && text(dialog).contains(room.getString(R.string.network_error_title)));
        // The dialog's positive button is expected to finish the Room.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(room.isFinishing());
    }
}
