/*
 * Base fragment that shows the items of an Adapter and picks, from a list of candidate fragments,
 * one that can show the adapter's current item count. The two static helpers swap fragments in a
 * container. While the fragment is resumed, an observer on the adapter runs
 * refreshViewsAndUpdateUI on every data change. That method rebuilds the subclass views and then
 * pushes the mask and caption flags to each AdaptableUI item. setAdapter must be called before
 * onResume, because the resume refresh and isCurrentlyValid both read mAdapter.
 */
package com.galtavik.android.ui.layouts;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class BaseLayoutFragment extends Fragment {
    private static final String LOG_TAG_BASE = BaseLayoutFragment.class.getSimpleName();
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Shared with subclasses, which read it in isCurrentlyValid and refreshViews.
     */
    Adapter mAdapter;

    // Used to configure the visibility of some UI elements
    protected boolean mRootVisibility = false;
    protected boolean mUserNameVisibility = true;


    /**
     * Registered in onResume and unregistered in onPause, so adapter changes trigger a refresh
     * only while the fragment is resumed.
     */
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            Log.d(LOG_TAG, "onChanged");
            refreshViewsAndUpdateUI();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            Log.d(LOG_TAG, "onInvalidated called!");
        }
    };

    /**
     * Package-private, so only classes in this package can extend it.
     */
    BaseLayoutFragment() {

    }


    /**
     * Tells whether this layout can show the adapter's current item count; maybeChangeLayout uses
     * it to decide whether to keep or replace a fragment.
     */
    public abstract boolean isCurrentlyValid();

    /**
     * Returns an uncommitted transaction, which the caller must commit. When currentFragment is
     * null, the fragment is looked up by tag. If none is found, the transaction is returned empty.
     */
    public static FragmentTransaction removeLayout(Activity attachedToActivity, BaseLayoutFragment currentFragment, String tag)
    {
        FragmentManager fragmentManager = attachedToActivity.getFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();

        if ( currentFragment == null )
        {
            currentFragment = (BaseLayoutFragment) fragmentManager.findFragmentByTag(tag);
        }

        if ( currentFragment != null ) {
            tx = tx.remove(currentFragment);
        }

        return tx;
    }



    /**
     * Keeps currentFragment while it is still valid. Otherwise it removes the fragment and adds
     * the first valid candidate, in array order. For example, with 2 adapter items and candidates
     * {grid, oneToOne}, the grid fails its 3..32 check, so oneToOne is added. It returns null when
     * no candidate is valid.
     */
    public static BaseLayoutFragment maybeChangeLayout(Activity attachedToActivity,
                                                       ViewGroup containerView, String tagLayout,
                                                       BaseLayoutFragment currentFragment,
                                                       BaseLayoutFragment[] possibleLayouts) {
        boolean shouldSearchNewLayout = true;

        if (currentFragment != null)
        {
            shouldSearchNewLayout = (currentFragment.isCurrentlyValid() == false);
        }

        if (shouldSearchNewLayout) {
            // Empties the container at once, because committed fragment transactions run
            // asynchronously.
            containerView.removeAllViews();
            FragmentTransaction tx = removeLayout(attachedToActivity,
                                                    currentFragment, tagLayout);
            // Reset so that a null result tells the caller no layout matched.
            currentFragment = null;

            // Pick the first layout that is valid for the current number of elements
            for (int i = 0; i < possibleLayouts.length; i++) {
                if (possibleLayouts[i].isCurrentlyValid()) {
                    currentFragment = possibleLayouts[i];
                    break;
                }
            }

            if (currentFragment != null) {
                tx.add(containerView.getId(), currentFragment, tagLayout).commit();
                Log.d(LOG_TAG_BASE, "maybeChangeLayout: Removed the current Fragment and replaced it!");
            }else{
                // Committed even without a replacement, so that the old fragment is still removed.
                tx.commit();
                Log.e(LOG_TAG_BASE, "maybeChangeLayout: FIX-ME! We don't have a valid layout!");
            }

        }

        return currentFragment;
    }

    protected abstract void refreshViews();

    /**
     * Refreshes the layout views and then applies the mask and caption visibility
     * to every adapter item that implements AdaptableUI.
     */
    protected void refreshViewsAndUpdateUI() {
        // Views are rebuilt first, so the flags below reach the items that are now shown.
        refreshViews();

        final int numElems = mAdapter.getCount();

        for (int i = 0; i < numElems; i++) {
            Object obj = mAdapter.getItem(i);
            // Only items implementing AdaptableUI can be updated.
            if (obj instanceof AdaptableUI) {
                AdaptableUI adaptableUI = (AdaptableUI)obj;

                adaptableUI.setRootMaskVisibility(mRootVisibility);
                adaptableUI.setCaptionVisibility(mUserNameVisibility);
            }
        }
    }

    /**
     * Any exception is logged and ignored. This covers a null adapter and a BaseAdapter that
     * rejects a duplicate registration or an unknown unregistration.
     */
    private void safelyRegisterObserver(boolean register)
    {
        try {
            if (register) {
                mAdapter.registerDataSetObserver(mAdapterObserver);
            }
            else{
                mAdapter.unregisterDataSetObserver(mAdapterObserver);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error (un)registering: ", e);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.d(LOG_TAG, "onStop called");
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d(LOG_TAG, "onResume");
        // Registering before the refresh means changes made after resume are observed, while the
        // refresh itself picks up any changes missed while paused.
        safelyRegisterObserver(true);

        refreshViewsAndUpdateUI();
    }
    @Override
    public void onPause() {

        super.onPause();

        Log.d(LOG_TAG, "onPause");

        // Unregistered so no view rebuild runs while the fragment is paused.
        safelyRegisterObserver(false);
    }

    /**
     * The observer is not moved here; the new adapter gets it only at the next onResume.
     */
    public void setAdapter(Adapter adapter) {
        Log.d(LOG_TAG, "setAdapter");

        mAdapter = adapter;
    }
}
