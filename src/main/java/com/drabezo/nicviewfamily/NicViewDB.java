package com.drabezo.nicviewfamily;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.BasicJSONObject;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.InitializableFromJSON;
import com.galtavik.android.utils.rest.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * Local SQLite store of the notes and recordings. Each table that the configuration enables is
 * loaded from the database and then kept in step with the family server, polled every
 * SYNC_INTERVAL, until close(). The database is used only on the sync thread; the lists and their
 * observers only on the main thread.
 */
public class NicViewDB extends SQLiteOpenHelper {
    private static final short LOCAL_LOG_LEVEL = 3;
    private static final String LOG_TAG = NicViewDB.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private static final String DB_NAME = "nicview.db";
    private static final int DB_VERSION = 1;

    /**
     * Time from one server answer to the next query, in ms: a minute, as for the Room's status.
     */
    private static final int SYNC_INTERVAL = 60 * 1000;

    private static final String NOTES_TABLE = "Notes";
    private static final String RECORDINGS_TABLE = "Recordings";

    // Only the keys are typed, so "key = ?" matches the text argument. The other columns keep the
    // Integer or String that each value is written with.
    private static final String CREATE_NOTES = "CREATE TABLE " + NOTES_TABLE + " ("
            + Note.NOTE_ID + " INTEGER PRIMARY KEY, " + Note.CREATE_DATE + ", " + Note.AUTHOR + ", "
            + Note.MESSAGE + ", " + Note.CREATED + ", " + Note.CREATED_GMT + ")";
    private static final String CREATE_RECORDINGS = "CREATE TABLE " + RECORDINGS_TABLE + " ("
            + Recording.SESSION_ID + " TEXT PRIMARY KEY, " + Recording.CAMERA_ID + ", " + Recording.STARTED + ", "
            + Recording.START_TIME + ", " + Recording.STATUS + ", " + Recording.ARCHIVE_ID + ", "
            + Recording.USER_NAME + ", " + Recording.AUTHOR + ", " + Recording.DESCRIPTION + ", "
            + Recording.ARCHIVE_URL + ", " + Recording.ARCHIVE_SEEN + ")";

    private final NatusFamilyServer mServer;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mSyncThread = new HandlerThread("NICVIEW_DB");
    private final Handler mSyncHandler;

    private final TableData<Note> mNotes = new TableData<Note>(NOTES_TABLE, Note.NOTE_ID, Note.NOTE_ID) {
        @Override
        Note newRecord(HashMap<String,Object> row) {
            return new Note(row);
        }

        @Override
        void requestChanges(int highestKnownID, Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
            mServer.getNotes(highestKnownID, onSuccess, onError);
        }
    };

    private final TableData<Recording> mRecordings = new TableData<Recording>(RECORDINGS_TABLE, Recording.SESSION_ID,
            Recording.ARCHIVE_ID) {
        @Override
        Recording newRecord(HashMap<String,Object> row) {
            return new Recording(row);
        }

        @Override
        void requestChanges(int highestKnownID, Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
            mServer.getRecordingChanges(highestKnownID, onSuccess, onError);
        }
    };

    public NicViewDB(Context context, FamilyConfiguration configuration, NatusFamilyServer server) {
        super(context, DB_NAME, null, DB_VERSION);
        mServer = server;
        mSyncThread.start();
        mSyncHandler = new Handler(mSyncThread.getLooper());
        if (configuration.isNotesEnabled()) {
            mNotes.start();
        }
        if (configuration.isRecordingsEnabled()) {
            mRecordings.start();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_NOTES);
        db.execSQL(CREATE_RECORDINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public TableData<Note> getNotes() {
        return mNotes;
    }

    public TableData<Recording> getRecordings() {
        return mRecordings;
    }

    /**
     * Stops the polling and the notifications. Writes already posted still run, then the database
     * closes on the sync thread and the thread ends.
     */
    @Override
    public void close() {
        mNotes.deleteObservers();
        mRecordings.deleteObservers();
        mSyncHandler.post(new Runnable() {
            @Override
            public void run() {
                NicViewDB.super.close();
            }
        });
        mSyncThread.quitSafely();
    }

    /**
     * Reads the cursor's row back with the types the records hold: Integer or String. A null
     * column is left out, so getValue returns null for it.
     */
    private static HashMap<String,Object> readRow(Cursor cursor) {
        HashMap<String,Object> row = new HashMap<String,Object>();
        for (int column = 0; column < cursor.getColumnCount(); column++) {
            int type = cursor.getType(column);
            if (type == Cursor.FIELD_TYPE_INTEGER) {
                row.put(cursor.getColumnName(column), cursor.getInt(column));
            } else if (type == Cursor.FIELD_TYPE_STRING) {
                row.put(cursor.getColumnName(column), cursor.getString(column));
            }
        }
        return row;
    }

    /**
     * One table and its records, newest first. Observers are told of every change on the main
     * thread, with the number of new records as an Integer when records arrive.
     */
    public abstract class TableData<T extends BasicJSONObject & BackedByDB> extends Observable {
        private final String mTable;
        private final String mKey;
        private final String mIdField;
        private final List<T> mData = new ArrayList<T>();

        /**
         * Highest id held (the server numbers records in mIdField), sent as highestKnownID; -1 when
         * none has been held. Used on the sync thread only.
         */
        private int mHighestKnownID = -1;

        private final Runnable mPoll = new Runnable() {
            @Override
            public void run() {
                requestChanges(mHighestKnownID, mOnChanges, mOnError);
            }
        };

        /**
         * The server answers on the main thread; the database work goes to the sync thread.
         */
        private final Callback<InitializableFromJSON> mOnChanges = new Callback<InitializableFromJSON>() {
            @Override
            public void run(final InitializableFromJSON changes) {
                mSyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        apply((RemoteUpdates) changes);
                    }
                });
            }
        };

