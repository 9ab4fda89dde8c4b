/*
 * Recording record held as a JSON-backed field map, with fixed field names that double as database
 * columns. It converts itself to a database row and tracks whether its archive has been seen
 * through the ArchiveSeen field, where 1 means seen and 0 means not. It picks a MIME type from the
 * archive URL and equals another recording, or a plain String ID, with the same SessionId.
 * compareTo orders recordings newest first by StartTime.
 */
package com.drabezo.nicviewfamily;

import android.content.ContentValues;
import android.webkit.MimeTypeMap;

import com.galtavik.android.utils.BasicJSONObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Recording extends BasicJSONObject implements BackedByDB, Comparable {

    public final static String SESSION_ID = "SessionId";
    public final static String CAMERA_ID = "CameraId";
    public final static String STARTED = "Started";
    public final static String START_TIME = "StartTime";
    public final static String STATUS = "Status";
    public final static String ARCHIVE_ID = "ArchiveId";
    public final static String USER_NAME = "UserName";
    public final static String AUTHOR = "Author";
    public final static String DESCRIPTION = "Description";
    public final static String ARCHIVE_URL = "ArchiveUrl";
    public final static String ARCHIVE_SEEN = "ArchiveSeen";

    public final static int ARCHIVE_SEEN_VALUE = 1;
    public final static int ARCHIVE_NOT_SEEN_VALUE = 0;


    private static String[] FIELDS = {SESSION_ID, CAMERA_ID, STARTED, START_TIME, STATUS, ARCHIVE_ID, USER_NAME,
            AUTHOR, DESCRIPTION, ARCHIVE_URL, ARCHIVE_SEEN
    };


    public Recording() {}

    public Recording(JSONObject json) throws JSONException {
        super(json);
    }

    public Recording(HashMap<String,Object> hashtable) {
        super(hashtable);
    }

    protected String[] getFieldNames() {
        return FIELDS;
    }

    /**
     * Each field value must be a String, an Integer or null; ArchiveSeen is stored as an Integer.
     */
    public ContentValues getContentValues() {
        ContentValues vals = new ContentValues();
        for (String key:getFieldNames()){
            Object value = getValue(key);
            if (value instanceof String)
                vals.put(key,(String) value);
            else
                vals.put(key,(Integer)value);
        }
        return vals;
    }

    public String getMimeType() {

        String url = (String) getValue(ARCHIVE_URL);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeGeneric = "video/*";

        if (extension == null)
            return mimeGeneric;

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? mimeGeneric : mime;

    }

    public int getCreationTime() {
        return ((Integer)getValue(START_TIME)).intValue();
    }

    /**
     * ArchiveSeen must be present as an Integer; any value other than 1 counts as not seen.
     */
    public boolean hasBeenSeen() {
        return ((Integer)getValue(ARCHIVE_SEEN)).intValue() == ARCHIVE_SEEN_VALUE;
    }

    public String getArchiveUrl() {
        return (String)getValue(ARCHIVE_URL);
    }

    //Returns true if value changed
    public boolean setArchiveSeen(boolean nowSeen) {
        int value = nowSeen ? ARCHIVE_SEEN_VALUE : ARCHIVE_NOT_SEEN_VALUE;

        boolean priorValue = ((Integer)getValue(ARCHIVE_SEEN)).intValue() == ARCHIVE_SEEN_VALUE;
        boolean valuesDiffer = nowSeen ^ priorValue;

        if (valuesDiffer) {
            setValue(ARCHIVE_SEEN,value);
        }

        return valuesDiffer;
    }

    //Concept of value is that SessionId is unique
    public boolean equals(Object object) {
        if (object instanceof Recording && getValue(SESSION_ID).equals(((Recording) object).getValue(SESSION_ID)))
            return true;

        if (object instanceof String && getValue(SESSION_ID).equals(object))
            return true;

        return false;
    }

    /**
     * Subtracts this recording's StartTime from the other's, so later recordings sort first. With
     * this at 500 and the other at 300, the result is 300 - 500 = -200, which places the 500
     * recording ahead.
     */
    public int compareTo(Object object) {
        return ((Integer)((Recording)object).getValue(START_TIME)) - ((Integer)(getValue(START_TIME)));
    }

}
