/*
 * Shows the side menu and passes each tap on its options to the hosting context through
 * MenuFragmentInteractionListener. Close and logout are always wired. The about, donate, survey
 * and recordings entries are shown and made clickable only when mFamilyConfiguration provides the
 * matching logo, URL or flag; otherwise they are hidden. The host listener is captured in
 * onAttachContext, and onClick dispatches on the tapped view's id.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

/**
 * MenuFragment, this fragment is shown when the "hamburger" button in clicked
 */
@SuppressWarnings("WeakerAccess")
public class MenuFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = MenuFragment.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = GlobalLogLevel.MAX_LOG_LEVEL;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    public interface MenuFragmentInteractionListener {
        void onAboutClicked();
        void onRecordingsClicked();
        void onDonateClicked();
        void onSurveyClicked();
        void onLogout();
        void onMenuClose();
    }

    /**
     * Assigned only when the attached context implements the interface; onClick uses it without a
     * null check.
     */
    private MenuFragmentInteractionListener mParentContext;

    /**
     * Fragment's constructor needs to have no arguments.
     */
    public MenuFragment() {
    }

    /**
     * Returns an instance of the fragment
     *
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /////////////////////////
    // Helpers
    /////////////////////////

    // Activate/deactivate a menu option based on the 'active' boolean,
    // because the about, donate, survey and recordings options depend on the
    // server's configuration

    private void configureOption(View v, boolean active) {
        // A hidden option gets GONE, so it takes no space, and no click listener; visible options
        // all share this fragment as their listener.
        if (active) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    private void addAboutOption(View root) {
        // About is tied to a non-null hospital logo; donate and survey below need non-null URLs,
        // so an empty string still shows the entry.
        configureOption(root.findViewById(R.id.about), mFamilyConfiguration.getHospitalLogo() != null);
    }

    private void addDonateOption(View root) {
        configureOption(root.findViewById(R.id.donate), mFamilyConfiguration.getDonateURL() != null);
    }

    private void addSurveyOption(View root) {
        configureOption(root.findViewById(R.id.survey), mFamilyConfiguration.getSurveyURL() != null);
    }

    private void addRecordingsOption(View root) {
        configureOption(root.findViewById(R.id.recordings), mFamilyConfiguration.isRecordingsEnabled());
    }

    /////////////////////////
    // Fragment overrides
    /////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: container only supplies layout parameters, and the fragment
        // machinery adds the returned view itself.
        View root =  inflater.inflate(R.layout.menu_fragment, container, false);

        // These events are always active
        root.findViewById(R.id.closeMenu).setOnClickListener(this);
        root.findViewById(R.id.logout).setOnClickListener(this);

        // These events depend on the server's configuration
        addAboutOption(root);
        addDonateOption(root);
        addSurveyOption(root);
        addRecordingsOption(root);
        return root;
    }

    @Override
    protected void onAttachContext(Context context) {
        LOG.d(LOG_TAG, "On Attach called!");

        // When the host doesn't implement the interface, the failure is only logged and
        // mParentContext keeps its previous value.
        if (context instanceof MenuFragmentInteractionListener) {
            mParentContext = (MenuFragmentInteractionListener) context;
        } else {
            LOG.e(LOG_TAG, "Error: parent is not a listener this is not going to work out");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        LOG.d(LOG_TAG, "Clicked: ", id);

        // Views without a matching case fall to default and are ignored.
        switch(v.getId()) {
            case R.id.about:
                mParentContext.onAboutClicked();
                break;
            case R.id.recordings:
                mParentContext.onRecordingsClicked();
                break;
            case R.id.donate:
                mParentContext.onDonateClicked();
                break;
            case R.id.survey:
                mParentContext.onSurveyClicked();
                break;
            case R.id.logout:
                mParentContext.onLogout();
                break;
            case R.id.closeMenu:
                mParentContext.onMenuClose();
                break;
            default:
                break;
        }
    }
}
