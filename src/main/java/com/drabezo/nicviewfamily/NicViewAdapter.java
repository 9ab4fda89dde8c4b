/*
 * Base list adapter that shows the rows of one database table and refreshes when that table
 * reports a change. The constructor registers the adapter as an observer of the table. update then
 * redraws the list and, when the change carries an Integer, forwards it to the RecordsListener.
 * Subclasses supply the row layout and fill each row after calling getView here, which only
 * inflates or recycles the row view.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import java.text.DateFormat;
import java.util.Observable;
import java.util.Observer;

public abstract class NicViewAdapter extends BaseAdapter implements Observer{

    /**
     * Shared by all subclasses to format row dates as a short date plus a short time in the
     * default locale.
     */
    protected static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT);

    private static final short LOCAL_LOG_LEVEL = 3;
    private  static final String LOG_TAG = NicViewAdapter.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private Context mContext = null;
    private RecordsListener mRecordsListener = null;

    private NicViewDB.TableData mSource = null;

    public NicViewAdapter(Context ctx, NicViewDB.TableData source, RecordsListener listener) {
        LOG.d(LOG_TAG,"Constructor: ", source);
        mRecordsListener = listener;
        mContext = ctx;
        mSource = source;

        source.addObserver(this);
    }

    protected abstract int getLayout();

    /**
     * Notifications from any other observable are ignored. A null or non-Integer payload only
     * redraws the list.
     */
    public void update(Observable observed, Object data) {
        if (observed == mSource) {

            this.notifyDataSetChanged();

            if (data instanceof Integer && mRecordsListener != null) {

                mRecordsListener.onRecordsReceived((Integer) data);

            }
        }
    }

    @Override
    public int getCount() {
        return mSource.getData().size();
    }
    @Override
    public Object getItem(int position) {
        return mSource.getData().get(position);
    }
    /**
     * Every row reports ID 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        // Reuses the recycled view when one is given. Otherwise it inflates the subclass layout
        // without attaching it, because the ListView adds the row itself.
        if (convertView == null) {
            row = LayoutInflater.from(mContext).inflate(getLayout(),parent, false);
        } else {
            row = convertView;
        }
        return row;
    }

    public interface RecordsListener {
        void onRecordsReceived(int totalReceived);
    }

}
