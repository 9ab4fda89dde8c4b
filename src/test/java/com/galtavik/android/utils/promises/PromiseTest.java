/*
 * Checks the promise class: chaining with then on a background thread or on a given handler, how
 * many waiting chains it tolerates, how all combines callables, and how failures pass down a
 * chain. The main looper is paused, so work sent to the main thread runs only when the test idles
 * it.
 */
package com.galtavik.android.utils.promises;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PromiseTest {
    @Test
    public void resolveFulfillAndThenChain() throws Exception {
        assertEquals(6, (int) Promise.resolve(2).then(x -> x * 3).get(2, TimeUnit.SECONDS));
        Promise<String> frame = new Promise<>();
        // Giving a main-looper handler runs the step on the main thread, whose name the result
        // carries.
        Promise<String> onMain = frame.then(s -> s + " on " + Thread.currentThread().getName(), new Handler(Looper.getMainLooper()));
        // Only the first fulfil counts; the second value is dropped.
        frame.fulfill("first").fulfill("second");
        // Idles repeatedly with short sleeps, about two seconds in all, because the step may not
        // be posted yet on the first idle.
        for (int i = 0; i < 200 && !onMain.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("first on " + Looper.getMainLooper().getThread().getName(), onMain.getUninterruptably());
    }

    @Test
    public void thenChainsWaitingOnPendingPromisesLeaveThreadsForOthers() throws Exception {
        Promise<Integer>[] pending = new Promise[6];
        for (int i = 0; i < pending.length; i++) {
            pending[i] = new Promise<>();
            // Six chains wait on promises nobody has fulfilled; resolve(2) must still complete,
            // showing waiting chains do not take every thread.
            pending[i].then(x -> x);
        }
        assertEquals(2, (int) Promise.resolve(2).get(2, TimeUnit.SECONDS));
        // Fulfilling them afterwards lets the waiting chains end.
        for (Promise<Integer> promise : pending) {
            promise.fulfill(0);
        }
    }

    @Test
    public void allKeepsOrderWithNullForFailuresWhichThenPassesOn() throws Exception {
        Callable<?>[] calls = {() -> 1, () -> { throw new Exception("lost"); }, () -> "c"};
        // Results keep the order of the callables, with null in place of the one that threw.
        assertEquals("[1, null, c]", Arrays.toString(Promise.all(calls).get(2, TimeUnit.SECONDS)));
        // An empty input completes with an empty array.
        assertEquals(0, Promise.all(new Promise[0]).get(2, TimeUnit.SECONDS).length);
        Promise<Integer> failed = new Promise<>(() -> { throw new Exception("lost"); });
        try {
            // The failure skips the then step and surfaces from getUninterruptably as a
            // RuntimeException whose text ends with the original message.
            failed.then(x -> { fail("ran"); return x; }).getUninterruptably();
            fail("no failure");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().endsWith("lost"));
        }
    }
}
