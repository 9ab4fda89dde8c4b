package com.drabezo.nicviewfamily;

import android.app.Fragment;
import android.content.Context;

/**
 * Base of the Room's panels. Hands the host to the subclass's onAttachContext when attached and
 * keeps the family configuration given through setData.
 */
public abstract class BaseFragment extends Fragment {

    protected FamilyConfiguration mFamilyConfiguration = null;

    /**
     * The menu and provider panels read the configuration when their view is created, so it is
     * set before they are added.
     */
    public void setData(FamilyConfiguration configuration) {
        mFamilyConfiguration = configuration;
    }

    abstract void onAttachContext(Context context);

    /**
     * Called on every supported platform version (minSdkVersion 24).
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }
}
