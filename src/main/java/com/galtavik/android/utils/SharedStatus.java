package com.galtavik.android.utils;

import com.galtavik.android.otsdkwrapper.listeners.SignalListener;
import com.galtavik.android.otsdkwrapper.signal.SignalInfo;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Class used as a wrapper object for status-related data that is shared among different elements of the
    UI. When data for a particular key arrives on the signaling channel then all the objects receiving that
    status are initialized with the value of that key. Usually the objects implement the Observer interface
    so that user interaction with the status is propagated to all the objects sharing the status.
 */
public class SharedStatus implements SignalListener<JSONObject>{

    /**
     * Distinct from the top-level ShareableObject interface. add and get accept only this nested
     * type.
     */
    public interface ShareableObject {

        void initFromJSONObject(Object value);

        //If the object is serializable
        Object toJSONObject();
    }

    private static final String LOG_TAG = SharedStatus.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;

    private static final LogWrapper LOG = new LogWrapper(LOCAL_LOG_LEVEL);

    private static SharedStatus sInstance = null;

    //boolean to help suppress re-processing of the global status message.
    private boolean statusProcessed = false;

    /**
     * Lazily created singleton. After releaseInstance, the next call builds a fresh instance with
     * empty tables and the processed flag reset.
     */
    public static synchronized SharedStatus getInstance() {
        if (sInstance == null) {
            sInstance = new SharedStatus();
        }
        return sInstance;
    }

    private Hashtable<String,ShareableObject> mSharedObjects = new Hashtable<String,ShareableObject>();

    private Hashtable<String,Object> mPendingValues = new Hashtable<String,Object>();

    private SharedStatus() {
    }

    /**
     * A value that arrived before the object is applied once, then dropped from the pending table.
     * Adding under an existing key replaces the earlier object.
     */
    public void add(String sharedObjectKey, ShareableObject o) {
        //Pre-initialize with a value that arrived before the object was added
        if (mPendingValues.containsKey(sharedObjectKey)) {
            o.initFromJSONObject(mPendingValues.remove(sharedObjectKey));
        }
        mSharedObjects.put(sharedObjectKey,o);
    }

    public ShareableObject get(String sharedObjectKey) {
        return mSharedObjects.get(sharedObjectKey);
    }

    public static void releaseInstance() {
        sInstance = null;
    }

    public void onSignalReceived(SignalInfo<JSONObject> streamSignalInfo, boolean processedRecently){
        if(statusProcessed) {
            LOG.d(LOG_TAG, "Got a status signal for the second time! Ignoring");
            return;
        }
        //initialize the settings from their values in the message received
        try {
            // Set before parsing, so only the first status signal of this instance is ever
            // handled, even if its content fails to parse.
            statusProcessed = true;
            JSONObject json = streamSignalInfo.mData;
            Iterator<?> it = json.keys();
            while (it.hasNext()) {
                // Get the key-value pair
                String key = (String)it.next();
                ShareableObject o = mSharedObjects.get(key);
                Object value = json.get(key);
                if (o == null) {
                    //Object is not yet instantiated, store its value
                    mPendingValues.put(key,value);
                } else {
                    //Object values are ready to be pre-initialized, initialize them
                    o.initFromJSONObject(value);
                }
            }
        } catch (JSONException e) {
            //No big deal, the json format may just be different
        }
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();
        Enumeration<String> keys = mSharedObjects.keys();
        try {
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // A null result from toJSONObject leaves that key out of the output.
                result.put(key, mSharedObjects.get(key).toJSONObject());
            }
        } catch (JSONException e){
            LOG.e(LOG_TAG,"Error creating JSON string value: ",e);
        }
        return result.toString();
    }
}
