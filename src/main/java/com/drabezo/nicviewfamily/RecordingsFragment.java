/*
 * Shows recordings in a ListView and passes two user actions, closing the panel and tapping a
 * recording, to the hosting context through RecordingsFragmentInteractionListener. The adapter can
 * arrive through setAdapter before or after the view exists. It is kept in mRecordingsAdapter and
 * given to the list either at once or when onCreateView runs. Both click paths call mParentContext
 * directly, so onAttachContext must have stored a listener before any click.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

public class RecordingsFragment extends BaseFragment implements View.OnClickListener {
    private static final short LOCAL_LOG_LEVEL = 3;
    private static final String LOG_TAG = RecordingsFragment.class.getSimpleName();
    private static final LogWrapper LOG;

    static {
        LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);
    }

    /**
     * Set only when the attached context implements the listener interface, otherwise left as it
     * was.
     */
    private RecordingsFragmentInteractionListener mParentContext;
    /**
     * Kept here so that an adapter supplied before the view is inflated is not lost; item clicks
     * also read rows from it.
     */
    private ListAdapter mRecordingsAdapter = null;
    private ListView mRecordingsListView = null;

    public static RecordingsFragment newInstance(){

        RecordingsFragment fragment = new RecordingsFragment();

         return fragment;
    }

    //************************************************************************//
    //*******            Fragment Life Cycle Overrides                *********//
    //************************************************************************//

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recordings_fragment, container, false);
        View closeView = view.findViewById(R.id.closeRecordings);
        closeView.setOnClickListener(this);

        mRecordingsListView = (ListView) view.findViewById(R.id.recordings_list);
        // The saved adapter is installed only when the freshly inflated list has none yet.
        if (mRecordingsListView != null)
            if (mRecordingsListView.getAdapter() == null)
                mRecordingsListView.setAdapter(mRecordingsAdapter);
        mRecordingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The clicked position selects the row in mRecordingsAdapter, and that row is cast
                // to Recording, so the adapter must hold Recording objects.
                mParentContext.onRecordingClicked((Recording) mRecordingsAdapter.getItem(pos));
            }
        });
        return view;
    }
    @Override
    void onAttachContext(Context parent) {
        LOG.d(LOG_TAG, "On Attach called!");
        if (parent instanceof RecordingsFragmentInteractionListener)
            mParentContext = (RecordingsFragmentInteractionListener) parent;
        else {
            LOG.e(LOG_TAG, "Error: parent is not a listener this is not going to work out");
        }
    }
    /************** View.onClickListener   *****************/

    @Override
    public void onClick(View view) {
        int id = view.getId();
        LOG.d(LOG_TAG, "Clicked: ", id);
        if (view.getId() == R.id.closeRecordings)
            mParentContext.onRecordingsClose();
    }

    /**
     * A null adapter is ignored and the previous one is kept. Otherwise the adapter is stored and,
     * if the list already exists, shown at once; if not, onCreateView installs it later.
     */
    public void setAdapter(ListAdapter adapter){
        if (adapter == null) {
            LOG.d(LOG_TAG, "setAdapter: No data source!");
            return;
        } else
            mRecordingsAdapter = adapter;
        if (mRecordingsListView != null) {
            LOG.d(LOG_TAG, "setAdapter: Setting recordings source!");
            mRecordingsListView.setAdapter(mRecordingsAdapter);
        } else {
            LOG.d(LOG_TAG, "setAdapter: recordings view is null!");
        }
    }
    public interface RecordingsFragmentInteractionListener{
        public void onRecordingsClose();
        public void onRecordingClicked(Recording recording);
    }
}
