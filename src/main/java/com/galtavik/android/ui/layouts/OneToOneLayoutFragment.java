/*
 * Shows at most two adapter items. Item 0 goes into the subscriber container through a handler
 * post 18 ms later. When there are two or more items, the last item goes into the publisher
 * container, and the publisher mask and background are made visible. Every refresh first empties
 * both containers, and captions are turned off for this layout.
 */
package com.galtavik.android.ui.layouts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtavik.android.ui.R;

public class OneToOneLayoutFragment extends BaseLayoutFragment {
    private final String LOG_TAG = OneToOneLayoutFragment.class.getSimpleName();

    private ViewGroup mPublisherContainer;
    private View mPublisherBackground;
    private View mPublisherMask;
    private ViewGroup mSubscriberContainer;
    View mPublisherView;

    public OneToOneLayoutFragment() {
        super();

        // Captions are hidden for every AdaptableUI item while this layout is shown.
        mUserNameVisibility = false;
    }

    @Override
    public boolean isCurrentlyValid() {
        int numElems = mAdapter.getCount();

        // Also valid with an empty adapter.
        return (numElems >= 0) && (numElems <= 2);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        Log.d(LOG_TAG, "OnAttach(CONTEXT)");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach(ACTIVITY)");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate!");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;
        super.onCreateView(inflater, container, savedInstanceState);

        layout = inflater.inflate(R.layout.fragment_layout_one_to_one, container, false);

        mPublisherContainer = (ViewGroup) layout.findViewById(R.id.pub_view_1_1);
        mPublisherMask = layout.findViewById(R.id.publisher_mask);
        mPublisherBackground = layout.findViewById(R.id.publisher_bg);

        mSubscriberContainer = (ViewGroup) layout.findViewById(R.id.sub_view_1_1);

        return layout;
    }

    public void refreshViews() {
        final int numElems;

        // All container fields are set together in onCreateView, so checking one of them tells
        // whether the view exists.
        if (mPublisherContainer == null) {
            Log.d(LOG_TAG, "refreshViews: invoked before the view is created!");
            return;
        }

        mSubscriberContainer.removeAllViews();
        mPublisherContainer.removeAllViews();

        numElems = mAdapter.getCount();
        Log.d(LOG_TAG, "refreshViews: num elems: " + numElems);

        // With no items, both containers stay empty.
        if (numElems <= 0) {
            return;
        }
        // The subscriber view is added 18 ms later. It is skipped if the fragment is no longer
        // added by then, or the adapter has emptied meanwhile.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Only add the subscriber view while the fragment is still attached.
                if (OneToOneLayoutFragment.this.isAdded() && mAdapter.getCount() > 0) {
                    View subView = mAdapter.getView(0, null, mSubscriberContainer);
                    mSubscriberContainer.addView(subView);
                }
            }

        }, 18);


        if (numElems > 1) {
            // When the adapter is a StreamViewAdapter with a publisher, the publisher is the last
            // position. For example, with 2 items, item 0 is the subscriber and item 1 is the
            // publisher.
            View publisherView = mAdapter.getView(numElems - 1, null, mPublisherContainer);
            mPublisherContainer.addView(publisherView);

            mPublisherMask.setVisibility(View.VISIBLE);
            mPublisherBackground.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the mask and background but keeps their space in the layout.
            mPublisherMask.setVisibility(View.INVISIBLE);
            mPublisherBackground.setVisibility(View.INVISIBLE);

        }
    }
}
