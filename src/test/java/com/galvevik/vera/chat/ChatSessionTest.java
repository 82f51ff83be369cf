package com.galvevik.vera.chat;

import android.content.Context;
import android.view.View;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.MtrxMainActivity;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.*;
import org.matrix.androidsdk.data.Room;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.pass;
import static org.junit.Assert.*;

public class ChatSessionTest extends ChatTest {

    private static List<JsonObject> pushers(String userId) throws Exception {
        return field(ChatTest.<Map<String, Object>>field(hs(), "accounts").get(userId), "pushers");
    }

    /** The chat start registers the device's pusher with the profile's push key and gateway. */
    @Test
    public void chatStartRegistersThePusher() throws Exception {
        login(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
        until("a pusher", () -> pushers(ALICE).size() == 1);
        JsonObject p = pushers(ALICE).get(0);
        assertEquals("push-1001", p.get("pushkey").getAsString());
        assertEquals("com.galvevik.vera", p.get("app_id").getAsString());
        assertTrue(p.getAsJsonObject("data").get("url").getAsString().endsWith("/push"));
    }

    /**
     * The app going to the background pauses the chat stream; the chat push (SYNC/Mtrx) catches up; back in the
     * foreground the stream runs again.
     */
    @Test
    public void chatPushCatchesUp() throws Exception {
        Flow.freshProcess(); // this test's app counts its screens from none (the counter keeps the JVM's first app)
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Push room", false);
        ActivityController<MtrxMainActivity> chat = Robolectric.buildActivity(MtrxMainActivity.class).setup();
        chat.pause().stop();
        // The app pauses the stream on its bus's background thread.
        until("the stream paused", () -> field(MtrxControl.getInstance().getMXSession(), "paused"));
        hs().send(bob, roomId, "m.room.message", text("while paused"));
        pass(300);
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        assertNotEquals("while paused", body(room.getRoomSummary().getLatestReceivedEvent()));

        VeraFirebaseMessagingService service = Robolectric.setupService(VeraFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("chat@push").addData("type", "SYNC").addData("name", "Mtrx").build());
        until("the message caught up", () -> "while paused".equals(body(room.getRoomSummary().getLatestReceivedEvent())));

        chat.start();
        hs().send(bob, roomId, "m.room.message", text("in the foreground"));
        until("the stream running", () -> "in the foreground".equals(body(room.getRoomSummary().getLatestReceivedEvent())));
    }

    /** Unread messages and invitations light the chat badge of the home screen; reading the room clears the count. */
    @Test
    public void unreadAndInvitationsShowOnTheBadge() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Badge room", false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        View badge = home.findViewById(R.id.chat_notification);
        until("no badge", () -> badge.getVisibility() == View.GONE);

        hs().send(bob, roomId, "m.room.message", text("one"));
        hs().send(bob, roomId, "m.room.message", text("two"));
        until("two unread", () -> Log.getMrxUnreadMessages() == 2);
        until("badge", () -> badge.getVisibility() == View.VISIBLE);

        String other = invited(bob, "Invite room", false);
        until("an invitation", () -> Log.getMtrxNewInvites() == 1);

        MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false).sendReadReceipt();
        until("read", () -> Log.getMrxUnreadMessages() == 0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        hs().leave(myToken(), other);
        until("no badge", () -> Log.getMtrxNewInvites() == 0 && badge.getVisibility() == View.GONE);
    }

    /** The Vera logout ends the chat login on the server and forgets the saved chat credentials. */
    @Test
    public void veraLogoutEndsTheChatLogin() throws Exception {
        ready();
        assertEquals(1, hs().deviceIds(ALICE).size());
        Context ctx = app();
        assertNotNull(ctx.getSharedPreferences("mtrx-storage", Context.MODE_PRIVATE).getString("credentials", null));
        app().getAuthentication().logout();
        until("chat device gone", () -> hs().deviceIds(ALICE).isEmpty());
        assertNull(ctx.getSharedPreferences("mtrx-storage", Context.MODE_PRIVATE).getString("credentials", null));
        assertFalse(MtrxControl.isReady());
        assertEquals(MtrxControl.State.IDLE, state());
    }
}
