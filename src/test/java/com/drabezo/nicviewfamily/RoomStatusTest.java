/*
 * Tests the Room's status polling on the main looper. Each reply schedules the next poll in 15 or
 * 60 s and applies that status's colors and drawables to the status bar, relation text, buttons
 * and offline panel. pollIn reads when the last scheduled task is due, and poll advances to it and
 * waits until the reply schedules the following one, so the calls must alternate in that order.
 * The tests cover the splash, the online-without-video streak, a failed poll, and reloading the
 * configuration from disk.
 */
package com.drabezo.nicviewfamily;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import familyserver.FamilyServer;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RoomStatusTest extends AppTest {
    /** Seconds until the main looper's last task: the next status poll, once its reply has come. */
    private static long pollIn() {
        // The last task's due time minus the current uptime, rounded to whole seconds. For
        // example, a task due at now+15000 ms gives 15.
        return Math.round((shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis()) / 1000.0);
    }

    /** Runs the clock to the next poll and waits for its reply to set the one after it. */
    private static void poll(long thenIn) throws Exception {
        // Advancing exactly to the poll runs it, and the reply arrives asynchronously, so this
        // waits until the next poll is set thenIn seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pollIn()));
        waitFor("the next poll in " + thenIn + " s", () -> pollIn() == thenIn);
    }

    private static void assertShows(RoomActivity room, String status) {
        // Resources are looked up by name, e.g. "privacy_header_color", and a missing name gives
        // id 0, which getColor rejects.
        int header = room.getColor(id(room, status + "_header_color", "color"));
        assertEquals(status, header, room.getWindow().getStatusBarColor());
        assertEquals(status, header, ((ColorDrawable) room.findViewById(R.id.statusbar).getBackground()).getColor());
        assertEquals(status, room.getColor(id(room, status + "_relation_color", "color")),
                ((TextView) room.findViewById(R.id.relation)).getCurrentTextColor());
        int[] buttons = {R.id.openChat, R.id.openLog, R.id.openMenu};
        String[] names = {"chat_", "log_", "menu_"};
        // Each button's drawable must come from "<prefix><status>", e.g. "chat_online".
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i] + status, id(room, names[i] + status, "drawable"),
                    shadowOf(((ImageButton) room.findViewById(buttons[i])).getDrawable()).getCreatedFromResId());
        }
        boolean online = "online".equals(status);
        // The offline panel and its logo show for every status except "online".
        assertEquals(status, online ? View.GONE : View.VISIBLE, room.findViewById(R.id.offline_container).getVisibility());
        assertEquals(status, !online, ((ImageView) room.findViewById(R.id.offlineLogo)).getDrawable() != null);
    }

    private static int id(RoomActivity room, String name, String type) {
        return room.getResources().getIdentifier(name, type, room.getPackageName());
    }

    @Test
    public void theSplashHidesAndTheStatusBarFollowsEachStatus() throws Exception {
        RoomActivity room = room();
        View splash = room.findViewById(R.id.splash_screen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The first ONLINE without video keeps the status shown and polls again in 15 s.
        waitFor("the first reply", () -> pollIn() == 15);
        // The splash is checked 4 s after the first reply, by which time it must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, splash.getVisibility());
        assertShows(room, "online");
        for (String status : new String[] {"privacy", "scheduledoffline", "unknown"}) {
            server.setStatus(status);
            // Each status other than online schedules the following poll 60 s ahead.
            poll(60);
            assertShows(room, status);
        }
    }

    @Test
    public void anOnlineStreakWithoutVideoKeepsTheLastStatusThenShowsUnknown() throws Exception {
        server.setStatus("privacy");
        RoomActivity room = room();
        waitFor("the first reply", () -> pollIn() == 60);
        server.setStatus("online");
        // The first online without video keeps "privacy" shown and polls again in 15 s, and the
        // second turns into "unknown" with a 60 s poll.
        poll(15);
        assertShows(room, "privacy");
        poll(60);
        assertShows(room, "unknown");
        // Any other status ends the streak.
        server.setStatus("privacy");
        poll(60);
        server.setStatus("online");
        poll(15);
        assertShows(room, "privacy");
    }

    @Test
    public void aFailedPollIsTriedAgain() throws Exception {
        server.setStatus("privacy");
        RoomActivity room = room();
        waitFor("the first reply", () -> pollIn() == 60);
        server.stop();
        // A poll that fails against the stopped server still schedules the next one 60 s ahead.
        poll(60);
        server = FamilyServer.start(FamilyServer.PORT);
        server.setStatus("scheduledoffline");
        poll(60);
        assertShows(room, "scheduledoffline");
    }

    @Test
    public void aRoomWithoutItsConfigurationInMemoryReloadsItFromDisk() throws Exception {
        RoomActivity room = room();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(room);
        // With the configuration gone from memory, the new Room reads it from the saved file and
        // shows "online" and the relation.
        BaseActivity.sFamilyConfiguration = null;
        RoomActivity again = start(RoomActivity.class, room.getIntent());
        waitFor("the configuration from disk", () -> again.findViewById(R.id.statusbar) != null);
        assertShows(again, "online");
        assertEquals(RELATION, ((TextView) again.findViewById(R.id.relation)).getText().toString());
        // With none on disk either, the Room closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(again);
        BaseActivity.sFamilyConfiguration = null;
        new File(app.getFilesDir(), FamilyConfiguration.FAMILY_CONFIGURATION_JSON).delete();
        RoomActivity closing = start(RoomActivity.class, room.getIntent());
        waitFor("the Room to close", closing::isFinishing);
    }
}
