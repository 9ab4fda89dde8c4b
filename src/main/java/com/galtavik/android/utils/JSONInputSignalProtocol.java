/*
 * Turns each incoming string signal into a JSONObject signal for the ThreadedSignalProtocol
 * pipeline. The source connection, destination connection and signal name are copied through
 * unchanged, and only the payload is parsed.
 */
package com.galtavik.android.utils;

import com.galtavik.android.otsdkwrapper.signal.SignalInfo;
import com.galtavik.android.otsdkwrapper.signal.ThreadedSignalProtocol;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONInputSignalProtocol extends ThreadedSignalProtocol<JSONObject,String> {

    private static final String LOG_TAG = JSONInputSignalProtocol.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;

    private static final LogWrapper LOG = new LogWrapper(LOCAL_LOG_LEVEL);

    public JSONInputSignalProtocol() {
        //call start() to start listening to events
        start();
    }

    @Override
    protected Collection<SignalInfo<JSONObject>> processSignal(SignalInfo<String> signal) {
        // Both locals start as null, so when parsing fails the method returns null rather than an
        // empty collection.
        JSONObject received = null;
        ArrayList<SignalInfo<JSONObject>> result = null;
        try {
            received = new JSONObject(signal.mData);
            result = new ArrayList<SignalInfo<JSONObject>>();
            // A payload that parses always yields a list with exactly one signal.
            result.add(new SignalInfo<JSONObject>(signal.mSrcConnId,signal.mDstConnId,signal.mSignalName,received));
        } catch (JSONException e) {
            LOG.e(LOG_TAG, "processSignal: Got a signal with incorrect data: ", signal.mData);
        }
        return result;
    }
}
