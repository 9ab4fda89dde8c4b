/*
 * Exercises two named HandlerThreads that the Room starts. HEART_BEAT reports to the server every
 * 30 s and stops after logout. IDLE_COUNTDOWN shows an idle dialog after 900 s without a touch and
 * closes the Room 60 s later, after which Login shows a time-exceeded dialog once. Time is pushed
 * forward on each thread's own looper with ShadowLooper.idleFor instead of waiting in real time,
 * and thread() finds the looper by the thread's name.
 */
package com.drabezo.nicviewfamily;

import android.app.Dialog;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeartbeatIdleTest extends AppTest {
    /** The Room's thread of that name: the newest, as earlier tests' Rooms keep theirs. */
    private static HandlerThread thread(String name) {
        // Picks the live thread of that name with the highest id, the newest, and .get() throws if
        // no such thread exists.
        return (HandlerThread) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name))
                .max(java.util.Comparator.comparingLong(Thread::getId)).get();
    }

    @Test
    public void theHeartbeatReachesTheServerEveryIntervalUntilLogout() throws Exception {
        RoomActivity room = room();
        HandlerThread thread = thread("HEART_BEAT");
        ShadowLooper beat = shadowOf(thread.getLooper());
        for (int i = 0; i < 2; i++) {
            long before = server.lastHeartbeat(USER);
            Duration due = beat.getNextScheduledTaskTime();
            // The next beat's absolute uptime minus the current uptime, rounded to whole seconds,
            // must be 30. For example, a beat due at now+30002 ms rounds to 30.
            assertEquals(30, Math.round((due.toMillis() - SystemClock.uptimeMillis()) / 1000.0));
            // due is an absolute time, so subtracting the current uptime gives the span to advance
            // so that the looper reaches the due beat and runs it.
            beat.idleFor(due.minusMillis(SystemClock.uptimeMillis()));
            // The beat sends its request off the looper, so this polls the server's last heartbeat
            // time for this user until it grows.
            waitFor("a heartbeat", () -> server.lastHeartbeat(USER) > before);
        }
        room.findViewById(R.id.openMenu).performClick();
        idle();
        room.findViewById(R.id.logout).performClick();
        assertTrue(room.isFinishing());
        // After logout, 30 s more must leave nothing queued, and ZERO from
        // getNextScheduledTaskTime means the queue is empty.
        beat.idleFor(Duration.ofSeconds(30));
        assertEquals(Duration.ZERO, beat.getNextScheduledTaskTime());
        // Destroying the Room should end the thread, and join waits up to 1 s for that.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(room);
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void theIdleDialogShowsAfterTheTimeoutAndTheRoomClosesAfterTheAnswerTime() throws Exception {
        RoomActivity room = room();
        ShadowLooper countdown = shadowOf(thread("IDLE_COUNTDOWN").getLooper());
        // 899 s, then a touch, then 899 s more: no dialog after 1798 s in total shows that the
        // touch restarted the count, and 1 s more reaches 900 s after the touch.
        countdown.idleFor(Duration.ofSeconds(899));
        // A touch restarts the count.
        room.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        countdown.idleFor(Duration.ofSeconds(899));
        assertNull(ShadowDialog.getLatestDialog());
        countdown.idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog), text(dialog).contains(room.getString(R.string.idle_title)));
        // 59 s and then 1 s: the Room is still open 59 s after the dialog and finishing at 60 s,
        // with the dialog closed.
        countdown.idleFor(Duration.ofSeconds(59));
        assertFalse(room.isFinishing());
        countdown.idleFor(Duration.ofSeconds(1));
        assertTrue(room.isFinishing());
        assertFalse(dialog.isShowing());
        // A Login started after the timeout shows the time-exceeded dialog, and starting another
        // leaves the same dialog as the latest one, so it is not shown twice.
        start(LoginActivity.class, null);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog), dialog.isShowing() && text(dialog).contains(room.getString(R.string.time_exceeded_title)));
        start(LoginActivity.class, null);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
