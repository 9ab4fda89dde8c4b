/*
 * Represents one chat message with sender, date and message values kept as line components of the
 * base class and named by FIELDS. A line is either parsed from a JSON object or built locally,
 * stamped with the current time in Unix seconds. The date string is formatted once, on first
 * request, and cached.
 */
package com.drabezo.nicviewfamily;

import com.galtavik.android.chat.ChatLine;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NatusChatLine extends ChatLine {

    /////////////////////////////
    // Basic Class definitions
    /////////////////////////////

    public static final String LOG_TAG = NatusChatLine.class.getSimpleName();

    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private static final String SENDER = "sender";
    private static final String DATE = "date";
    private static final String MESSAGE = "message";

    /**
     * The key set handed to the base class through getFields.
     */
    private static final String[] FIELDS = {SENDER,  DATE, MESSAGE};

    @Override
    protected String[] getFields() {
        return FIELDS;
    }

    /////////////////////////////
    // Class Implementation
    /////////////////////////////

    // Base class constructor
    public NatusChatLine(JSONObject line, boolean myself) {
        super(line, myself);
    }

    public NatusChatLine(String sender, String message) {
        super(false, false);

        setLineComponent(SENDER, sender);
        setLineComponent(MESSAGE, message);
        // Milliseconds are cut to whole seconds, so 5500 ms is stored as 5, matching the seconds
        // expected by getFormattedDate.
        setLineComponent(DATE, new Long((new Date()).getTime()/1000));
    }

    @Override
    public String getMessage() {
        return (String) getLineComponent(MESSAGE);
    }

    private String mFormattedDate;

    @Override
    public String getFormattedDate() {
        // The string is built once and reused, so a later change to the DATE component is not
        // reflected.
        if(mFormattedDate == null) {
            long date;
            Object dateValue = getLineComponent(DATE);

            // JSON may supply the seconds as Integer or Long; any other value, including a missing
            // one, becomes 0 and is logged.
            if (dateValue instanceof Integer) {
                date = ((Integer) dateValue).longValue();
            } else if (dateValue instanceof Long) {
                date = (Long) dateValue;
            } else {
                // In case we have a date which is not an integer or a long
                date = 0;
                LOG.e(LOG_TAG, "getFormattedDate: We don't have a valid date! ", String.valueOf(dateValue));
            }
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // Seconds are scaled back to milliseconds, e.g. 5 becomes 5000, and shown in the short
            // date and time style of the default locale.
            mFormattedDate = dateFormat.format(new Date(date * 1000));
        }

        return mFormattedDate;
    }

    @Override
    public String getSender() {
        return (String) getLineComponent(SENDER);
    }
}
