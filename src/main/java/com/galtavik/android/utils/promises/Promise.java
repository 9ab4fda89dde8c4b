/*
 * Runs work on a shared static thread pool as a FutureTask that starts itself when built from a
 * callable or runnable, or stays pending until fulfill() when built empty. then() chains work: it
 * creates a new promise whose pool task blocks on this one's get() and passes the value to a
 * callback, either on that pool thread or posted to a Handler. all() waits on several promises in
 * order and collects their values, with null for any that failed. getUninterruptably() blocks for
 * the value and turns a failure into a RuntimeException.
 */
package com.galtavik.android.utils.promises;

import android.os.Handler;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Promise <PromiseResult> extends FutureTask<PromiseResult>
{
    private static final short LOG_LEVEL = 255;

    private static final String LOG_TAG = Promise.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOG_LEVEL);
    /**
     * Has no capacity, so each submitted task is handed straight to a thread and never buffered.
     */
    private static SynchronousQueue<Runnable> sQueue;
    private static ThreadPoolExecutor sPool;

    /**
     * Body for promises whose value is given directly; it does nothing, so the stored result is
     * the whole outcome.
     */
    private static final Runnable EMPTY_RUNNABLE =
            new Runnable()
            {
                @Override
                public void run () {}
            };

    static {
        sQueue = new SynchronousQueue<Runnable>();
        // Five core threads, then one more for each task that finds them all busy, since a then()
        // holds its thread until the promise it waits for completes. Extra threads end after
        // 100 ms idle.
        sPool = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 100, TimeUnit.MILLISECONDS, sQueue);
    }

    public Promise(Callable<PromiseResult> callable)
    {
        super(callable);
        // Starts the work at once, with no separate start call; the callable's result or exception
        // completes this promise.
        sPool.submit(this);
    }

    public Promise(Runnable runnable, PromiseResult result)
    {
        super(runnable, result);
        sPool.submit(this);
    }

    public Promise()
    {
        // Not submitted to the pool, so it stays pending and get() blocks until fulfill() sets a
        // value.
        super( EMPTY_RUNNABLE, null );
    }

    /**
     * FutureTask.set has no effect once the task is done, so a second fulfill, or one after the
     * pool task finished, keeps the first value.
     */
    public Promise<PromiseResult> fulfill(PromiseResult value)
    {
        set(value);
        return this;
    }

    public <Result> Promise<Result> then(ThenableCallback<Result, PromiseResult> callback)
    {
        // A null handler makes the callback run on the pool thread that waited for this promise.
        return then(callback, null);
    }

    public <Result> Promise<Result> then(ThenableCallback<Result, PromiseResult> cb, Handler runOn)
    {
        // SELF names the outer promise inside the anonymous Callable, where this would mean the
        // Callable.
        final Promise<PromiseResult> SELF = this;

        final ThenableCallback<Result, PromiseResult> callback = cb;
        final Handler handler = runOn;

        Callable<Result> resultCall =
                new Callable<Result>()
                {
                    // A field rather than a local so the posted Runnable can store the result; the
                    // semaphore release and acquire make that write visible to the waiting thread.
                    private Result mCbResult;
                    @Override
                    public Result call()
                            throws Exception
                    {
                        // Blocks this pool thread until the earlier promise completes; if it
                        // failed, get throws ExecutionException, the callback is skipped and the
                        // new promise fails as well.
                        PromiseResult previousResult = SELF.get();

                        if (handler == null)
                            return callback.call(previousResult);

                        // Starts with no permits, so the acquire below waits until the posted
                        // callback has run and released one.
                        final Semaphore sync = new Semaphore(0);

                        handler.post( new Runnable()
                                      {
                                          @Override
                                          public void run()
                                          {
                                              mCbResult = callback.call(previousResult);
                                              sync.release();
                                          }
                                      }
                        );

                        // Uninterruptible, so this pool thread is held until the handler has run
                        // the callback.
                        sync.acquireUninterruptibly();
                        return mCbResult;
                    }
                };

        return new Promise<>(resultCall);
    }

    /**
     * Retries get after each interrupt, so an interrupt never ends the wait; a failed task's
     * exception is wrapped in a RuntimeException.
     */
    public PromiseResult getUninterruptably()
    {
        while (true)
        {
            try
            {
                return super.get();
            }
            catch (InterruptedException e)
            {
                LOG.d(LOG_TAG, "getUninterruptably: Interrupted, go figure");
            }
            catch (ExecutionException e)
            {
                LOG.e(LOG_TAG, "getUninterruptably: ", e);
                throw new RuntimeException( e );
            }
        }
    }

    public static <Result> Promise<Result> resolve(Result value)
    {
        // Submitted like any runnable promise; it completes with value once the empty runnable has
        // run on the pool, so get may block briefly.
        return new Promise<Result>(EMPTY_RUNNABLE, value);
    }

    public static Promise<Object[]> all(final Callable<?>[] callables)
    {
        Promise[] promises = new Promise[callables.length];

        // Each promise starts running here, so the callables run in parallel rather than one after
        // another.
        for (int i = 0 ; i < callables.length; i++)
            promises[i] = new Promise( callables[i] );

        return all( promises );
    }

    public static Promise<Object[]> all(final Promise[] promises)
    {
        return new Promise<Object[]>(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception
            {
                Object[] results = new Object[promises.length];

                // Waits in array order, and any exception leaves null in that slot: three promises
                // where the second fails give {r0, null, r2}, and an empty array gives an empty
                // result.
                for (int i = 0 ; i < promises.length ; i++)
                {
                    try
                    {
                        results[i] = promises[i].get();
                    }
                    catch (Exception e)
                    {
                        results[i] = null;
                    }
                }

                return results;
            }
        });
    }
}
