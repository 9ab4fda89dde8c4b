package com.drabezo.nicviewfamily;

import android.content.ContentValues;

/**
 * Implemented by objects that can be stored as a database row.
 */
public interface BackedByDB {

    public int getCreationTime();

    /** Returns the content values for putting the object in a DB. */
    public ContentValues getContentValues();
}
