package com.galtavik.android.utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of the fields named by getFieldNames, read from the server's JSON or from a database row.
 * Values keep the types they arrive with, for example Integer for whole numbers and String for
 * text.
 */
public abstract class BasicJSONObject {

    private HashMap<String,Object> mValues = new HashMap<String,Object>();

    /**
     * Called from the constructors, before subclass field initializers, so the names must not
     * depend on subclass instance state.
     */
    protected abstract String[] getFieldNames();

    public BasicJSONObject() {}

    /**
     * A field that is absent or JSON null is kept as null. Keys not in getFieldNames are ignored.
     */
    public BasicJSONObject(JSONObject json) throws JSONException {
        for (String key : getFieldNames()) {
            setValue(key, json.isNull(key) ? null : json.get(key));
        }
    }

    public BasicJSONObject(HashMap<String,Object> row) {
        for (String key : getFieldNames()) {
            setValue(key, row.get(key));
        }
    }

    /**
     * Returns null for a field that has no value.
     */
    public Object getValue(String key) {
        return mValues.get(key);
    }

    public void setValue(String key, Object value) {
        mValues.put(key, value);
    }
}
