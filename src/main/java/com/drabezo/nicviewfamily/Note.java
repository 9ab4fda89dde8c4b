/*
 * Note record held as a JSON-backed field map, with a fixed set of field names that are also used
 * as database columns. getContentValues copies those fields into a database row. equals treats two
 * notes, or a note and an Integer, as equal when the NoteId values match, and compareTo orders
 * notes newest first by CreateDate.
 */
package com.drabezo.nicviewfamily;

import android.content.ContentValues;

import com.galtavik.android.utils.BasicJSONObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends BasicJSONObject implements BackedByDB, Comparable {
    private static final String LOG_TAG = Note.class.getSimpleName();

    private static final String[] FIELDS = {"NoteId", "CreateDate", "Author", "Message", "Created", "CreatedGMT"};

    public final static String NOTE_ID = "NoteId";
    public final static String CREATE_DATE = "CreateDate";
    public final static String AUTHOR = "Author";
    public final static String MESSAGE = "Message";
    public final static String CREATED = "Created";
    public final static String CREATED_GMT = "CreatedGMT";

    public Note() {}

    public Note(JSONObject json) throws JSONException {
        super(json);
    }

    public Note(HashMap<String,Object> hashtable) {
        super(hashtable);
    }

    protected String[] getFieldNames() {
        return FIELDS;
    }

    /**
     * Each field value must be a String, an Integer or null; anything else fails the Integer cast.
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

    public int getCreationTime() {
        return ((Integer)getValue(CREATE_DATE)).intValue();
    }

    //Concept of value is that NoteId is unique
    public boolean equals(Object object) {
        if (object instanceof Note && getValue(NOTE_ID).equals(((Note) object).getValue(NOTE_ID)))
            return true;

        if (object instanceof Integer && getValue(NOTE_ID).equals(object))
            return true;

        return false;
    }

    /**
     * Subtracts this note's CreateDate from the other's, so later notes sort first. With this at
     * 200 and the other at 100, the result is 100 - 200 = -100, which places the 200 note ahead.
     */
    public int compareTo(Object object) {
        return ((Integer)((Note)object).getValue(CREATE_DATE)) - ((Integer)(getValue(CREATE_DATE)));
    }

}
