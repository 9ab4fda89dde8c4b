/*
 * Drives the room screen through the shared app test base: a helper opens the room, starts the
 * camera and waits until the video container holds exactly one child. The tests then check what
 * follows when the camera stops, when the session id is bad and when a screenshot is taken. Status
 * checks read the last status kept by the family configuration shared through the base activity.
 */
package com.drabezo.nicviewfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static com.drabezo.nicviewfamily.RemoteStatus.StatusCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoTest extends AppTest {
    private RoomActivity room;
    private ViewGroup video;

    /**
     * Leaves room and video set for the caller, so each test that needs a live stream calls this
     * first.
     */
    private void stream() throws Exception {
        room = room();
        startCamera();
        video = room.findViewById(R.id.video_content);
        // One child means the stream view has been attached; the first test checks it is an OpenGL
        // surface.
        waitFor("the stream", () -> video.getChildCount() == 1);
    }

    @Test
    public void theBedsideStreamShowsUntilTheCameraStops() throws Exception {
        stream();
        assertTrue(video.getChildAt(0) instanceof GLSurfaceView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(ONLINE, BaseActivity.sFamilyConfiguration.lastStatus());
        View actions = room.findViewById(R.id.actionGrid);
        assertEquals(View.VISIBLE, actions.getVisibility());
        // The server's status is changed before the camera stops, so the stop first yields privacy
        // and only a later poll reports scheduled offline.
        server.setStatus("scheduledoffline");
        camera.stop();
        waitFor("the end", () -> video.getChildCount() == 0);
        assertEquals(PRIVACY, BaseActivity.sFamilyConfiguration.lastStatus());
        // The action grid is hidden while the stream is off.
        assertEquals(View.GONE, actions.getVisibility());
        waitFor("a poll", () -> BaseActivity.sFamilyConfiguration.lastStatus() == SCHEDULED_OFFLINE);
        room.findViewById(R.id.hungup).performClick();
        assertTrue(room.isFinishing());
    }

    @Test
    public void aBadSessionIdShowsTheErrorDialogThatClosesTheRoom() throws Exception {
        LoginActivity login = join();
        FamilyConfiguration config = BaseActivity.sFamilyConfiguration;
        // Rebuilds the stored configuration from its own JSON text with an empty session id, so
        // the room opened next cannot start its session and shows the session error.
        config.initFromJSON(new JSONObject(config.getJSONText()).put(FamilyConfiguration.TOK_BOX_SESSION_ID, ""));
        room = next(login, RoomActivity.class);
        AlertDialog dialog = waitForDialog();
        assertTrue(text(dialog).contains(room.getString(R.string.error_session_title)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(room.isFinishing());
    }

    @Test
    public void theScreenshotActionStoresAPngAndShowsTheDialog() throws Exception {
        stream();
        room.findViewById(R.id.screenshotActionIcon).performClick();
        AlertDialog dialog = waitForDialog();
        assertTrue(text(dialog).contains(room.getString(R.string.snapshot_title)));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                room.getString(R.string.screen_capture_dir_name));
        // The file may be written after the dialog appears, so this waits for exactly one
        // non-empty file in the app's folder under Pictures.
        waitFor("the file", () -> dir.list().length == 1 && dir.listFiles()[0].length() > 0);
        assertTrue(dir.list()[0].endsWith(".png"));
        // A PNG file begins with one signature byte followed by the ASCII letters PNG, so bytes 1
        // to 3 are compared.
        assertEquals("PNG", new String(Files.readAllBytes(dir.listFiles()[0].toPath()), 1, 3, "US-ASCII"));
    }
}
