package com.galtavik.android.chat;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat line made of named components. Subclasses name the components (getFields) and read them
 * back; toString is the line's JSON text, the data of the chat signal.
 */
public abstract class ChatLine {

    private static final String LOG_TAG = ChatLine.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private final JSONObject mComponents = new JSONObject();

    // True when the line was written by this user
    private final boolean mMyself;

    /**
     * Keys of the components a line carries.
     */
    protected abstract String[] getFields();

    public abstract String getSender();

    public abstract String getMessage();

    public abstract String getFormattedDate();

    /**
     * A line received as JSON. Only the keys named by getFields are kept; a missing one reads as null.
     */
    public ChatLine(JSONObject line, boolean myself) {
        this(myself, true);
        for (String field : getFields()) {
            setLineComponent(field, line.opt(field));
        }
    }

    /**
     * An empty line, filled through setLineComponent.
     * @param received whether the line came over the session; lines made on this device pass false
     */
    public ChatLine(boolean myself, boolean received) {
        mMyself = myself;
    }

    /**
     * A null value removes the component.
     */
    protected void setLineComponent(String name, Object value) {
        try {
            mComponents.put(name, value);
        } catch (JSONException e) {
            LOG.e(LOG_TAG, "setLineComponent: invalid value for ", name, ": ", e);
        }
    }

    protected Object getLineComponent(String name) {
        return mComponents.opt(name);
    }

    public boolean isMyself() {
        return mMyself;
    }

    @Override
    public String toString() {
        return mComponents.toString();
    }
}
