/*
 * Tests the worker handler, the shared status singleton and a few static helpers, collecting every
 * observed event in one blocking queue. Delayed and deadline work is driven by advancing
 * Robolectric's system clock and then sleeping briefly in real time so the worker and deadline
 * threads can react. Methods run in name order, so the deadline test comes after the plain posting
 * test, and the shared status test releases its singleton at the end.
 */
package com.galtavik.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavik.android.otsdkwrapper.signal.SignalInfo;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The last test leaves the shared deadline thread dead, as the app would be.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UtilsTest {
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    /**
     * Returns null instead of blocking forever when nothing arrives within two seconds, so a
     * missing event fails the assertion.
     */
    private Object next() throws InterruptedException {
        return seen.poll(2, TimeUnit.SECONDS);
    }

    /**
     * Advances the shadow clock, then sleeps 200 ms so the threads working off that clock can act
     * on the new time.
     */
    private static void advance(int ms) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Thread.sleep(200);
    }

    /**
     * Records that it started, then blocks until the latch is released, keeping the worker busy so
     * a deadline can pass while it runs.
     */
    private Runnable blocking(CountDownLatch release) {
        return () -> {
            seen.add("run");
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void workerHandlerPostsToItsThread() throws Exception {
        WorkerHandler worker = new WorkerHandler("w");
        worker.post(() -> seen.add(Thread.currentThread().getName()));
        // Worker threads are named WORKER_THREAD: followed by the handler's name.
        assertEquals("WORKER_THREAD: w", next());
        worker.postDelayed(() -> seen.add("later"), 500);
        // 400 of the 500 ms delay have passed, so nothing has run; the next 100 ms makes it due.
        advance(400);
        assertTrue(seen.isEmpty());
        advance(100);
        assertEquals("later", next());
    }

    @Test
    public void workerHandlerRetriesThenDiesPastTheDeadline() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Deadline failures are thrown on a separate thread, so a default handler queues the
        // thread name and message; the old handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(thread.getName() + " " + e.getMessage()));
        try {
            WorkerHandler worker = new WorkerHandler("d");
            worker.postWithDeadline(() -> seen.add("in time"), 100);
            assertEquals("in time", next());
            // Passing the deadline after the task finished queues nothing, since the next event
            // taken is the following run.
            advance(200);
            // A try past the deadline is run again while tries are left.
            CountDownLatch release = new CountDownLatch(1);
            worker.postNTriesWithDeadline(2, blocking(release), 100);
            assertEquals("run", next());
            // The first try overruns its 100 ms deadline; once released the second try runs, and
            // with both tries used no third run comes within 300 ms.
            advance(200);
            release.countDown();
            assertEquals("run", next());
            assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
            CountDownLatch last = new CountDownLatch(1);
            // A single try that overruns its deadline makes the deadline thread throw
            // RUNNABLE_DEADLINE_EXCEEDED, caught by the handler above.
            worker.postWithDeadline(blocking(last), 100);
            assertEquals("run", next());
            advance(200);
            assertEquals("DEATHWATCH_THREAD " + WorkerHandler.RUNNABLE_DEADLINE_EXCEEDED, next());
            // Releasing the latch lets the blocked runnable return.
            last.countDown();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Records each value it is given and reports the latest as its JSON value; reading it before
     * any value arrives throws.
     */
    private static class Shared implements SharedStatus.ShareableObject {
        final List<Object> values = new ArrayList<>();

        public void initFromJSONObject(Object value) {
            values.add(value);
        }

        public Object toJSONObject() {
            return values.get(values.size() - 1);
        }
    }

    @Test
    public void sharedStatusInitsAddedObjectsAndKeepsOthersPendingOnce() throws Exception {
        SharedStatus status = SharedStatus.getInstance();
        Shared volume = new Shared(), mute = new Shared(), again = new Shared();
        status.add("volume", volume);
        // The signal sets each already added object from its key; mute has no object yet, so its
        // value is held pending.
        status.onSignalReceived(new SignalInfo<>("c1", null, "status", new JSONObject("{\"volume\":3,\"mute\":true}")), false);
        assertEquals("[3]", volume.values.toString());
        // Adding mute afterwards hands it the pending value at once.
        status.add("mute", mute);
        assertEquals("[true]", mute.values.toString());
        assertSame(mute, status.get("mute"));
        // The status text is one JSON object built from each added object's current value.
        JSONObject all = new JSONObject(status.toString());
        assertEquals(3, all.getInt("volume"));
        assertTrue(all.getBoolean("mute"));
        // The pending value is used once, and later status signals are ignored.
        status.add("mute", again);
        status.onSignalReceived(new SignalInfo<>("c1", null, "status", new JSONObject("{\"volume\":5}")), false);
        // again got nothing because the pending mute value was used up, and volume kept 3 because
        // the second signal was ignored.
        assertEquals("[][3]", again.values.toString() + volume.values);
        // Releasing drops the singleton, so getInstance starts an empty one; the final release
        // leaves none behind for later tests.
        SharedStatus.releaseInstance();
        assertNull(SharedStatus.getInstance().get("volume"));
        SharedStatus.releaseInstance();
    }

    @Test
    public void utilsChainEncodeAndSetClickHandlers() {
        assertEquals("b", Utils.firstNotNull(null, "b", "c"));
        // Standard Base64 of the ASCII text.
        assertEquals("cGFyZW50Om5pY3ZpZXc=", Utils.toBase64("parent:nicview"));
        // An empty array matches vacuously; 3 is odd, so the second call is false.
        assertTrue(Utils.AllMatch(new Integer[]{}, i -> false));
        assertFalse(Utils.AllMatch(new Integer[]{2, 3}, i -> i % 2 == 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText edit = new EditText(activity);
        ListView list = new ListView(activity);
        TextView text = new TextView(activity);
        root.addView(edit);
        root.addView(list);
        root.addView(text);
        // Clicks on the root and the TextView reach the handler, the EditText's click adds nothing
        // and the ListView gets no listener.
        Utils.setClickHandler(root, seen::add);
        for (View v : new View[]{root, text, edit}) {
            v.performClick();
        }
        // The handler receives the clicked view, so the queue shows the views in click order.
        assertEquals("[" + root + ", " + text + "]", seen.toString());
        assertFalse(list.hasOnClickListeners());
    }
}
