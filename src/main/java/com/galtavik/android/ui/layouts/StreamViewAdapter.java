/*
 * Adapter holding subscriber views keyed by id, plus one optional publisher view. Positions list
 * subscribers in insertion order, then the publisher last. Each setter calls notifyDataSetChanged,
 * which drives the resumed layout fragment's refresh. getItem returns an entry's AdaptableUI, and
 * getView returns the stored view after detaching it from any parent.
 */
package com.galtavik.android.ui.layouts;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class StreamViewAdapter extends BaseAdapter {
    private final static String LOG_TAG = StreamViewAdapter.class.getSimpleName();



    //This is just an implementation. You are free to change it!
    public static void removePreviousParent(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();

        if (parent != null) {
            //i.e.: a layout
            parent.removeView(v);
        }
    }

    /**
     * Same as above, but a view whose parent is rootToCheck stays attached.
     */
    public static void removePreviousParent(View v, ViewGroup rootToCheck) {
        ViewGroup parent = (ViewGroup) v.getParent();

        if ((parent != null) && (parent != rootToCheck)) {
            //i.e.: a layout
            parent.removeView(v);
        }
    }

    private static class SubscriberInfo {
        public final String mId;
        public View mView;
        public AdaptableUI mAdaptableUI;

        public SubscriberInfo(String id, View view, AdaptableUI aui) {
            mId = id;
            mView = view;
            mAdaptableUI = aui;
        }

        /**
         * Entries are equal by id alone, so indexOf finds an existing subscriber whatever its view
         * is.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof SubscriberInfo ?
                    ((SubscriberInfo)other).mId.equals(mId) :
                    false);
        }
    }

    private static class PublisherInfo {
        public View mView;
        public AdaptableUI mAdaptableUI;

        public PublisherInfo(View v, AdaptableUI aui) {
            mView = v;
            mAdaptableUI = aui;
        }
    }
    private final List<SubscriberInfo> mSubscribers = new ArrayList<SubscriberInfo>();
    private PublisherInfo mPublisher = null;

    /**
     * For a known id, a non-null view replaces only mView, keeping the entry's position and its
     * AdaptableUI; a null view removes the entry. For an unknown id, a null view changes nothing.
     * Observers are notified in every case.
     */
    public void setSubscriberView(String id, View view, AdaptableUI aui) {
        int index;

        SubscriberInfo newElem = new SubscriberInfo(id, view, aui);

        index = mSubscribers.indexOf(newElem);

        Log.d(LOG_TAG, "setSubscriberView: " + id + ". Index: " + index);
        if (index != -1) {
            if (view != null) {
                mSubscribers.get(index).mView = view;
            } else {
                mSubscribers.remove(index);
            }
        } else if (view != null) {
            mSubscribers.add(newElem);
        }

        notifyDataSetChanged();
    }

    public void setPublisherView(View view, AdaptableUI aui) {
        Log.d(LOG_TAG, "setPublisher: " + (view == null ? "null" : "not null"));

        // A null view clears the publisher, whatever aui is.
        mPublisher = view == null ?
                null :
                new PublisherInfo(view, aui);

        notifyDataSetChanged();
    }

    public boolean hasPublisher() {
        return mPublisher != null;
    }

    @Override
    public int getCount() {
        return mSubscribers.size() + (mPublisher != null ? 1 : 0);
    }

    @Override
    public Object getItem(int pos) {
        // Positions at or past the subscriber count map to the publisher. For example, with 2
        // subscribers and a publisher, position 2 returns the publisher's AdaptableUI.
        return pos >= mSubscribers.size() ?
                mPublisher.mAdaptableUI :
                mSubscribers.get(pos).mAdaptableUI;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        try {
            // The exception is thrown and caught only to read the current stack trace, so the log
            // shows the frames that led to this call.
            throw new Exception("");
        } catch (Exception e) {
            StackTraceElement ste[] = e.getStackTrace();
            View retView;

            Log.d(LOG_TAG, "getView: " + pos + ", " + mSubscribers.size());
            Log.d(LOG_TAG, "getView ST: " + ste[0].toString() + ", " + ste[1].toString());


            // convertView is ignored; the same stored view is returned on every call.
            retView = pos >= mSubscribers.size() ?
                    mPublisher.mView :
                    mSubscribers.get(pos).mView;

            // Detached so the caller can add it to its own container without the view already
            // having a parent.
            removePreviousParent(retView);

            return retView;
        }
    }
}
