/*
 * Tests the Room's panels. These are the notes log and its unread badge, and the recordings list
 * with playback and the seen state kept across Room instances. They also cover the about panel
 * with back-press order, and menu items that follow the configuration, with donate and survey
 * links that finish the Room. row flattens a row's TextViews into "text|", marking bold ones with
 * *, and bold marks unread notes and unseen recordings. sync advances the main looper 61 s so the
 * store fetches again. options opens the menu and encodes the five items' visibility as + or -.
 */
package com.drabezo.nicviewfamily;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomPanelsTest extends AppTest {
    /** The row's texts, bold ones marked with *. */
    private static String row(ListView list, int i) {
        // getChildAt reads laid-out children only, so i is an on-screen position, and every child
        // of a row must be a TextView.
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        String out = "";
        for (int c = 0; c < row.getChildCount(); c++) {
            TextView text = (TextView) row.getChildAt(c);
            Typeface face = text.getTypeface();
            // A null typeface counts as not bold. For example, a bold author gives "*Dr. Ruiz|".
            out += (face != null && face.getStyle() == Typeface.BOLD ? "*" : "") + text.getText() + "|";
        }
        return out;
    }

    private static String date(long seconds) {
        // The seconds are turned into milliseconds and formatted with the adapter's own
        // DATE_FORMAT, so the strings match exactly.
        return NicViewAdapter.DATE_FORMAT.format(new Date(seconds * 1000));
    }

    private static void sync() {
        // The same 61 s advance that makes NicViewDB fetch again.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
    }

    @Test
    public void notesShowNewestFirstAndRemovedOnesGo() throws Exception {
        RoomActivity room = room();
        TextView badge = room.findViewById(R.id.unread_notes);
        // Two unread notes are shown on the badge.
        waitFor("the badge", () -> "2".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        room.findViewById(R.id.openLog).performClick();
        idle();
        assertEquals(View.GONE, badge.getVisibility());
        ListView list = room.findViewById(R.id.notes_list);
        // The note with the larger timestamp (1717322400 against 1717236000) is on top, and only
        // the authors are bold.
        assertEquals("*Dr. Ruiz|" + date(1717322400) + "|Feeding went up to 30 ml.|", row(list, 0));
        assertEquals("*Nurse Ana|" + date(1717236000) + "|Your baby slept well last night.|", row(list, 1));
        // Note 2 is removed and a new note is added: the new one tops the list, Ana's stays, the
        // count stays 2, and the badge stays hidden because the log is open.
        server.removeNote(2);
        server.addNote("Dr. Ruiz", "Off the ventilator.");
        sync();
        waitFor("the changes", () -> row(list, 0).contains("ventilator") && row(list, 1).contains("Ana"));
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aRecordingPlaysAndStaysSeen() throws Exception {
        RoomActivity room = room();
        TextView badge = room.findViewById(R.id.not_watched_recordings);
        waitFor("the badge", () -> "1".contentEquals(badge.getText()));
        room.findViewById(R.id.recordingsActionIcon).performClick();
        idle();
        assertEquals(View.GONE, badge.getVisibility());
        ListView list = room.findViewById(R.id.recordings_list);
        // An unseen recording shows author and date in bold and the title in plain text.
        assertEquals("*Nurse Ana|*" + date(1717239600) + "|First bath|", row(list, 0));
        // Clicking the row starts a view intent for a result with the recording's mp4 URL and
        // type.
        list.performItemClick(list.getChildAt(0), 0, 0);
        IntentForResult played = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, played.intent.getAction());
        assertEquals(server.baseUrl() + "/media/recording-1.mp4", played.intent.getDataString());
        assertEquals("video/mp4", played.intent.getType());
        // An OK result marks the recording seen, so its row loses the bold marks.
        shadowOf(room).receiveResult(played.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(row(list, 0).startsWith("Nurse Ana|"));
        // A new recording above a seen one is bold.
        server.addRecording("Dr. Ruiz", "Kangaroo care");
        sync();
        waitFor("the new recording", () -> list.getChildCount() == 2);
        assertTrue(row(list, 0), row(list, 0).startsWith("*Dr. Ruiz|*"));
        assertTrue(row(list, 1).startsWith("Nurse Ana|"));
        // A new Room with the same intent shows the seen state kept by the store.
        RoomActivity again = start(RoomActivity.class, room.getIntent());
        again.findViewById(R.id.recordingsActionIcon).performClick();
        idle();
        ListView kept = again.findViewById(R.id.recordings_list);
        waitFor("the kept recordings", () -> kept.getChildCount() == 2);
        assertTrue(row(kept, 1).startsWith("Nurse Ana|"));
    }

    private static String options(Activity room) {
        room.findViewById(R.id.openMenu).performClick();
        idle();
        String out = "";
        // Fixed order about, recordings, donate, survey, logout. For example, "---++" means only
        // survey and logout are visible.
        for (int id : new int[] {R.id.about, R.id.recordings, R.id.donate, R.id.survey, R.id.logout}) {
            out += room.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return out;
    }

    @Test
    public void menuAboutShowsTheProviderAndBackClosesPanelsFirst() throws Exception {
        RoomActivity room = room();
        // With the full configuration, all five options show.
        assertEquals("+++++", options(room));
        room.findViewById(R.id.about).performClick();
        idle();
        View provider = room.findViewById(R.id.provider_container);
        ImageView logo = provider.findViewById(R.id.hospitalLogo);
        // The about panel's logo must hold the same bitmap as the configuration's hospital logo.
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(BaseActivity.sFamilyConfiguration.getHospitalLogo()));
        assertEquals("Example Children's Hospital", ((TextView) provider.findViewById(R.id.hospitalName)).getText());
        // Back first closes the about panel, then the menu, and only the third press finishes the
        // Room.
        room.onBackPressed();
        idle();
        assertNull(provider.findViewById(R.id.hospitalLogo));
        assertTrue(room.findViewById(R.id.logout).isShown());
        room.onBackPressed();
        idle();
        assertNull(room.findViewById(R.id.logout));
        assertFalse(room.isFinishing());
        room.onBackPressed();
        assertTrue(room.isFinishing());
    }

    @Test
    public void menuOptionsFollowTheConfigurationAndLinksLeaveTheRoom() throws Exception {
        RoomActivity room = room();
        options(room);
        room.findViewById(R.id.recordings).performClick();
        idle();
        assertTrue(room.findViewById(R.id.recordings_list).isShown());
        room.findViewById(R.id.closeMenu).performClick();
        idle();
        assertNull(room.findViewById(R.id.logout));
        options(room);
        room.findViewById(R.id.donate).performClick();
        assertEquals("https://example.org/donate", shadowOf(room).getNextStartedActivity().getDataString());
        assertTrue(room.isFinishing());
        JSONObject json = new JSONObject(BaseActivity.sFamilyConfiguration.getJSONText()).put("EnableRecordings", false);
        json.remove("HospitalLogo");
        json.remove("DonateUrl");
        RoomActivity logout = start(RoomActivity.class, room.getIntent());
        options(logout);
        logout.findViewById(R.id.logout).performClick();
        assertTrue(logout.isFinishing());
        assertNull(BaseActivity.sFamilyConfiguration);
        // With recordings disabled and the logo and donate URL removed, about, recordings and
        // donate are hidden.
        BaseActivity.sFamilyConfiguration = new FamilyConfiguration(json);
        RoomActivity other = start(RoomActivity.class, room.getIntent());
        assertEquals("---++", options(other));
        other.findViewById(R.id.survey).performClick();
        assertEquals("https://example.org/survey", shadowOf(other).getNextStartedActivity().getDataString());
        assertTrue(other.isFinishing());
    }
}
