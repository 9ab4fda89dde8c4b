/*
 * Screen that lists notes and has a close button that asks the hosting context to close it. The
 * adapter may arrive before or after the view exists. setAdapter stores it and applies it at once
 * if the list view is present, and onCreateView applies the stored one when the new list has none.
 * onAttachContext records the context as the close listener only when it implements
 * NotesFragmentInteractionListener.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

public class NotesFragment extends BaseFragment implements View.OnClickListener {
    private static final short LOCAL_LOG_LEVEL = 3;
    private  static final String LOG_TAG = NotesFragment.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private NotesFragmentInteractionListener mParentContext;
    /**
     * Kept across view recreation so that a newly built list view can be given the same adapter.
     */
    private ListAdapter mNotesAdapter = null;
    private ListView mNotesListView = null;

    public static NotesFragment newInstance() {
        NotesFragment fragment = new NotesFragment();
        return fragment;
    }

    public NotesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         View v = inflater.inflate(R.layout.notes_fragment, container, false);

        //Button for closing
        v.findViewById(R.id.closeNotes).setOnClickListener(this);

        mNotesListView = (ListView)v.findViewById(R.id.notes_list);

        // Before setAdapter is first called, the stored adapter is null, so the list starts
        // without data.
        if (mNotesListView != null && mNotesListView.getAdapter() == null) {
            mNotesListView.setAdapter(mNotesAdapter);
        }
        return v;
    }

    protected void onAttachContext(Context context) {
        LOG.d(LOG_TAG, "On Attach called!");
        if (context instanceof NotesFragmentInteractionListener) {
            mParentContext = (NotesFragmentInteractionListener)context;
        } else {
            LOG.e(LOG_TAG,"Error: parent is not a listener this is not going to work out");
        }
    }

    public void onClick(View v) {
        int clickedID = v.getId();
        LOG.d(LOG_TAG,"Clicked: ", clickedID);
        switch (v.getId()) {
            case R.id.closeNotes:
                mParentContext.onNotesClose();
                break;
            default:

        }
    }

    /**
     * A null adapter is ignored and the previous one is kept. Otherwise the adapter is stored for
     * later views and applied now if the list view exists.
     */
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            LOG.d(LOG_TAG,"setAdapter: No data source!");
            return;
        } else {
            mNotesAdapter = adapter;
        }

        if (mNotesListView != null) {
            LOG.d(LOG_TAG,"setAdapter: Setting notes source!");
            mNotesListView.setAdapter(mNotesAdapter);
        } else {
            LOG.d(LOG_TAG,"setAdapter: notes view is null!");
        }
    }

    public interface NotesFragmentInteractionListener {
        void onNotesClose();
    }
}
