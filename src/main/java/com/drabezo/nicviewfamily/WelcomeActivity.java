/*
 * Lets the user pick a server region and then moves on to login. continueLoading goes straight to
 * login when a region URL is already saved. Otherwise it builds the spinner and button and fetches
 * regions from NatusFamilyServer, and the RegionList it gets back feeds the spinner through
 * RegionsAdapter. The select button is enabled only when regions have arrived and the device is
 * online. Pressing it saves the region at the spinner's last selected position to the app
 * configuration.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.InitializableFromJSON;
import com.galtavik.android.utils.rest.Callback;

import org.json.JSONException;

public class WelcomeActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    private final String LOG_TAG = WelcomeActivity.class.getSimpleName();
    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);
    private RegionList mRegionsList;
    private Button mSelectRegionButton = null;
    /**
     * Records that regions have loaded, kept apart from network state so that either change can
     * set the button's enabled state to the AND of both.
     */
    private boolean isSelectRegionButtonEnabled = false;
    /**
     * Spinner position reported by onItemSelected; it starts at 0, the first row.
     */
    private int mPositionSelected = 0;
    private NatusFamilyServer mNatusFamilyServer = null;

    @Override
    protected void onNetworkStatusChange(boolean online) {
        // The button is null until continueLoading builds the layout, so network changes before
        // that are ignored.
        if (mSelectRegionButton != null)
            mSelectRegionButton.setEnabled(online && isSelectRegionButtonEnabled);
    }
    private void onRegionsReceived(){
        isSelectRegionButtonEnabled=true;
        mSelectRegionButton.setEnabled(isOnline() && isSelectRegionButtonEnabled);
    }
    private void onSelectedRegion() throws JSONException {
        // The position indexes mRegionsList directly, which lines up with the spinner rows because
        // RegionsAdapter shows the same list in the same order.
        Region region = mRegionsList.get(mPositionSelected);
        LOG.d(LOG_TAG, "Region selected:", region.getName());
        mAppConfiguration.setRegion(region).save();
        goToLoginView();
    }

    private void showErrorGettingRegions(Exception exception) {
        LOG.e(LOG_TAG, "Error getting regions: ", exception.getMessage());
        showModal(R.string.error_regions_title, R.string.error_regions_description,
                R.string.error_regions_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog's button retries by repeating the whole fetch.
                        initializeRegions();
                    }
                });

    }
    private void initializeRegions() {
        final Context ctx = this;
        mNatusFamilyServer.getRegions(new Callback<InitializableFromJSON>(){
            @Override
            public void run(InitializableFromJSON regions) {
                // The success result is cast to RegionList, so getRegions must deliver one here.
                mRegionsList = (RegionList) regions;
                Spinner spinner = (Spinner) findViewById(R.id.regions);
                spinner.setAdapter(new RegionsAdapter(ctx, mRegionsList));
                onRegionsReceived();
            }
        }, new Callback<Exception>(){
            @Override
            public void run(Exception error) {
                showErrorGettingRegions(error);
            }
        });
    }
    private boolean hasBeenRegionChosen() {

        return mAppConfiguration.getRegionURL() != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume so that once a region URL is saved the activity moves on to
        // login instead of showing the picker.
        if (hasBeenRegionChosen())
            goToLoginView();
    }

    @Override
    protected void continueLoading() {
        if (hasBeenRegionChosen())
            goToLoginView();
        else {
            setContentView(R.layout.activity_welcome);
            Spinner spinner = (Spinner) findViewById(R.id.regions);
            spinner.setOnItemSelectedListener(this);
            mSelectRegionButton = (Button) findViewById(R.id.select_region);
            mSelectRegionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LOG.d(LOG_TAG, "Select button clicked");
                    try {
                        onSelectedRegion();
                    } catch (JSONException e) {
                        LOG.e(LOG_TAG, e.getMessage());
                    }
                }
            });
            mNatusFamilyServer = NatusFamilyServer.getInstance(this, getString(R.string.server_base_url));
            initializeRegions();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        mPositionSelected = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
