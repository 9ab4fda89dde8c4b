/*
 * Holds one region's name, URL and support email, read from a JSON object whose keys are the three
 * public constants below.
 */
package com.drabezo.nicviewfamily;

import com.galtavik.android.utils.InitializableFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Region implements InitializableFromJSON {
    public static final String REGION_NAME = "RegionName";
    public static final String REGION_URL = "RegionUrl";
    public static final String SUPPORT_EMAIL = "SupportEmail";
    private String mRegionName;
    private String mRegionURL;
    private String mSupportEmail;

    public Region() {
    }

    @Override
    public InitializableFromJSON initFromJSON(JSONObject jsonObject) throws JSONException {
        mRegionURL = jsonObject.getString(REGION_URL);
        mRegionName = jsonObject.getString(REGION_NAME);
        mSupportEmail = jsonObject.getString(SUPPORT_EMAIL);
        return this;
    }

    public Region(JSONObject jsonObject) throws JSONException {
        initFromJSON(jsonObject);
    }

    public String getName() {
        return mRegionName;
    }

    public String getURL() {
        return mRegionURL;
    }

    public String getSupportEmail() {
        return mSupportEmail;
    }
}
