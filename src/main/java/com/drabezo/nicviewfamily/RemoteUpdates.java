/*
 * Base class that parses a JSON object with optional "Add" and "Remove" arrays into one list per
 * field. Subclasses choose the list type for each field through getSpecificListInstance and turn
 * each added entry into an object through parseJSONObject. Removed entries are stored as the raw
 * array values. initFromJSON handles the fields in FIELDS order, and getNewElements and
 * getRemovedElements then read the results.
 */
package com.drabezo.nicviewfamily;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.InitializableFromJSON;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteUpdates  implements InitializableFromJSON{
    private static final String LOG_TAG = RemoteUpdates.class.getSimpleName();
    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    static final String ADD_FIELD = "Add";
    static final String REMOVE_FIELD = "Remove";
    static final String[] FIELDS = {ADD_FIELD, REMOVE_FIELD};
    /**
     * Keyed by field name; a field whose array was absent gets no entry, so getList returns null
     * for it.
     */
    private HashMap<String, List> mValues = new HashMap<String, List>();

    public RemoteUpdates(){}
    public RemoteUpdates(JSONObject jsonObject) throws JSONException {
        initFromJSON(jsonObject);
    }
    abstract Object parseJSONObject(JSONObject jsonObject) throws JSONException;
    /**
     * Only "Add" entries are parsed, and they must be JSON objects or the cast throws; entries of
     * other fields pass through unchanged.
     */
    private final Object getInstanceFor(String field, Object jsonObject) throws JSONException{
        if (ADD_FIELD.equals(field)) {
            return parseJSONObject((JSONObject) jsonObject);
        }
        return jsonObject;
    }
    public final List getList(String field){
        return mValues.get(field);
    }
    abstract List getSpecificListInstance(String field);
    /**
     * Creates the list on first use and caches it, so a second initFromJSON call appends to the
     * same lists.
     */
    private final List<Object> getListForField(String field){
        List<Object> fillFrom = mValues.get(field);
        if (fillFrom == null) {
            fillFrom = getSpecificListInstance(field);
            mValues.put(field, fillFrom);
        }
        return fillFrom;
    };
    @Override
    public final InitializableFromJSON initFromJSON(JSONObject jsonObject) throws JSONException {
        for (String field: FIELDS) {
            JSONArray jsonArray = jsonObject.optJSONArray(field);
            if (jsonArray != null) {
                LOG.d(LOG_TAG, "Treating ", field, " field");
                List<Object> fillFrom = getListForField(field);
                for (int counter = 0; counter < jsonArray.length(); counter++) {
                    fillFrom.add(getInstanceFor(field, jsonArray.get(counter)));
                }
            }
        }
        return this;
    }
    public final List getNewElements() {
        return getList(ADD_FIELD);
    }
    public final List getRemovedElements() {
        return getList(REMOVE_FIELD);
    }
}
