package com.galtavik.android.layouts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavik.android.chat.ChatMessages;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.ui.R;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

/**
 * The chat panel: a title, the lines of a ChatMessages, a text field with a send button, and a
 * close button. Its host implements OnFragmentInteractionListener and adds it under
 * CHAT_FRAGMENT_TAG.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = ChatFragment.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    // The tag (and back stack name) the host adds the panel under
    private static final String CHAT_FRAGMENT_TAG = "CF: CHAT_FRAGMENT :CF";

    private static final String ARG_TITLE = "title";

    public interface OnFragmentInteractionListener {
        void onChatFragmentClosePressed(ChatFragment f);

        void onChatMessage(ChatFragment f, String message);

        void hideChatSoftKeyboard(ChatFragment fragment, View chat);
    }

    private OnFragmentInteractionListener mParentContext;
    private ChatMessages mChatMessages;
    private EditText mText;

    /**
     * Returns the panel added under CHAT_FRAGMENT_TAG. If there is none and 'create' is set, a new
     * one, not yet added, is returned; otherwise null.
     */
    public static ChatFragment getChatFragment(Activity activity, boolean create, String title,
                                               ChatMessages chatMessages) {
        ChatFragment cf = (ChatFragment) activity.getFragmentManager().findFragmentByTag(CHAT_FRAGMENT_TAG);
        if (create && cf == null) {
            cf = new ChatFragment();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            cf.setArguments(args);
            cf.mChatMessages = chatMessages;
        }
        return cf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mParentContext = (OnFragmentInteractionListener) context;
        } else {
            LOG.e(LOG_TAG, "onAttach: the host is not an OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        ((TextView) v.findViewById(R.id.chat_title)).setText(getArguments().getString(ARG_TITLE));
        ((ListView) v.findViewById(R.id.chat_lines)).setAdapter(mChatMessages);
        mText = (EditText) v.findViewById(R.id.chat_text);
        v.findViewById(R.id.chat_close).setOnClickListener(this);
        v.findViewById(R.id.chat_send).setOnClickListener(this);
        return v;
    }

    /**
     * Send passes the typed text to the host, clears the field and hides the keyboard.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_close:
                mParentContext.onChatFragmentClosePressed(this);
                break;
            case R.id.chat_send:
                mParentContext.onChatMessage(this, mText.getText().toString());
                mText.setText("");
                mParentContext.hideChatSoftKeyboard(this, getView());
                break;
            default:
        }
    }
}
