/*
 * Holds string settings for a fixed list of keys in memory, loaded from SharedPreferences at
 * construction. setKeyValue changes only the map until save writes every listed key back. restore
 * reloads from preferences and drops unsaved edits.
 */
package com.galtavik.android.utils;

import android.content.SharedPreferences;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

import java.util.HashMap;

public class PersistentConfiguration
{
    private final String LOG_TAG = PersistentConfiguration.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;

    private static final LogWrapper LOG = new LogWrapper(LOCAL_LOG_LEVEL);

    //predefined keys
    private final String CAMERA_ID = "cameraId";

    private final String DEVICE_KEY = "deviceKey";

    private final String BASE_API_URL = "baseConfigUrl";

    /**
     * Has an entry for every key in mKeys, whose value is null when the preference is absent.
     */
    private HashMap<String,String> mValues;

    private String[] mKeys;

    private SharedPreferences mPrefs;

    public PersistentConfiguration(SharedPreferences appPrefs, String[] initKeys) {
        mKeys = initKeys;
        mPrefs = appPrefs;

        initPropertiesFromPrefs();
    }

    public void setKeyValue(String key, String value) {
        // Keys outside mKeys can be stored, but save ignores them and restore discards them.
        mValues.put(key,value);
    }

    public String getKeyValue(String key) {
        return mValues.get(key);
    }

    private void initPropertiesFromPrefs() {
        mValues = new HashMap<String,String>();
        for (String key: mKeys) {
            mValues.put(key, mPrefs.getString(key, null));
        }
    }

    //Reset values from preference storage
    public void restore() {
        if (mPrefs != null) {
            initPropertiesFromPrefs();
        }
    }

    //Save values to preference storage
    public void save() {
        // Only keys in mKeys are written; putString with a null value removes that preference.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key:mKeys) {
            String value = mValues.get(key);
            LOG.d(LOG_TAG,"Saving configuration key: ",key,": ",value," to preferences.");
            editor.putString(key, value);
        }
        // commit writes synchronously, blocking the calling thread until storage is updated.
        editor.commit();
    }

}
