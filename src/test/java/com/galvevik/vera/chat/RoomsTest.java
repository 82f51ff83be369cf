/*
 * Tests the room management screens end to end. These are creating private and community rooms
 * from the add-room form, renaming and deleting a community room, finding and joining a public
 * room, the rooms list with its invitations and name filter, direct chats from a contact card, and
 * favourite and leave from room settings. Each test starts with ready(), builds activities under
 * Robolectric, and checks both what the screens show and the state read back through hs() or
 * admin().
 */
package com.galvevik.vera.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.*;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.mtrx.*;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.function.Function;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.nextScreen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A RecyclerView lays out only the rows that fit, so a 1600dp-tall screen lets every test here
 * find rows and names in the shown text without scrolling.
 */
@Config(qualifiers = "h1600dp")
public class RoomsTest extends ChatTest {

    /**
     * Takes a Function<String, String> from the system properties under this key and applies it to
     * a JSON command, returning its text answer. A missing property makes the call throw.
     */
    private static String admin(String json) {
        @SuppressWarnings("unchecked")
        Function<String, String> f = (Function<String, String>)
                System.getProperties().get("org.matrix.androidsdk.server.admin");
        return f.apply(json);
    }

    /** Private room: the form creates the room with its name and default topic and opens it. */
    @Test
    public void createPrivateRoomFromTheForm() throws Exception {
        ready();
        MtrxAddRoomActivity form = screen(MtrxAddRoomActivity.class);
        View create = form.findViewById(R.id.create_room_button);
        // A name of only spaces counts as empty, so create stays disabled until real text is
        // entered.
        setText(form, R.id.room_name, "   ");
        assertFalse(create.isEnabled());
        setText(form, R.id.room_name, "Project X");
        assertTrue(create.isEnabled());
        ((RadioButton) form.findViewById(R.id.add_room_private)).setChecked(true);
        create.performClick();
        // Creating opens the new room's screen, and roomOf reads the room id from that started
        // intent.
        String roomId = roomOf(nextScreen(form));
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        assertEquals("Project X", room.name);
        // The default topic is the name with a topic- prefix, so Project X gives topic-Project X.
        assertEquals("topic-Project X", hs().state(myToken(), roomId, "m.room.topic", "").get("topic").getAsString());
        // The profile allows encrypted private rooms: the form proposes encryption.
        assertEquals("m.megolm.v1.aes-sha2", hs().state(myToken(), roomId, "m.room.encryption", "").get("algorithm").getAsString());
    }

    /** Public room: a community room made through the platform; its admin renames it, then deletes it. */
    @Test
    public void communityRoomCreatedRenamedAndDeleted() throws Exception {
        ready();
        MtrxAddRoomActivity form = screen(MtrxAddRoomActivity.class);
        setText(form, R.id.room_name, "Everyone");
        ((RadioButton) form.findViewById(R.id.add_room_public)).setChecked(true);
        click(form, R.id.create_room_button);
        String roomId = roomOf(nextScreen(form));
        // A public room is created through a POST to the platform's CommunityRooms resource,
        // checked among the requests seen.
        assertTrue(seen("POST /restletrouter/v2/mobile/mtrx/CommunityRooms"));
        MtrxRoom room = room(roomId);
        assertTrue(room.isPublic);
        assertTrue(room.canIdelete());

        Intent settings = new Intent(app(), MtrxRoomSettingsActivity.class).putExtra("ROOM_ID", roomId);
        ActivityController<MtrxRoomSettingsActivity> c = Robolectric.buildActivity(MtrxRoomSettingsActivity.class, settings).setup();
        MtrxRoomSettingsActivity s = c.get();
        View save = s.findViewById(R.id.room_settings_save);
        // Save stays disabled until a field is changed.
        assertFalse(save.isEnabled());
        setText(s, R.id.room_settings_name, "Everybody");
        save.performClick();
        until("renamed", () -> "Everybody".equals(hs().state(myToken(), roomId, "m.room.name", "").get("name").getAsString()));

        // Deleting asks for confirmation. Afterwards the settings screen closes, the room drops
        // out of the fetched list, a DELETE reaches CommunityRooms, and the public room directory
        // no longer lists the room.
        click(s, R.id.room_settings_delete);
        confirm();
        until("settings closed", s::isFinishing);
        until("room left", () -> {
            // The room list is fetched again on every poll, so the check does not rest on the list
            // held before the delete.
            MtrxRooms.fetch(true);
            return MtrxRooms.getRoom(roomId) == null;
        });
        assertTrue(seen("DELETE /restletrouter/v2/mobile/mtrx/CommunityRooms"));
        assertFalse(admin("{\"op\":\"publicRooms\",\"filter\":\"\"}").contains(roomId));
    }

