package com.galtavik.android.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

/*  Wrapper class for a Handler intended to be used for async requests.
    This wrapper provides a mechanism for timing out requests that take longer than expected.

    The behavior of Handler calls changes depending on the thread they are made from.
    If the call is made from a thread that is NOT the WORKER_THREAD thread then it will post
    to the handler for further processing. If it is made from the WORKER_THREAD thread
    then the call will be processed immediately, save for tasks that have been delayed -
    which will always be posted.

    This behavior is intended: calls made from the WORKER_THREAD itself should be safe with respect to
    concurrent access while calls made from other threads would need explicit synchronization in
    order to avoid timing issues, so restrict yourself to just that class.

    Constructs a dual handler that operates off two HandlerThreads. The shared DEATHWATCH_THREAD
    watches the tasks posted with a deadline and throws a RuntimeException if one of them doesn't
    finish within the specified deadline after all its tries, whereas the WORKER_THREAD runs the tasks.
 */
public class WorkerHandler {
    public static final String RUNNABLE_DEADLINE_EXCEEDED = "RUNNABLE_DEADLINE_EXCEEDED";

    private static final String LOG_TAG = WorkerHandler.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 255;

    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    /**
     * One deadline-watch thread is shared by all instances and started by the first constructor.
     * Each instance gets its own worker thread.
     */
    private static final HandlerThread DEATHWATCH_THREAD = new HandlerThread("DEATHWATCH_THREAD");

    private final Handler DEATHWATCH_HANDLER;

    private final HandlerThread WORKER_THREAD;

    private final Handler WORKER_HANDLER;

    public WorkerHandler(String id) {
        if (!DEATHWATCH_THREAD.isAlive()) {
            DEATHWATCH_THREAD.start();
        }
        // getLooper blocks until the started thread has prepared its looper.
        DEATHWATCH_HANDLER = new Handler(DEATHWATCH_THREAD.getLooper());

        WORKER_THREAD = new HandlerThread("WORKER_THREAD: " + id);
        WORKER_THREAD.start();
        WORKER_HANDLER = new Handler(WORKER_THREAD.getLooper());
    }

    public void post(Runnable r) {
        postDelayed(r, 0);
    }

    public void postDelayed(Runnable r, int delay) {
        // On the worker thread with no delay, the task runs inline, ahead of anything already
        // queued.
        if (Looper.myLooper() == WORKER_HANDLER.getLooper() && delay == 0) {
            r.run();
        } else {
            WORKER_HANDLER.postDelayed(r, delay);
        }
    }

    public void postWithDeadline(Runnable r, int deadline) {
        postDelayedWithDeadline(r, 0, deadline);
    }

    public void postDelayedWithDeadline(Runnable r, int delay, int deadline) {
        postNTriesDelayedWithDeadline(1, r, delay, deadline);
    }

    public void postNTriesWithDeadline(int maxTries, Runnable r, int deadline) {
        postNTriesDelayedWithDeadline(maxTries, r, 0, deadline);
    }

    /*
        Posts a Runnable object to the Handler associated with the WORKER_THREAD
        Uses the DEATHWATCH_THREAD to check whether the run() method of our internal
        Runnable object has finished once the deadline passes. If it hasn't and there
        are tries left, the task is posted again; if there are none left, a
        RuntimeException is thrown.
    */

    public void postNTriesDelayedWithDeadline(final int tries, final Runnable fun, int delay, int deadline) {
        // The lives counter and done flag are shared by all tries of this task. Once any try
        // completes, later deadline checks return quietly.
        final Runnable deadlineFun = new Runnable() {
            private int mLivesLeft = tries;
            private boolean mDone = false;
            private final Runnable DMW_AKA_SELF = this;

            private final Runnable dieAlready = new Runnable() {
                @Override
                public void run() {
                    synchronized (DEATHWATCH_HANDLER) {
                        LOG.d(LOG_TAG, "dieAlready: ", mLivesLeft, " lives left. Done: ", mDone);
                        if (mDone) {
                            //we are done, nothing to do, bow out gracefully
                            return;
                        } else if (mLivesLeft <= 0) {
                            //we are NOT done but we have no more lives left. Time to die
                            throw new RuntimeException(RUNNABLE_DEADLINE_EXCEEDED);
                        } else {
                            //we still have at least one life left, gamble for it
                            LOG.d(LOG_TAG, "dieAlready: ", mLivesLeft, " still alive, trying again");
                            // The retry is queued on the same single worker thread, so it starts
                            // only after the current run returns.
                            WORKER_HANDLER.post(DMW_AKA_SELF);
                        }
                    }
                }
            };

            @Override
            public void run() {
                synchronized (DEATHWATCH_HANDLER) {
                    // With tries = 1 the counter is 0 while running, so one overrun throws. With
                    // tries = 2 the first overrun reposts instead.
                    mLivesLeft--;
                }
                LOG.d(LOG_TAG, "deadManWalking: Executing task. Lives left: ", mLivesLeft);
                // Armed before the task runs, so each deadline counts from the start of that try.
                DEATHWATCH_HANDLER.postDelayed(dieAlready, deadline);
                fun.run();
                synchronized (DEATHWATCH_HANDLER) {
                    //We made it, we are done!
                    mDone = true;
                    //We are still alive! Get some gratitude by giving one back.
                    mLivesLeft++;
                    DEATHWATCH_HANDLER.removeCallbacks(dieAlready);
                }
            }
        };

        // Same inline rule as postDelayed: only a zero delay on the worker thread skips the queue.
        if (delay == 0 && Looper.myLooper() == WORKER_HANDLER.getLooper()) {
            //Already on the worker thread with no delay, run our task immediately
            deadlineFun.run();
        } else {
            WORKER_HANDLER.postDelayed(deadlineFun, delay);
        }
    }

    public void clearAllTasks() {
        // Clears only this worker's queue. Deadline checks already posted to the shared watch
        // thread stay pending.
        WORKER_HANDLER.removeCallbacksAndMessages(null);
    }
}
