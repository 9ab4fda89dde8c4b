/*
 * Tests NicViewDB, the local store of notes and recordings fetched through NatusFamilyServer from
 * the fake server's south region. open builds a store whose configuration enables only the
 * requested tables, and it registers observers on both tables that append each reported count to
 * heard. Advancing the main looper 61 s triggers a new fetch. Each request is logged under tag
 * "RestAPI", which asked() searches to check which query was sent. The second test writes a
 * recording's seen flag and reads it back with raw SQL.
 */
package com.drabezo.nicviewfamily;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NicViewDBTest extends AppTest {
    /**
     * Counts reported by either table's observer, in arrival order, which are cleared before a
     * second store is opened.
     */
    private final List<Object> heard = new ArrayList<>();

    private NicViewDB open(boolean notes, boolean recordings) throws Exception {
        NatusFamilyServer natus = NatusFamilyServer.getInstance(() -> true, server.baseUrl() + "/south", true)
                .setCredentials(USER, PASSWORD);
        // Only the two flags are set, and in the first test the recordings table stays empty
        // because EnableRecordings is false.
        NicViewDB db = new NicViewDB(app, new FamilyConfiguration("{\"EnableNotes\":" + notes
                + ",\"EnableRecordings\":" + recordings + "}"), natus);
        db.getNotes().addObserver((table, count) -> heard.add(count));
        db.getRecordings().addObserver((table, count) -> heard.add(count));
        return db;
    }

    private static boolean asked(String query) {
        // The log message must end with the query, so a longer id such as lastQuery=20 does not
        // match lastQuery=2.
        return ShadowLog.getLogsForTag("RestAPI").stream().anyMatch(log -> log.msg.endsWith(query));
    }

    @Test
    public void notesAreAddedRemovedAndAskedForAboveTheHighestId() throws Exception {
        NicViewDB db = open(true, false);
        List<Note> notes = db.getNotes().getData();
        // The first fetch reports two notes.
        waitFor("the notes", () -> heard.contains(2));
        assertEquals("Dr. Ruiz", notes.get(0).getValue(Note.AUTHOR));
        server.removeNote(1);
        int added = server.addNote("Nurse Ana", "Bath at noon.");
        // Advancing the main looper 61 s starts the next fetch, which should report one change.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor("the changes", () -> heard.contains(1));
        // The follow-up asks only for notes above the highest id held, which is 2 here.
        assertTrue(asked("/south/Notes?lastQuery=2"));
        assertEquals(2, notes.size());
        // The new note sorts first and note 2 second, with Note compared directly against an int
        // id.
        assertTrue(notes.get(0).equals(added) && notes.get(1).equals(2));
        assertTrue(db.getRecordings().getData().isEmpty());
        db.close();
        heard.clear();
        // Records kept by an earlier store are read back, not counted as new.
        NicViewDB again = open(true, false);
        waitFor("the query", () -> asked("/south/Notes?lastQuery=" + added));
        idle();
        assertEquals(2, again.getNotes().getData().size());
        assertFalse(heard.contains(2));
        again.close();
    }

    @Test
    public void aSeenRecordingIsWrittenBack() throws Exception {
        NicViewDB db = open(false, true);
        waitFor("the recording", () -> heard.contains(1));
        Recording recording = db.getRecordings().getData().get(0);
        assertFalse(recording.hasBeenSeen());
        recording.setArchiveSeen(true);
        db.getRecordings().update(recording);
        // The update is written asynchronously, so this polls the Recordings table until
        // ArchiveSeen holds the seen value.
        waitFor("the write", () -> {
            try (Cursor row = db.getReadableDatabase().rawQuery("SELECT ArchiveSeen FROM Recordings", null)) {
                return row.moveToFirst() && row.getInt(0) == Recording.ARCHIVE_SEEN_VALUE;
            }
        });
        db.close();
    }
}
