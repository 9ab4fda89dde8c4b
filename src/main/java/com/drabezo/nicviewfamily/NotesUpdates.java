/*
 * Parses a notes change set into two lists. 'Add' holds new Note objects built by parseJSONObject,
 * and any other list name, in use 'Remove', holds Integer note IDs. The overrides supply the list
 * types and record parsing that RemoteUpdates declares.
 */
package com.drabezo.nicviewfamily;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesUpdates extends RemoteUpdates {
    private static final String LOG_TAG = NotesUpdates.class.getSimpleName();

    public NotesUpdates() {
        super();
    }

    public NotesUpdates(JSONObject json) throws JSONException {
        super(json);
        initFromJSON(json);
    }

    @Override
    List getSpecificListInstance(String listAddOrRemove) {
        List list = null;
        if ("Add".equals(listAddOrRemove)){
            list = new ArrayList<Note>();
        } else {
            list = new ArrayList<Integer>();
        }
        return list;
    }

    @Override
    Object parseJSONObject(JSONObject record) throws JSONException {
        return new Note(record);
    }

    public List<Note> getNewNotes() {
        return (List)getList("Add");
    }

    public List<Integer> getRemovedNotes() {
        return (List)getList("Remove");
    }

}