    /** A public room found by name is joined after the confirmation, then opened. */
    @Test
    public void findAndJoinAPublicRoom() throws Exception {
        ready();
        token(BOB);
        // The room is made through admin() rather than by this user, so the search offers it as a
        // room the user has not joined. Its id comes from room_id in the JSON answer.
        JsonObject made = JsonParser.parseString(admin("{\"op\":\"createRoom\",\"name\":\"Sports club\",\"topic\":\"t\","
                + "\"alias\":\"compublic_sports\",\"invite\":\"" + BOB + "\"}")).getAsJsonObject();
        String roomId = made.get("room_id").getAsString();
        MtrxSearchPublicRoomActivity search = screen(MtrxSearchPublicRoomActivity.class);
        RecyclerView list = search.findViewById(R.id.rooms_list);
        until("the public room listed", () -> shown(search).contains("Sports club"));
        // Tapping the listed row asks for confirmation, and confirming joins the room and opens
        // it.
        list.getChildAt(0).performClick();
        confirm();
        assertEquals(roomId, roomOf(nextScreen(search)));
        assertTrue(MtrxRooms.isMyselfMember(roomId));
        // Once a member, the room is no longer offered.
        search.onMessageEvent(new Gson().fromJson("{\"results\":[{\"matrixRoomID\":\"" + roomId + "\",\"name\":\"Sports club\"}]}",
                CommunityRooms.class));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Invitations on top of the rooms list; filter by name; accept opens the room, decline drops it. */
    @Test
    public void roomsListFilterAndInvitations() throws Exception {
        ready();
        String bob = token(BOB);
        sharedRoom(bob, "Alpha team", false);
        sharedRoom(bob, "Beta team", false);
        String inv1 = invited(bob, "Gamma invite", false);
        String inv2 = invited(bob, "Delta invite", false);
        // Both invitations must be counted before the list opens, so that they are part of it.
        until("invitations synced", () -> Log.getMtrxNewInvites() == 2);

        MtrxMainActivity home = screen(MtrxMainActivity.class);
        until("the list", () -> shown(home).contains("Gamma invite") && shown(home).contains("Beta team"));
        String all = shown(home);
        // Invitations sit above joined rooms, so an invited room's name comes earlier in the
        // screen text; the whole text serves as the failure message.
        assertTrue(all, all.indexOf("Gamma invite") < all.indexOf("Alpha team"));

        EditText filter = home.findViewById(R.id.search_src_text);
        // The lower-case filter beta still matches Beta team and hides Alpha team, and closing the
        // search brings every room back.
        filter.setText("beta");
        until("filtered", () -> !shown(home).contains("Alpha team") && shown(home).contains("Beta team"));
        click(home, R.id.close_search);
        until("unfiltered", () -> shown(home).contains("Alpha team"));

        RecyclerView list = home.findViewById(R.id.rooms_list);
        View row = row(list, "Delta invite");
        // Declining removes the row and makes the user leave, so the inviting account sees
        // membership leave for this user.
        click(row, R.id.invitation_decline);
        until("declined", () -> !shown(home).contains("Delta invite"));
        assertEquals("leave", hs().memberships(bob, inv2).get(ALICE));

        row(list, "Gamma invite").findViewById(R.id.invitation_accept).performClick();
        assertEquals(inv1, roomOf(nextScreen(app())));
        assertTrue(MtrxRooms.isMyselfMember(inv1));
    }

    /** The IM button of a contact opens a direct chat with him; a second time the same room. */
    @Test
    public void directChatFromAContact() throws Exception {
        ready();
        token(BOB);
        Intent details = new Intent(app(), ContactDetailsActivity.class)
                .putExtra("CONTACT_URI", "v2/mobile/directory/all/contacts/IUser-1002");
        ContactDetailsActivity c = screen(ContactDetailsActivity.class, details);
        until("contact shown", () -> shown(c).contains("Bob Peeters"));
        View im = c.findViewById(R.id.im_layout);
        im.performClick();
        String roomId = roomOf(nextScreen(c));
        Map<String, String> members = hs().memberships(myToken(), roomId);
        // The new room only invites the contact, and it is flagged as a direct chat.
        assertEquals("invite", members.get(BOB));
        assertTrue(room(roomId).isDirectChat);
        // A second tap opens the same room instead of creating another.
        im.performClick();
        assertEquals(roomId, roomOf(nextScreen(c)));
    }

    /** From the room screen's settings a room is made favourite (listed on top) and left (both screens close). */
    @Test
    public void roomSettingsFavouriteAndLeave() throws Exception {
        ready();
        String bob = token(BOB);
        sharedRoom(bob, "Plain room", false);
        String roomId = sharedRoom(bob, "Loved room", false);
        MtrxRoomMessagesActivity a = open(roomId);
        shadowOf(a).clickMenuItem(R.id.item_open_settings);
        // Settings is started for a result, and the intent is kept so that the result can later be
        // handed back to the room screen.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        MtrxRoomSettingsActivity s = screen(MtrxRoomSettingsActivity.class, settings);
        ((SwitchCompat) s.findViewById(R.id.room_settings_favorite)).setChecked(true);
        // The favourite switch stores the m.favourite tag in the room's account data, and the test
        // polls that data directly.
        until("tag synced", () -> MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getAccountData().getKeys().contains("m.favourite"));
        MtrxMainActivity home = screen(MtrxMainActivity.class);
        String favourites = home.getString(R.string.mxown_rooms_header_favorites);
        until("favourites on top", () -> {
            String all = shown(home);
            // Order check: the favourites header comes before Loved room, which comes before Plain
            // room.
            return all.contains(favourites) && all.indexOf(favourites) < all.indexOf("Loved room")
                    && all.indexOf("Loved room") < all.indexOf("Plain room");
        });

        click(s, R.id.room_settings_leave);
        confirm();
        until("settings closed", s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The settings result is delivered to the room screen by hand; on RESULT_OK after a leave,
        // that screen finishes too.
        shadowOf(a).receiveResult(settings, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(a.isFinishing());
        until("left", () -> "leave".equals(hs().memberships(bob, roomId).get(ALICE)));
        until("gone from the list", () -> !shown(home).contains("Loved room"));
    }
}
