/*
 * Walks the welcome screen through the runtime permission flow, with writing to external storage
 * denied in advance. Setup denies the permission and starts the screen, which must not show the
 * region list yet; one helper answers the screen's last request, another clicks the dialog
 * carrying a given message. One test denies with the rationale allowed, follows the retry and
 * rationale dialogs to a new request and a grant, then waits for the regions; the other denies
 * outright and sees the screen close.
 */
package com.galtavik.android.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.drabezo.nicviewfamily.AppTest;
import com.drabezo.nicviewfamily.R;
import com.drabezo.nicviewfamily.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DangerousActivityTest extends AppTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private WelcomeActivity welcome;

    @Before
    public void deny() {
        shadowOf(app).denyPermissions(STORAGE);
        welcome = start(WelcomeActivity.class, null);
        assertNull(welcome.findViewById(R.id.regions));
    }

    /**
     * Replies to the screen's latest request with its own request code and permissions and a
     * single result, as the system would.
     */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    /** Clicks the dialog that shows the given message. */
    private void click(int message) throws Exception {
        AlertDialog dialog = waitForDialog();
        assertTrue(text(dialog), text(dialog).contains(welcome.getString(message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aDenialThatMayBeAskedAgainRetriesAfterTheRationale() throws Exception {
        ShadowActivity.PermissionsRequest first = shadowOf(welcome).getLastRequestedPermission();
        // Allowing the rationale makes this a denial that may be asked again, which leads to the
        // retry dialog instead of the final explanation.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(PERMISSION_DENIED);
        click(R.string.dialog_permission_retry);
        click(R.string.dialog_permission_rationale);
        // Clicking through the rationale issues a fresh request, a different object from the
        // first.
        assertNotSame(first, shadowOf(welcome).getLastRequestedPermission());
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is set on the app before the result is reported, and the region list then
        // fills from its adapter.
        answer(PERMISSION_GRANTED);
        Spinner regions = welcome.findViewById(R.id.regions);
        waitFor("the regions", () -> regions.getAdapter() != null && regions.getAdapter().getCount() > 0);
    }

    @Test
    public void aFinalDenialShowsTheErrorDialogThatClosesTheScreen() throws Exception {
        answer(PERMISSION_DENIED);
        // Without the rationale the denial is final: the explanation dialog appears and its button
        // closes the screen.
        click(R.string.dialog_permission_explanation);
        assertTrue(welcome.isFinishing());
    }
}
