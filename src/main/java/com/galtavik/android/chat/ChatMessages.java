package com.galtavik.android.chat;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavik.android.otsdkwrapper.listeners.SignalListener;
import com.galtavik.android.otsdkwrapper.signal.SignalInfo;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.ui.R;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The room's chat lines, and the list adapter of the chat panel. Each chat signal becomes a line
 * through the generator. Lines are added on the UI thread of the current activity, so an open
 * panel shows them at once, and the MessageListener is told of each one.
 */
public class ChatMessages extends BaseAdapter implements SignalListener<JSONObject> {

    private static final String LOG_TAG = ChatMessages.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    public interface MessageListener {
        void onMessageReceived(ChatLine newMessage);
    }

    private Activity mActivity;
    private final MessageListener mListener;
    private final List<ChatLine> mLines;
    private final ChatLineGenerator mGenerator;

    /**
     * @param lines the lines to start with, or null to start empty
     */
    public ChatMessages(Activity activity, MessageListener listener, List<ChatLine> lines,
                        ChatLineGenerator generator) {
        mActivity = activity;
        mListener = listener;
        mLines = (lines == null) ? new ArrayList<ChatLine>() : lines;
        mGenerator = generator;
    }

    /**
     * The activity whose UI thread adds the lines and whose context inflates the rows.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * May be called from any thread; the line is added later on the UI thread.
     */
    public void addMessage(final ChatLine line) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLines.add(line);
                notifyDataSetChanged();
                mListener.onMessageReceived(line);
            }
        });
    }

    @Override
    public void onSignalReceived(SignalInfo<JSONObject> signal, boolean isSelfSignal) {
        LOG.d(LOG_TAG, "onSignalReceived: from ", signal.mSrcConnId, ", own: ", isSelfSignal);
        addMessage(mGenerator.newInstance(signal.mData, isSelfSignal));
    }

    @Override
    public int getCount() {
        return mLines.size();
    }

    @Override
    public Object getItem(int position) {
        return mLines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Own lines are aligned to the end and coloured apart from the others'.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView :
                LayoutInflater.from(mActivity).inflate(R.layout.chat_line, parent, false);
        ChatLine line = mLines.get(position);
        ((TextView) row.findViewById(R.id.chat_line_sender)).setText(line.getSender());
        ((TextView) row.findViewById(R.id.chat_line_date)).setText(line.getFormattedDate());
        ((TextView) row.findViewById(R.id.chat_line_message)).setText(line.getMessage());
        ((LinearLayout) row).setGravity(line.isMyself() ? Gravity.END : Gravity.START);
        row.setBackgroundResource(line.isMyself() ? R.color.chat_own_line_color : R.color.chat_other_line_color);
        return row;
    }
}
