/*
 * Robolectric tests of the room members screen and of the direct chat on the chat home. Rooms are
 * made for the signed-in user, with BOB joined when a token is given. The members screen is opened
 * on the room id, and row actions are picked from the latest popup menu. Each result is checked on
 * the server: power levels from the m.room.power_levels state, and memberships. The last test also
 * follows a member's avatar to the contact details, the direct chat and a phone call.
 */
package com.galvevik.vera.chat;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.*;
import com.google.gson.JsonObject;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.nextScreen;
import static com.galvevik.vera.Flow.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1600dp")
public class MembersTest extends ChatTest {

    /** A room alice made (admin), with bob joined when asked. */
    private static String aliceRoom(String bob) throws Exception {
        // The room is created without an encryption algorithm; BOB is invited and joined only when
        // a token is given.
        String id = hs().createRoom(myToken(), "Alice's room", null, "private", null, null, "private_chat", false, null, null, null);
        if (bob != null) {
            hs().invite(myToken(), id, BOB);
            hs().join(bob, id);
        }
        room(id);
        return id;
    }

    private static MtrxRoomMembersActivity members(String roomId) {
        Intent i = new Intent(app(), MtrxRoomMembersActivity.class).putExtra(MtrxRoomMembersActivity.ROOM_ID, roomId);
        return screen(MtrxRoomMembersActivity.class, i);
    }

    /**
     * The item must be visible before its listener is called directly, because calling the
     * shadow's listener would otherwise run a hidden action.
     */
    private static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private static int level(String roomId, String userId) throws Exception {
        JsonObject users = hs().state(myToken(), roomId, "m.room.power_levels", "").getAsJsonObject("users");
        // A user missing from the users map counts as 0; for {"users":{"A":100}}, level(roomId,
        // "A") is 100 and any other user gives 0.
        return users.has(userId) ? users.get(userId).getAsInt() : 0;
    }

    /** The admin makes a member moderator, then admin after confirmation, and kicks / bans another. */
    @Test
    public void moderationFromTheMembersList() throws Exception {
        ready();
        String bob = token(BOB);
        String carol = token(CAROL);
        String roomId = aliceRoom(bob);
        hs().invite(myToken(), roomId, CAROL);
        hs().join(carol, roomId);
        MtrxRoomMembersActivity a = members(roomId);
        RecyclerView list = a.findViewById(R.id.members_list);
        View aliceRow = row(list, "vera_1001_V1");
        // The creator's row shows the admin label and offers no visible remove button for itself.
        assertTrue(shown(aliceRow).contains(a.getString(R.string.mtrx_user_power_admin)));
        assertNotEquals(View.VISIBLE, aliceRow.findViewById(R.id.remove_member).getVisibility());

        // The member's remove button opens the popup menu that choose() reads; in Matrix, 50 is
        // the moderator power level.
        row(list, "vera_1002_V1").findViewById(R.id.remove_member).performClick();
        choose(R.id.action_moderator);
        until("bob moderator", () -> level(roomId, BOB) == 50);

        until("label", () -> shown(row(list, "vera_1002_V1")).contains(a.getString(R.string.mtrx_user_power_moderator)));

        row(list, "vera_1002_V1").findViewById(R.id.remove_member).performClick();
        // Making someone admin needs a confirmation, and it must end with a power level of 100.
        choose(R.id.action_admin);
        confirm();
        until("bob admin", () -> level(roomId, BOB) == 100);

        row(list, "vera_1003_V1").findViewById(R.id.remove_member).performClick();
        choose(R.id.action_kick);
        // A kick shows up as the "leave" membership; CAROL is invited and joined again so the ban
        // is applied to a joined member.
        until("carol kicked", () -> "leave".equals(hs().memberships(myToken(), roomId).get(CAROL)));
        hs().invite(myToken(), roomId, CAROL);
        hs().join(carol, roomId);

        row(list, "vera_1003_V1").findViewById(R.id.remove_member).performClick();
        choose(R.id.action_ban);
        // A ban shows up as the "ban" membership.
        until("carol banned", () -> "ban".equals(hs().memberships(myToken(), roomId).get(CAROL)));
    }

