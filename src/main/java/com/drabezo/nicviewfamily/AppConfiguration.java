/*
 * Keeps the chosen region's name, URL and support email in shared preferences through
 * PersistentConfiguration, which is handed the three keys in KEYS. setRegion writes all three and
 * returns this so calls can chain, and the getters read the URL and email back.
 */
package com.drabezo.nicviewfamily;

import android.content.SharedPreferences;

import com.galtavik.android.utils.PersistentConfiguration;

public class AppConfiguration extends PersistentConfiguration {
    private static final String LOG_TAG = AppConfiguration.class.getSimpleName();
    private final static String[] KEYS = {
            "RegionName",
            "RegionUrl",
            "SupportEmail",
    };

    public AppConfiguration(SharedPreferences preferences) {
        super(preferences, KEYS);
    }

    public AppConfiguration setRegion(Region region) {
        setKeyValue("RegionName", region.getName());
        setKeyValue("RegionUrl", region.getURL());
        setKeyValue("SupportEmail", region.getSupportEmail());
        return this;
    }

    public String getRegionURL() {
        return getKeyValue("RegionUrl");
    }

    public String getSupportEmail() {
        return getKeyValue("SupportEmail");
    }
}
