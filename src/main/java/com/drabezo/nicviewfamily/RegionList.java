/*
 * Builds a list of Region objects from the JSON array stored under "responseAsString", one Region
 * for each array element, in order.
 */
package com.drabezo.nicviewfamily;

import com.galtavik.android.utils.InitializableFromJSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionList implements InitializableFromJSON {
    private List<Region> mRegionList;
    @Override
    public InitializableFromJSON initFromJSON(JSONObject jsonObject) throws JSONException {
        JSONArray jsonRegions = jsonObject.getJSONArray("responseAsString");
        // A new list is made on each call, so calling this again replaces the earlier contents
        // instead of adding to them.
        mRegionList = new ArrayList<Region>();
        for (int counter = 0; counter < jsonRegions.length(); counter++)
            mRegionList.add(new Region(jsonRegions.getJSONObject(counter)));
        return this;
    }
    public RegionList () {
    }
    public RegionList (JSONObject jsonObject) throws JSONException {
        initFromJSON(jsonObject);
    }

    public Region get(int index) {
        // Before initFromJSON has run the list is null, so this returns null instead of throwing;
        // an index out of range still throws from the list.
        if (mRegionList != null)
            return mRegionList.get(index);
        return null;
    }
    public List<Region> getList() {
        return mRegionList;
    }
}
