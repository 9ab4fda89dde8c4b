/*
 * Serializes REST requests through one background worker thread, which takes queued tasks in
 * order, waits while the networked element reports offline, and then runs each task. Running a
 * task only starts an asynchronous RestAPI call, so the queue orders when requests start, not when
 * they finish, and results arrive on the callbacks given when the task was queued. Callers queue
 * work with addGetTask, addPostTask and addPutTask, call resumeProcessing when the device comes
 * online, and stop the worker with stopRestServer. One header map is shared by every request.
 */
package com.galtavik.android.utils.rest;

import android.util.Log;

import com.galtavik.android.utils.NetworkedElement;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class RestServer
{
    private static final String LOG_TAG = RestServer.class.getSimpleName();

    /**
     * Monitor the worker waits on while offline; resumeProcessing and stopRestServer notify it.
     */
    private final String ONLINE_SYNC = "";
    private BlockingQueue<Runnable> mRequestQueue;
    /**
     * Written by the stopping thread and read by the worker, so it is volatile; the worker checks
     * it once per task.
     */
    private volatile boolean mKeepProcessing;
    private String mBaseURL;
    /**
     * Passed by reference into every request and read when that request opens its connection.
     */
    private HashMap<String, String> mCustomHeaders;
    private NetworkedElement mNetworkedElement;
    private RestAPI mRestAPI;
    private Thread mServerThread;

    public RestServer(final NetworkedElement element, String baseURL)
    {
        mRequestQueue = new LinkedBlockingQueue<Runnable>();
        mKeepProcessing = true;
        mCustomHeaders = new HashMap<String, String>();

        mServerThread = new Thread()
        {
            @Override
            public void run()
            {
                while (mKeepProcessing)
                {
                    try
                    {
                        Log.d(LOG_TAG, "mServerThread: Waiting for next request...");

                        // Blocks until a task is queued; an interrupt from stopRestServer lands in
                        // the outer catch, and the loop then rechecks mKeepProcessing.
                        Runnable nextTask = mRequestQueue.take();

                        if (nextTask == null)
                            continue;

                        // Rechecked after every wakeup, so a notify while still offline sends the
                        // worker back to waiting; the wait has no timeout, so only a notify
                        // resumes it.
                        while (!mNetworkedElement.isOnline())
                        {
                            Log.d(LOG_TAG, "mServerThread: Got a task, device offline. Waiting....");

                            synchronized (ONLINE_SYNC)
                            {
                                try
                                {
                                    ONLINE_SYNC.wait();
                                }
                                catch (InterruptedException e) { }
                            }
                        }

                        Log.d(LOG_TAG, "mServerThread: Processing task");
                        // Reads mRestAPI at this point, so a base URL change also applies to tasks
                        // queued before it.
                        nextTask.run();
                    }
                    catch (InterruptedException e)
                    {
                        continue;
                    }
                }
            }
        };

        // Set before start(), which makes them visible to the worker when it first runs.
        mNetworkedElement = element;
        mBaseURL = baseURL;
        mRestAPI = new RestAPI( baseURL );

        mServerThread.start();
    }

    public String getBaseURL()
    {
        return mBaseURL;
    }

    public void setBaseURL( String baseURL )
    {
        synchronized ( mRequestQueue )
        {
            // Both fields change together under the queue's monitor.
            mBaseURL = baseURL;
            mRestAPI = new RestAPI ( baseURL );
        }
    }

    /**
     * The worker checks the flag only between tasks, so a task already taken still runs once the
     * device is online. The interrupt wakes a worker that waits for the next task.
     */
    public void stopRestServer()
    {
        mKeepProcessing = false;
        mServerThread.interrupt();

        synchronized ( ONLINE_SYNC )
        {
            ONLINE_SYNC.notifyAll();
        }

        synchronized ( mRequestQueue )
        {
            mRequestQueue.notifyAll();
        }
    }

    /**
     * Call when the device comes online; the worker rechecks isOnline, so a call while still
     * offline only makes it wait again.
     */
    public void resumeProcessing()
    {
        synchronized ( ONLINE_SYNC )
        {
            ONLINE_SYNC.notifyAll();
        }
    }

    protected void addPostTask( final String url, final Hashtable<String, String> params,
                                final InputStream data, final Callback<JSONObject> onSuccess,
                                final Callback<Exception> onError )
    {
        addWriteTask(true, url, params, data, onSuccess, onError);
    }

    protected void addPutTask( final String url, final Hashtable<String, String> params,
                               final InputStream data, final Callback<JSONObject> onSuccess,
                               final Callback<Exception> onError )
    {
        addWriteTask(false, url, params, data, onSuccess, onError);
    }

    /**
     * isPost chooses POST over PUT, and relaxed parsing is off. The queue is unbounded, so add
     * never blocks, and data is read only when the request runs, which can be much later if the
     * device is offline.
     */
    protected void addWriteTask( final boolean isPost, final String url, final Hashtable<String, String> params,
                                  final InputStream data, final Callback<JSONObject> onSuccess,
                                  final Callback<Exception> onError )
    {
        mRequestQueue.add(new Runnable()
        {
            @Override
            public void run()
            {
                if (isPost)
                    mRestAPI.post(url, params, data, onSuccess, onError, false, mCustomHeaders);
                else
                    mRestAPI.put(url, params, data, onSuccess, onError, false, mCustomHeaders);
            }
        });
    }

    /**
     * The headers map is passed by reference, so changes also reach requests that are already
     * queued. RestAPI reads it under the same lock.
     */
    protected void setCustomHeader(String key, String value)
    {
        synchronized (mCustomHeaders)
        {
            mCustomHeaders.put(key, value);
        }
    }

    protected void clearCustomHeader(String key)
    {
        synchronized (mCustomHeaders)
        {
            mCustomHeaders.remove(key);
        }
    }

    /**
     * Queued like the write tasks, but the caller chooses whether relaxed parsing is used.
     */
    protected void addGetTask( final String url, final Hashtable<String, String> params,
                               final Callback<JSONObject> onSuccess, final Callback<Exception> onError,
                               final boolean relaxedJSON )
    {
        mRequestQueue.add(new Runnable()
        {
            @Override
            public void run()
            {
                mRestAPI.get(url, params, onSuccess, onError, relaxedJSON, mCustomHeaders);
            }
        });
    }
}
