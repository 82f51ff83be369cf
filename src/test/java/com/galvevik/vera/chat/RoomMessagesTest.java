/*
 * Drives the room messages screen under Robolectric. Each test starts with ready(), often has a
 * second account post events or state through hs(), opens the screen, and then polls with until()
 * for what the screen shows. The tests cover paging back through history, live messages and the
 * read receipt, write restrictions, deleting and sharing from the action sheet, thread replies,
 * search, mention suggestions, and an encrypted send that is retried after unknown devices.
 */
package com.galvevik.vera.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.utils.NavigateTo;
import com.google.gson.JsonObject;

import org.junit.*;
import org.matrix.androidsdk.rest.model.Event;

import java.util.Collections;
import java.util.List;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.pass;
import static com.galvevik.vera.Flow.nextScreen;
import static com.galvevik.vera.Flow.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RoomMessagesTest extends ChatTest {

    /** The pull-to-refresh gesture's end: the layout calls its listener. */
    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // The layout is first put in the refreshing state a real pull leaves behind. The listener
        // is then taken from the layout's mListener field through ChatTest.field and called
        // directly, standing in for the gesture.
        swipe.setRefreshing(true);
        ChatTest.<SwipeRefreshLayout.OnRefreshListener>field(swipe, "mListener").onRefresh();
    }

    private static Intent next(Activity a) throws Exception {
        // Hands started() a filter that accepts every intent, so the callers check the action and
        // extras themselves.
        return started(a, i -> true);
    }

    /** History with older pages, live messages, read receipt, sending a text. */
    @Test
    public void readHistoryPageBackAndWrite() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Long talk", false);
        // Seventy messages, m1 to m70, make the history longer than the first page the screen
        // loads, so m70 shows at once but m1 only after a pull-to-refresh.
        for (int i = 1; i <= 70; i++) hs().send(bob, roomId, "m.room.message", text("m" + i));
        // Waiting for an unread count of 70 makes sure every message reached the client before the
        // screen opens. The same count later falls to 0 once opening the room sends the read
        // receipt.
        until("unread counted", () -> Log.getMrxUnreadMessages() == 70);

        MtrxRoomMessagesActivity a = open(roomId);
        until("the last page", () -> bodies(a).contains("m70"));
        assertFalse("one page only", bodies(a).contains("m1"));
        assertTrue(shown(a).contains("Long talk"));
        until("read receipt", () -> Log.getMrxUnreadMessages() == 0);

        refresh(a.findViewById(R.id.swipeRefreshLayout));
        until("the older page", () -> bodies(a).contains("m1"));
        List<String> b = bodies(a);
        // The index comparisons check that the older page was merged in order, at both the start
        // (m1 before m2) and the end (m69 before m70).
        assertTrue(b.indexOf("m1") < b.indexOf("m2") && b.indexOf("m69") < b.indexOf("m70"));

        hs().send(bob, roomId, "m.room.message", text("live one"));
        until("the live message", () -> bodies(a).contains("live one"));
        // Angle brackets and an ampersand must show exactly as typed, neither read as markup nor
        // left escaped.
        hs().send(bob, roomId, "m.room.message", text("press <Enter> & go"));
        TextView shown = (TextView) view(a, m -> "press <Enter> & go".equals(m.text), R.id.user_message);
        assertEquals("shown as typed", "press <Enter> & go", shown.getText().toString());

        type(a, "hello bob");
        until("sent", () -> "hello bob".equals(body(last(bob, roomId))));
        assertEquals(ALICE, last(bob, roomId).sender);
        // After sending, the input field is emptied, and the row appears only once the own echo
        // comes back.
        assertEquals("", ((EditText) a.findViewById(R.id.message_edit_text)).getText().toString());
        until("own echo", () -> bodies(a).contains("hello bob"));
    }

    /** An announcement room without power hides the input; a direct chat whose partner left says so. */
    @Test
    public void writeRestrictions() throws Exception {
        ready();
        String bob = token(BOB);
        String announce = hs().createRoom(bob, "News", null, "private", "comannouncement_news", null, "private_chat", false, null, null, null);
        JsonObject pl = hs().state(bob, announce, "m.room.power_levels", "");
        // Raising events_default to 100 in the power levels means ordinary events need power 100,
        // which the invited account joining below does not get, so the screen hides its input.
        pl.addProperty("events_default", 100);
        hs().sendState(bob, announce, "m.room.power_levels", "", pl);
        hs().invite(bob, announce, ALICE);
        hs().join(myToken(), announce);
        room(announce);
        MtrxRoomMessagesActivity a = open(announce);
        until("input hidden", () -> a.findViewById(R.id.mtrx_room_message_edit_text).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.line_bottom_messages).getVisibility());

        String direct = hs().createRoom(bob, null, null, "private", "privatedirect_1", Collections.singletonList(ALICE),
                "trusted_private_chat", true, null, null, null);
        hs().join(myToken(), direct);
        hs().leave(bob, direct);
        // The partner's leave reaches the client asynchronously, so the test polls
        // canIWriteWithReason for the code this case expects before opening the screen.
        until("partner left seen", () -> room(direct).canIWriteWithReason() == 15);
        MtrxRoomMessagesActivity d = open(direct);
        TextView notice = d.findViewById(R.id.textv_notallowedToWirte);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(d.getString(R.string.mtrx_room_direct_cannotWrite), notice.getText().toString());
    }

    /** The sender deletes a message from its action sheet; the row goes when the redaction arrives. */
    @Test
    public void deleteOwnMessage() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Oops", false);
        MtrxRoomMessagesActivity a = open(roomId);
        type(a, "wrong text");
        until("echo", () -> bodies(a).contains("wrong text"));
        tap(a, "wrong text");
        Dialog sheet = dialog();
        // On its own message, the sender's sheet offers delete.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.delete).getVisibility());
        click(sheet, R.id.delete);
        // The row goes only when the redaction arrives, and the last event the other account sees
        // is that redaction.
        until("row removed", () -> !bodies(a).contains("wrong text"));
        assertEquals(Event.EVENT_TYPE_REDACTION, last(bob, roomId).type);
        // bob's message: no delete for alice (no power), but share and reply.
        hs().send(bob, roomId, "m.room.message", text("bob says"));
        until("bob's message", () -> bodies(a).contains("bob says"));
        tap(a, "bob says");
        // Comparing against the first sheet keeps the checks below from running on the old dialog.
        until("a new sheet", () -> dialog() != sheet);
        Dialog sheet2 = dialog();
        assertEquals(View.GONE, sheet2.findViewById(R.id.delete).getVisibility());
        click(sheet2, R.id.share);
        // Share passes the message text as EXTRA_TEXT of an ACTION_SEND intent.
        Intent share = next(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("bob says", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Reply from the action sheet opens the thread; the reply carries the thread format and root. */
    @Test
    public void replyInAThread() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Threads", false);
        hs().send(bob, roomId, "m.room.message", text("question?"));
        hs().send(bob, roomId, "m.room.message", text("unrelated"));
        MtrxRoomMessagesActivity a = open(roomId);
        until("messages", () -> bodies(a).contains("unrelated"));
        String rootId = null;
        // The root's event id is read from the screen's own message list so that the reply's
        // formatted body can be checked for it.
        for (MtrxMessage m : messages(a)) if ("question?".equals(m.text)) rootId = m.id;
        tap(a, "question?");
        dialog().findViewById(R.id.reply).performClick();
        // Choosing reply finishes the room screen and starts a new one whose action is
        // ACTION_DISPLAY_SUB_THREAD.
        assertTrue(a.isFinishing());
        Intent thread = next(a);
        assertEquals(MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD, thread.getIntExtra(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, 0));
        MtrxRoomMessagesActivity t = start(thread);
        until("the thread root", () -> bodies(t).contains("question?"));
        // The thread view holds the root but not the unrelated message sent after it.
        assertFalse(bodies(t).contains("unrelated"));
        type(t, "answer!");
        until("reply sent", () -> "answer!".equals(body(last(bob, roomId))));
        JsonObject c = last(bob, roomId).content.getAsJsonObject();
        // The reply is marked with the thread format and embeds the root's event id in
        // formatted_body.
        assertEquals("com.galvevik.replyThreadV1.json", c.get("format").getAsString());
        assertTrue(c.get("formatted_body").getAsString().contains(rootId));
        until("reply shown in the thread", () -> bodies(t).contains("answer!"));
    }

    /** Search in a room, then open the room at the found message. */
    @Test
    public void searchThenOpenAtTheMessage() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Searchable", false);
        hs().send(bob, roomId, "m.room.message", text("the needle is here"));
        // Seventy filler messages after the needle push it off the latest page, so only the search
        // can surface it.
        for (int i = 0; i < 70; i++) hs().send(bob, roomId, "m.room.message", text("hay " + i));
        NavigateTo.roomMessagesActivitySearchMode(app(), roomId, "needle");
        MtrxRoomMessagesActivity s = start(nextScreen(app()));
        pass(1100);
        until("the search result", () -> bodies(s).contains("the needle is here"));
        // Search mode lists just the matches and hides the input layout.
        assertFalse(bodies(s).contains("hay 3"));
        assertEquals(View.GONE, s.findViewById(R.id.im_input_layout).getVisibility());
        tap(s, "the needle is here");
        // Tapping a search result starts the screen with ACTION_DISPLAY_SINCE_ID at that message.
        Intent at = next(s);
        assertEquals(MtrxRoomMessagesActivity.ACTION_DISPLAY_SINCE_ID, at.getIntExtra(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, 0));
        MtrxRoomMessagesActivity r = start(at);
        // Opened at the message, the screen loads everything from there up to the newest filler,
        // then switches itself to ACTION_DISPLAY_ROOM.
        until("the room around the message", () -> bodies(r).contains("the needle is here") && bodies(r).contains("hay 69"));
        until("room mode", () -> r.currentDisplay == MtrxRoomMessagesActivity.ACTION_DISPLAY_ROOM);
    }

    /** Error path: a room the chat does not know (left, deleted) closes its screen. */
    @Test
    public void unknownRoomClosesTheScreen() throws Exception {
        ready();
        // The screen is given a room id the chat does not know, and it finishes itself instead of
        // showing an empty room.
        NavigateTo.roomMessagesActivity(app(), "!gone:" + HOST);
        MtrxRoomMessagesActivity a = start(nextScreen(app()));
        pass(100);
        assertTrue(a.isFinishing());
    }

    /** Typing offers the room's members as mentions. */
    @Test
    public void mentionSuggestsMembers() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Mentions", false);
        MtrxRoomMessagesActivity a = open(roomId);
        MultiAutoCompleteTextView edit = a.findViewById(R.id.message_edit_text);
        // The test waits for the field to get an adapter before filtering it.
        until("members known", () -> edit.getAdapter() != null);
        Filter filter = ((Filterable) edit.getAdapter()).getFilter();
        // A one-element array lets the filter callback write its count; -1 means the filter has
        // not answered yet.
        final int[] count = {-1};
        filter.filter("vera", n -> count[0] = n);
        until("filtered", () -> count[0] >= 0);
        // The single suggestion is the other member, so the user's own id is not offered.
        assertEquals("the other member, not me", 1, count[0]);
        assertTrue(edit.getAdapter().getItem(0).toString().contains("vera_1002_V1"));
    }

    /** Error path: a member's new device makes the send fail once; the app makes it known and sends again. */
    @Test
    public void encryptedSendRetriedAfterUnknownDevices() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Crypto talk", true);
        MtrxRoomMessagesActivity a = open(roomId);
        until("history", () -> !messages(a).isEmpty());
        pass(500);
        // A second token(BOB) call after the room has loaded comes just before the send; the popup
        // below expects the unknown-devices error that this send meets.
        token(BOB);
        type(a, "for all your devices");
        popup(a.getString(R.string.mtrx_error_sendevent_unknow_devices));
        // The body of an encrypted event cannot be read in clear, so success is the last event
        // being an encrypted message sent by this user.
        until("sent after the retry", () -> {
            Event e = last(bob, roomId);
            return e != null && Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(e.type) && ALICE.equals(e.sender);
        });
        until("own echo", () -> bodies(a).contains("for all your devices"));
    }
}