    /** In a room, the members screen's invite finds a contact in the directory and invites his chat id. */
    @Test
    public void inviteAContactIntoARoom() throws Exception {
        ready();
        token(BOB);
        String roomId = aliceRoom(null);
        MtrxRoomMembersActivity a = members(roomId);
        click(a, R.id.members_invite);
        until("invite search", () -> a.findViewById(R.id.search_members) != null);
        setText(a, R.id.search_members, "bob");
        // The search results are the members_list inside the invite container, not the room's own
        // members list.
        RecyclerView found = a.findViewById(R.id.members_invite_container).findViewById(R.id.members_list);
        row(found, "Bob Peeters").findViewById(R.id.button_invite_member).performClick();
        // Inviting from the search must leave BOB with the "invite" membership.
        until("bob invited", () -> "invite".equals(hs().memberships(myToken(), roomId).get(BOB)));
    }

    /** The chat home's direct chat picks a contact; a member's avatar offers call, chat and details. */
    @Test
    public void directChatAndMemberActions() throws Exception {
        ready();
        String bob = token(BOB);
        MtrxMainActivity home = screen(MtrxMainActivity.class);
        click(home, R.id.mtrx_main_fab);
        click(home, R.id.mtrx_main_fab_direct_chat);
        until("contact search", () -> home.findViewById(R.id.search_members) != null);
        setText(home, R.id.search_members, "bob");
        RecyclerView found = home.findViewById(R.id.mtrx_main_container).findViewById(R.id.members_list);
        row(found, "Bob Peeters").findViewById(R.id.button_invite_member).performClick();
        // The direct-chat search invites BOB and opens the new room; its id comes from the ROOM_ID
        // extra.
        Intent opened = nextScreen(home);
        String direct = opened.getStringExtra(MtrxRoomMessagesActivity.ROOM_ID);
        // BOB is only invited at this point and joins afterwards, so the members screen lists him
        // as a member.
        assertEquals("invite", hs().memberships(myToken(), direct).get(BOB));
        assertTrue(room(direct).isDirectChat);
        hs().join(bob, direct);

        // Bob's avatar in the members list: details, call.
        MtrxRoomMembersActivity m = members(direct);
        RecyclerView list = m.findViewById(R.id.members_list);
        row(list, "vera_1002_V1").findViewById(R.id.member_avatar).performClick();
        dialog().findViewById(R.id.details_item).performClick();
        Intent details = nextScreen(m);
        // The details screen receives a contact URI ending in BOB's directory entry and must show
        // his name.
        assertTrue(details.getStringExtra("CONTACT_URI").endsWith("/directory/all/contacts/IUser-1002"));
        ContactDetailsActivity c = screen(ContactDetailsActivity.class, details);
        until("bob's details", () -> shown(c).contains("Bob Peeters"));

        row(list, "vera_1002_V1").findViewById(R.id.member_avatar).performClick();
        dialog().findViewById(R.id.direct_chat_item).performClick();
        // The direct-chat action starts the existing direct room, read here from the application's
        // started intents.
        assertEquals(direct, nextScreen(app()).getStringExtra(MtrxRoomMessagesActivity.ROOM_ID));

        row(list, "vera_1002_V1").findViewById(R.id.member_avatar).performClick();
        dialog().findViewById(R.id.call_item).performClick();
        // On the cellular network (Robolectric's default) the phone's own dialler calls bob's number.
        Intent dial = started(app(), n -> n.getData() != null && "tel".equals(n.getData().getScheme()));
        // The dialled number is the scheme-specific part of the tel: URI.
        assertEquals("1002", dial.getData().getSchemeSpecificPart());
    }
}
