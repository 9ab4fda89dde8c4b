/*
 * Feeds region names to a spinner: the count comes from the RegionList, and each row's item is the
 * region's name rather than the Region object.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.widget.ArrayAdapter;

public class RegionsAdapter extends ArrayAdapter {
    RegionList mRegions = null;
    public RegionsAdapter(Context context, RegionList regions ) {
        super (context, android.R.layout.simple_spinner_item, regions.getList());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRegions = regions;
    }
    @Override
    public int getCount() {
        return mRegions.getList().size();
    }

    @Override
    public String getItem(int position) {
        return mRegions.get(position).getName();
    }
}
