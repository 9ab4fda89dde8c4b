/*
 * Tests region choice on the Welcome screen. Regions load from the fake server into a spinner, and
 * selecting one saves its URL and opens Login. A later Welcome with a saved region goes on to
 * Login. A failed load shows an error dialog and keeps select disabled, and that dialog's button
 * retries the load.
 */
package com.drabezo.nicviewfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import familyserver.FamilyServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegionTest extends AppTest {
    @Test
    public void selectSavesTheRegionAndOpensLogin() throws Exception {
        WelcomeActivity welcome = welcome();
        Spinner regions = welcome.findViewById(R.id.regions);
        assertEquals("North", regions.getAdapter().getItem(0));
        assertTrue(welcome.findViewById(R.id.select_region).isEnabled());
        // Position 1 is the south region, as the saved URL ending in "/south" shows.
        regions.setSelection(1);
        idle();
        welcome.findViewById(R.id.select_region).performClick();
        next(welcome, LoginActivity.class);
        // A saved region goes straight to Login.
        WelcomeActivity again = start(WelcomeActivity.class, null);
        assertEquals(server.baseUrl() + "/south", again.mAppConfiguration.getRegionURL());
        next(again, LoginActivity.class);
    }

    @Test
    public void aFailedLoadShowsTheErrorDialogWhoseButtonRetries() throws Exception {
        server.stop();
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        AlertDialog dialog = waitForDialog();
        assertTrue(text(dialog), text(dialog).contains(welcome.getString(R.string.error_regions_title)));
        assertTrue(!welcome.findViewById(R.id.select_region).isEnabled());
        // The server is restarted on the same port before the retry, so the retried load can
        // succeed.
        server = FamilyServer.start(FamilyServer.PORT);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner regions = welcome.findViewById(R.id.regions);
        // The adapter may still be null until the retried load completes, and two regions are
        // expected.
        waitFor("the regions", () -> regions.getAdapter() != null && regions.getAdapter().getCount() == 2);
        assertTrue(welcome.findViewById(R.id.select_region).isEnabled());
    }
}
