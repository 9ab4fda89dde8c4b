/*
 * Robolectric tests of the Room's chat panel, each starting from a Room opened by the shared test
 * setup. One test types a line and checks that it comes back as the user's own row. The other
 * connects a second OTWrapper session named "Dad" to the same room, sends a "chat" signal, and
 * follows the unread badge, the join and leave lines, and the badge once the chat is open. row
 * flattens one adapter row into "sender|date|message|own/other", and openChat clicks the chat
 * button and idles the main looper before asserting that the list is shown.
 */
package com.drabezo.nicviewfamily;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavik.android.otsdkwrapper.signal.SignalInfo;
import com.galtavik.android.otsdkwrapper.utils.OTConfig;
import com.galtavik.android.otsdkwrapper.wrapper.OTWrapper;
import com.galtavik.android.utils.JSONInputSignalProtocol;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatTest extends AppTest {
    /**
     * Builds the date text the test expects on a line, so the panel has to print dates in this
     * short date-and-time style for the string compare to pass.
     */
    private static String now() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
    }

    /** Sender, date, message and own/other of the panel's line at the position. */
    private static String row(RoomActivity room, int position) {
        ListView lines = room.findViewById(R.id.chat_lines);
        // Passing a null convertView makes the adapter build a fresh row, so this works even if
        // the ListView has not laid out any children yet.
        LinearLayout row = (LinearLayout) lines.getAdapter().getView(position, null, lines);
        // A row counts as "own" only when its gravity is exactly END|TOP, and any other gravity
        // reads as "other".
        return ((TextView) row.findViewById(R.id.chat_line_sender)).getText() + "|"
                + ((TextView) row.findViewById(R.id.chat_line_date)).getText() + "|"
                + ((TextView) row.findViewById(R.id.chat_line_message)).getText() + "|"
                + (row.getGravity() == (Gravity.END | Gravity.TOP) ? "own" : "other");
    }

    private static ListView openChat(RoomActivity room) {
        room.findViewById(R.id.openChat).performClick();
        // Runs pending main-looper work so the panel is visible before isShown is checked.
        idle();
        assertTrue(room.findViewById(R.id.chat_lines).isShown());
        return room.findViewById(R.id.chat_lines);
    }

    @Test
    public void aTypedMessageGoesOutAsAChatSignalAndShowsAsOwn() throws Exception {
        RoomActivity room = room();
        ListView lines = openChat(room);
        ((EditText) room.findViewById(R.id.chat_text)).setText("Hello");
        // The clock may cross a minute between the click and the check, so the line may carry
        // either this timestamp or the one taken after the click, and both are accepted.
        String before = now();
        room.findViewById(R.id.chat_send).performClick();
        // Sending goes through the signal path asynchronously, so this polls until the adapter
        // holds the single line.
        waitFor("the line", () -> lines.getAdapter().getCount() == 1);
        String line = row(room, 0);
        assertTrue(line, line.equals(RELATION + "|" + before + "|Hello|own")
                || line.equals(RELATION + "|" + now() + "|Hello|own"));
    }

    @Test
    public void peersAddLinesAndRaiseTheBadgeWhileTheChatIsClosed() throws Exception {
        RoomActivity room = room();
        TextView unread = room.findViewById(R.id.unread_messages);
        // A second client on the same session id "room-1" as the Room, so its join and its signals
        // reach the Room under the name "Dad".
        OTWrapper dad = new OTWrapper(app, new OTConfig.OTConfigBuilder("room-1", "token-room-1", "key-1")
                .name("Dad").build());
        dad.setInputSignalProtocol(new JSONInputSignalProtocol());
        dad.connect();
        // The peer's connection alone adds a line, and while the chat is closed that line counts
        // as one unread message.
        waitFor("the join line", () -> "1".contentEquals(unread.getText()));
        // The payload is the NatusChatLine's toString, sent with signal type "chat" and no target
        // connection.
        dad.sendSignal(new SignalInfo<>(dad.getOwnConnId(), null, "chat", new NatusChatLine("Dad", "Hi").toString()));
        waitFor("the message", () -> "2".contentEquals(unread.getText()));
        assertEquals(View.VISIBLE, unread.getVisibility());
        startCamera();
        idle();
        ListView lines = openChat(room);
        // Opening the chat clears the unread count and hides the badge.
        assertEquals(View.GONE, unread.getVisibility());
        assertEquals(2, lines.getAdapter().getCount());
        // Row 0 is the join line, whose text comes from a string resource, and ".+" accepts any
        // date.
        assertTrue(row(room, 0), row(room, 0).matches("Dad\\|.+\\|" + room.getString(R.string.chat_connection_message) + "\\|other"));
        assertTrue(row(room, 1), row(room, 1).matches("Dad\\|.+\\|Hi\\|other"));
        dad.disconnect();
        idle();
        // Leaving adds a third line, and the badge stays hidden because the chat is open.
        assertEquals(3, lines.getAdapter().getCount());
        assertTrue(row(room, 2), row(room, 2).endsWith(room.getString(R.string.chat_disconnection_message) + "|other"));
        assertEquals(View.GONE, unread.getVisibility());
    }
}
