/*
 * Tests the Login screen against the fake family server. Join is enabled only with a nonblank
 * relation and a network. A join sends credentials and relation, opens the Room, and saves the
 * configuration JSON in the app's files dir. A wrong password, a legacy account and a stopped
 * server each show their own dialog. The static time-exceeded flag shows its dialog on one resume
 * only. submit fills the form, clicks join and returns the dialog that follows.
 */
package com.drabezo.nicviewfamily;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    @Test
    public void joinOpensTheRoomWithTheSavedConfiguration() throws Exception {
        LoginActivity login = login();
        View join = login.findViewById(R.id.join);
        // A relation of one space leaves join disabled, so a blank relation counts as empty.
        fill(login, USER, PASSWORD, " ");
        assertFalse(join.isEnabled());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // No connectivity broadcast is sent here, so the form is filled again after each network
        // change to make the screen re-evaluate join.
        fill(login, USER, PASSWORD, RELATION);
        assertFalse(join.isEnabled());
        shadowOf(cm).setActiveNetworkInfo(online);
        fill(login, USER, PASSWORD, RELATION);
        assertTrue(join.isEnabled());
        join.performClick();
        waitFor("the Room", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, RoomActivity.class);
        // The fake server records the relation sent with the join for this user.
        assertEquals(RELATION, server.relation(USER));
        // The saved file is named by FamilyConfiguration's constant, and its session id must be
        // "room-1", the room the fake server hands out.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), FamilyConfiguration.FAMILY_CONFIGURATION_JSON).toPath()));
        assertEquals("room-1", new JSONObject(saved).getString(FamilyConfiguration.TOK_BOX_SESSION_ID));
    }

    private AlertDialog submit(LoginActivity login, String user, String password) throws Exception {
        fill(login, user, password, RELATION);
        login.findViewById(R.id.join).performClick();
        return waitForDialog();
    }

    @Test
    public void failuresShowTheirDialog() throws Exception {
        LoginActivity login = login();
        AlertDialog dialog = submit(login, USER, "wrong");
        assertTrue(text(dialog).contains(login.getString(R.string.error_unauthorized_title)));
        // After the unauthorized dialog's positive button, the password is cleared and the
        // username is kept.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertEquals(USER, ((EditText) login.findViewById(R.id.username)).getText().toString());
        dialog.dismiss();
        // The "legacy" account's dialog carries a link, and no activity is started.
        dialog = submit(login, "legacy", "legacy");
        assertTrue(text(dialog).contains("https://example.org/family"));
        assertNull(shadowOf(login).getNextStartedActivity());
        dialog.dismiss();
        // With the server stopped, the join fails with the unknown-error dialog, which includes a
        // support address.
        server.stop();
        dialog = submit(login, USER, PASSWORD);
        assertTrue(text(dialog), text(dialog).contains(login.getString(R.string.error_unknown_title)));
        assertTrue(text(dialog).contains("support-north@example.org"));
    }

    @Test
    public void timeExceededShowsOnce() throws Exception {
        login();
        // A separate Login built through an ActivityController, so its pause and resume can be
        // driven by hand.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // The flag is set directly on BaseActivity, and the next resume is expected to show the
        // dialog.
        BaseActivity.sTimeExceeded = true;
        controller.pause().resume();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains(app.getString(R.string.time_exceeded_title)));
        dialog.dismiss();
        // On the second resume the latest dialog is still the dismissed one, so no new dialog was
        // shown and the flag took effect once.
        controller.pause().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }
}