        private final Callback<Exception> mOnError = new Callback<Exception>() {
            @Override
            public void run(Exception error) {
                LOG.w(LOG_TAG, mTable, " sync failed: ", error);
                mSyncHandler.postDelayed(mPoll, SYNC_INTERVAL);
            }
        };

        /**
         * key identifies a row (removals and updates); idField holds the server's number of the
         * record.
         */
        TableData(String table, String key, String idField) {
            mTable = table;
            mKey = key;
            mIdField = idField;
        }

        abstract T newRecord(HashMap<String,Object> row);

        abstract void requestChanges(int highestKnownID, Callback<InitializableFromJSON> onSuccess,
                                     Callback<Exception> onError);

        /**
         * The records, newest first. Read it on the main thread.
         */
        public List<T> getData() {
            return mData;
        }

        /**
         * Writes a record of this table, changed on the main thread, back to its row and tells the
         * observers.
         */
        public void update(T record) {
            final ContentValues values = record.getContentValues();
            final String[] key = {String.valueOf(record.getValue(mKey))};
            mSyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    getWritableDatabase().update(mTable, values, mKey + " = ?", key);
                }
            });
            changed(null);
        }

        private void start() {
            mSyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    load();
                    mPoll.run();
                }
            });
        }

        /**
         * Sorts the list and notifies the observers. Main thread.
         */
        @SuppressWarnings("unchecked")
        private void changed(Integer newCount) {
            Collections.sort((List) mData);
            setChanged();
            notifyObservers(newCount);
        }

        /**
         * Sync thread: reads the records kept by earlier Rooms. They are not new.
         */
        private void load() {
            final List<T> records = new ArrayList<T>();
            Cursor cursor = getReadableDatabase().query(mTable, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                T record = newRecord(readRow(cursor));
                records.add(record);
                mHighestKnownID = Math.max(mHighestKnownID, (Integer) record.getValue(mIdField));
            }
            cursor.close();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mData.addAll(records);
                    changed(null);
                }
            });
        }

        /**
         * Sync thread: inserts the added records, deletes the removed ids, hands the changes to the
         * main thread and schedules the next query. A record already held is not inserted again,
         * so it keeps its local values (ArchiveSeen).
         */
        @SuppressWarnings("unchecked")
        private void apply(RemoteUpdates changes) {
            SQLiteDatabase db = getWritableDatabase();
            final List<T> added = new ArrayList<T>();
            final List<Object> removed = changes.getRemovedElements();
            int deleted = 0;
            if (changes.getNewElements() != null) {
                for (T record : (List<T>) changes.getNewElements()) {
                    if (db.insertWithOnConflict(mTable, null, record.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                        added.add(record);
                        mHighestKnownID = Math.max(mHighestKnownID, (Integer) record.getValue(mIdField));
                    }
                }
            }
            if (removed != null) {
                for (Object id : removed) {
                    deleted += db.delete(mTable, mKey + " = ?", new String[] {String.valueOf(id)});
                }
            }
            LOG.d(LOG_TAG, mTable, ": ", added.size(), " added, ", deleted, " removed");
            if (!added.isEmpty() || deleted > 0) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (removed != null) {
                            // Note and Recording equal their own id, so the ids find them.
                            for (Object id : removed) {
                                Iterator<T> records = mData.iterator();
                                while (records.hasNext()) {
                                    if (records.next().equals(id)) {
                                        records.remove();
                                    }
                                }
                            }
                        }
                        mData.addAll(added);
                        changed(added.isEmpty() ? null : added.size());
                    }
                });
            }
            mSyncHandler.postDelayed(mPoll, SYNC_INTERVAL);
        }
    }
}
