/*
 * Screen that shows the hospital logo and name from the inherited family configuration, with a
 * close button that reports to the hosting context. onAttachContext records the context as the
 * close listener only when it implements ProviderFragmentInteractionListener. Otherwise it logs an
 * error and mParentContext stays null.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

public class ProviderFragment extends BaseFragment  implements View.OnClickListener {
    private static final short LOCAL_LOG_LEVEL = 3;
    private  static final String LOG_TAG = ProviderFragment.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private ProviderFragmentInteractionListener mParentContext;

    public static ProviderFragment newInstance() {
        ProviderFragment fragment = new ProviderFragment();
        return fragment;
    }

    public ProviderFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.provider_fragment, container, false);

        //Button for closing
        v.findViewById(R.id.closeProvider).setOnClickListener(this);

        ImageView logo = (ImageView)v.findViewById(R.id.hospitalLogo);
        // mFamilyConfiguration is not declared in this class, so it comes from BaseFragment and
        // must be set before the view is created.
        logo.setImageBitmap(mFamilyConfiguration.getHospitalLogo());


        //Hide hospital name if not assigned
        String hospitalName = mFamilyConfiguration.getHospitalName();
        // A null name hides the text view entirely, with GONE freeing its space, rather than
        // showing empty text.
        if (hospitalName == null) {
            TextView textView = (TextView) v.findViewById(R.id.hospitalName);
            textView.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) v.findViewById(R.id.hospitalName);
            textView.setText(hospitalName);
        }

        return v;
    }


    void onAttachContext(Context context) {
        LOG.d(LOG_TAG, "On Attach called!");
        if (context instanceof ProviderFragmentInteractionListener) {
            mParentContext = (ProviderFragmentInteractionListener)context;
        } else {
            LOG.e(LOG_TAG,"Error: parent is not a listener this is not going to work out");
        }
    }

    /**
     * Only the close button is handled; other IDs fall through to the empty default.
     * mParentContext must already have been set by onAttachContext.
     */
    public void onClick(View v) {
        int clickedID = v.getId();
        LOG.d(LOG_TAG,"Clicked: ", clickedID);
        switch (v.getId()) {
            case R.id.closeProvider:
                mParentContext.onProviderClose();
                break;
            default:

        }
    }
    public interface ProviderFragmentInteractionListener {
        void onProviderClose();
    }

}
