/*
 * Turns a status string into one of four StatusCode values by comparing it, ignoring case, with
 * each code's raw value, and keeps the original string as well.
 */
package com.drabezo.nicviewfamily;

import com.galtavik.android.utils.InitializableFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteStatus implements InitializableFromJSON {
    static final String ONLINE = "online";
    static final String PRIVACY = "privacy";
    static final String SCHEDULEDOFFLINE = "scheduledoffline";
    static final String UNKNOWN = "unknown";
    public enum StatusCode {
        ONLINE("online"),
        PRIVACY("privacy"),
        SCHEDULED_OFFLINE("scheduledoffline"),
        UNKNOWN("unknown");
        private final String mRawValue;
        StatusCode (String rawValue) {mRawValue = rawValue;}
        public String getValue(){ return mRawValue;}
    }
    private StatusCode mStatusCode;
    private String mRawString;
    /**
     * Every constant is compared, so "ONLINE" and "online" both map to ONLINE; a string that
     * matches none leaves mStatusCode at its earlier value, which is null on a fresh object.
     */
    public RemoteStatus initFromString(String statusCode){
        mRawString = statusCode;
        for (StatusCode stc : StatusCode.values()) {
            if (stc.getValue().equalsIgnoreCase(mRawString))
                mStatusCode = stc;
        }
        return this;
    }
    @Override
    public InitializableFromJSON initFromJSON(JSONObject jsonObject) throws JSONException {
        // Set to UNKNOWN first so that an unrecognised string read from "responseAsString" ends up
        // as UNKNOWN rather than null.
        mStatusCode = StatusCode.UNKNOWN;
        return initFromString(jsonObject.getString("responseAsString"));
    }
    public StatusCode getStatusCode() {
        return mStatusCode;
    }
    public String getRawValue(){return mRawString;}
}
