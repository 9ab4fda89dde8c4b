package com.galtavik.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* BaseAdapter that initializes its content from JSON data */
public abstract class RemoteJSONObjectAdapter extends BaseAdapter
    implements ShareableObject, InitializableFromJSON {

    //Class that is used in the internal Observer/Observable model
    //Java doesn't allow multiple inheritance and
    //extending Observable would prevent us from extending BaseAdapter.
    public final class ConfigValues extends Observable {

        private HashMap<String,Object> mConfigValues = new HashMap<String,Object>();

        public void put(String fieldId, Object value) {
            // setChanged must come before notifyObservers, or Observable skips the notification.
            // Observers get the fieldId as the argument, on the calling thread.
            setChanged();
            mConfigValues.put(fieldId,value);
            notifyObservers(fieldId);
        }

        public Object get (String fieldId) {
            return mConfigValues.get(fieldId);
        }
    }

    /**
     * Returns null for a field not listed by getFields.
     */
    protected final String getFieldType(String fieldName) {
        return mFieldTypes.get(fieldName);
    }

    /**
     * Property holds the pairs of (key, value) present in the JSON object
     * It provides support for localizing its name and associated value
     */
    protected final class Property {

        private String mName = null;

        private Object mValue = null;

        private boolean mShowAvailability = false;

        public Property(String name, Object value) {
            mName = name;
            mValue = value;
        }

        public Property(String name, Object value, boolean showAvailability) {
            this(name,value);
            mShowAvailability = showAvailability;
        }

        public String getName() {
            return mName;
        }

        public String getLocalizedName(Context context) {
            String packageName = context.getPackageName();
            // mName must match a string resource. If none exists, getIdentifier returns 0 and
            // getString throws.
            int nameResourceId = context.getResources().getIdentifier(mName, "string", packageName);
            return context.getString(nameResourceId) + ":";
        }

        public void setValue(Object value) {
            mValue = value;
        }

        public Object getValue() {
            // With showAvailability set, every read goes through the subclass's getAvailableString
            // instead of returning the raw value.
            if (mShowAvailability) {
                return getAvailableString(mValue);
            }
            else {
                return mValue;
            }
        }

        public String getValueAsString() {
            return getValue().toString();
        }

        /**
         * Equality is by name only, and a plain String equal to the name also matches. setProperty
         * relies on this to find entries with a placeholder Property.
         */
        public boolean equals(Object o) {
            return (o instanceof Property && ((Property) o).getName().equals(mName)) || (o instanceof String && mName.equals(o));
        }
    }

    /**
     * Codes used in the second column of each getFields row.
     */
    protected final static String TYPE_INT = "i", TYPE_OBJECT="o", TYPE_AUTO="", TYPE_ARRAY = "a";

    protected interface InternalObject {

        String getPropertyName();

        String getPropertyValue();
    }

    private static final String LOG_TAG = RemoteJSONObjectAdapter.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;

    private static final LogWrapper LOG = new LogWrapper(LOCAL_LOG_LEVEL);

    //SHARED properties: those in JSON config object and visible in the list
    private List<Property> mProperties = new ArrayList<Property>();

    //Internal object representation of the JSON data
    private ConfigValues mConfigValues;

    //field names and types from JSONObject which initialize the data
    private String [][] mFields;

    //Type dictionary for quick access when we need to check if a given field is of a
    //particular type
    private HashMap<String,String> mFieldTypes;

    //Flag to indicate that the adapter has been initialized with
    //JSON data
    private boolean mInitialized = false;

    //Returns true if the adapter has finished initializing with JSON data
    public boolean isInitialized() {
        return mInitialized;
    }

    //Returns the adapter's list fields
    protected abstract String[][] getFields();

    //Returns an object of the subclass given its field id and property id
    protected abstract Object getObjectForField(String fieldId, JSONObject propertyValue);

    //Initializes array values
    protected abstract Object[] getArrayValue(String fieldId, JSONArray jsonArray);

    public abstract View getView(int i, View view, ViewGroup viewGroup);

    //Builds an (optionally localized) representation of an object
    public abstract String getAvailableString(Object object);


    /**
     * getFields() runs from this constructor, before subclass field initializers. Its rows must
     * not depend on subclass instance state. Row layout: [0] name, [1] type, optional [2] list
     * flag, [3] default.
     */
    public RemoteJSONObjectAdapter() {

        mFieldTypes = new HashMap<String,String>();
        mFields = getFields();
        for (String[] fieldProperties: mFields) {
            mFieldTypes.put(fieldProperties[0],fieldProperties[1]);
        }
    }

    /**
     * Every item reports id 0.
     */
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final int getCount() {
        return mProperties.size();
    }

    @Override
    public final Object getItem(int position) {
        return mProperties.get(position);
    }

    public final Object getParameter(String key) {
        // mConfigValues is only created by initFromJSON. Before that, this and the observer
        // methods throw NullPointerException.
        return mConfigValues.get(key);
    }

    protected final void setParameter(String key, Object value) {
        mConfigValues.put(key, value);
    }

    /**
     * Resolves one field. A key that is absent or JSON null gives getArrayValue(key, null) for
     * arrays and the parsed default for ints, for example default "5" becomes Integer 5. Any other
     * type gets the default string. An int field that can be missing needs a numeric default.
     */
    protected final Object getJSONValue(JSONObject jsonObject, String key, String type, String defaultValue) throws JSONException {
        Object result = defaultValue;
        if (jsonObject.isNull(key)) {
            //no such value in the JSONObject
            if (TYPE_ARRAY.equals(type)) {
                //Check the type of elements in case we need to initialize an empty array
                result = getArrayValue(key, null);
            } else if (TYPE_INT.equals(type)) {
                //Use the default value
                result = new Integer(defaultValue);
            }
        }
        else {
            //There's a value in the JSONObject, behavior varies
            //Always check if the loaded value has a runtime type of JSONObject in case
            // the definition is wrong
            Object value = jsonObject.get(key);
            //TODO Clean up this mess
            if ((value instanceof JSONObject) || TYPE_OBJECT.equals(type)) {
                // A value that isn't a JSONObject but is declared as an object passes the whole
                // enclosing object to getObjectForField.
                result = getObjectForField(key, value instanceof JSONObject ? ((JSONObject) value) : jsonObject);
            } else if ((value instanceof JSONArray) || TYPE_ARRAY.equals(type)) {
                JSONArray arrayValue = null;
                try {
                    // A value that can't become a JSONArray leaves arrayValue null, so
                    // getArrayValue must accept null.
                    arrayValue = (!(value instanceof JSONArray)) ? new JSONArray(value) : (JSONArray) value;
                } catch (JSONException e) {
                    //No big deal, we might be just trying to parse an empty index of an array
                    //no need to bother the user with exceptions
                }
                result = getArrayValue(key, arrayValue);
            } else {
                //No need to do anything
                result = value;
            }
        }
        return result;
    }

    protected final void notifyChangesOnUIThread() {
        //Notify the changes to the UI Thread
        Looper mainLooper = Looper.getMainLooper();
        // Posting to the main looper lets this be called from any thread. The refresh runs later,
        // after initFromJSON has returned.
        Handler mainThreadHandler = new Handler(mainLooper);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    //Delegates to the internal ConfigValues observable
    public final void addObserver(Observer observer) {
        mConfigValues.addObserver(observer);
    }

    //Delegates to the internal ConfigValues observable
    public final void deleteObserver(Observer observer) {
        mConfigValues.deleteObserver(observer);
    }

    //Delegates to the internal ConfigValues observable
    public final boolean hasChanged() {
        return mConfigValues.hasChanged();
    }

    /**
     * Input that isn't a JSONObject is ignored silently. Parse errors are logged, not thrown.
     */
    public final void initFromJSONObject(Object jsonObject) {
        if (!(jsonObject instanceof JSONObject)) {
            return;
        }
        try {
            initFromJSON((JSONObject) jsonObject);
        } catch (JSONException e) {
            LOG.e(LOG_TAG, "Error initializing from JSON: ", e.toString());
        }
    }

    @Override
    public InitializableFromJSON initFromJSON(JSONObject jsonObject) throws JSONException {
        // Stays false while the model and property list are rebuilt.
        mInitialized = false;

        // A new ConfigValues on every init drops observers added earlier, so observers must be
        // added after each init.
        mConfigValues = new ConfigValues();

        //Initialize model values from JSON
        for (String[] properties: mFields) {
            String type = properties[1];
            // The default in column 3 is only used when the row has at least four entries.
            Object value = getJSONValue(jsonObject, properties[0], type, properties.length > 3? properties[3]: null);
            mConfigValues.put(properties[0], value);
        }

        mProperties.clear();
        //Recreate properties
        for (String[] properties: mFields) {
            // Rows with fewer than three entries are kept in the model but not shown in the list.
            if (properties.length >= 3) {
                String name = properties[0];
                Object value = getParameter(name);
                // Object fields that resolve to an InternalObject are listed under that object's
                // own name and value.
                if (TYPE_OBJECT.equals(properties[1]) && (value instanceof InternalObject)) {
                    InternalObject internalObject = ((InternalObject) value);
                    Property internalProperty = new Property(internalObject.getPropertyName(),
                            internalObject.getPropertyValue());
                    mProperties.add(internalProperty);
                }
                else {
                    //If the third value is null then show the Available Object
                    //instead of the raw object or value from the enclosing object
                    Property publicProperty = new Property(name, value, properties[2] == null);
                    mProperties.add(publicProperty);
                }
            }
        }

        notifyChangesOnUIThread();

        mInitialized = true;
        return this;
    }

    public final Object toJSONObject() {
        JSONObject jsonObject = null;
        try {
            JSONObject configObject = new JSONObject();
            for (String[] properties : mFields) {
                String key = properties[0];
                Object value = getParameter(key);
                //store it in the enclosing JSONObject
                configObject.put(key, value);
            }
            jsonObject = configObject;
        } catch (JSONException e) {
        }
        // Returns null if building the object fails.
        return jsonObject;
    }

    /**
     * Updates only the displayed Property, not the model value, and sends no notification. Unknown
     * names are ignored.
     */
    protected final void setProperty(String name, Object value) {
        //O(N) but we don't have to synchronize access to two separate data structures, which is even worst
        //Use a custom object for that and implement the MAP interface
        int id = mProperties.indexOf(new Property(name,null));
        if (id >=0) {
            Property property = mProperties.get(id);
            property.setValue(value);
        }
    }

    @Override
    public final String toString() {
        JSONObject result = (JSONObject) toJSONObject();
        return result.toString();
    }

}
