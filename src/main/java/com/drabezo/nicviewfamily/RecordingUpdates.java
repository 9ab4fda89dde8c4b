/*
 * Parses a recordings change set into two lists. 'Add' holds new Recording objects, and any other
 * list name, in use 'Remove', holds String session IDs. These IDs are the String form that
 * Recording.equals accepts.
 */
package com.drabezo.nicviewfamily;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingUpdates extends RemoteUpdates{

    public RecordingUpdates() {
        super();
    }

    public RecordingUpdates(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    Object parseJSONObject(JSONObject record) throws JSONException {
        // Overwrites any ArchiveSeen value in the incoming record with 0, so every recording
        // parsed from a reply starts unseen. The put changes the caller's JSON object itself.
        record.put(Recording.ARCHIVE_SEEN,Recording.ARCHIVE_NOT_SEEN_VALUE); //Default value not seen
        return new Recording(record);
    }

    @Override
    List getSpecificListInstance(String listAddOrRemove) {
        List list = null;
        if ("Add".equals(listAddOrRemove)){
            list = new ArrayList<Recording>();
        } else {
            list = new ArrayList<String>();
        }
        return list;
    }

    public List<Recording> getNewRecordings() {
        return (List) getList("Add");
    }

    public List<String> getRemovedRecordings() {
        return (List) getList("Remove");
    }

}
