package com.galtavik.android.chat;

import org.json.JSONObject;

/**
 * Makes the application's ChatLine for a line received as JSON.
 */
public interface ChatLineGenerator {

    /**
     * @param isLocal true when the line was sent by this user
     */
    ChatLine newInstance(JSONObject jsonObject, boolean isLocal);
}
