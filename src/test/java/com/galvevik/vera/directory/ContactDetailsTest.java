/*
 * Drives the contact card screen against the test platform and checks what it shows and what its
 * buttons send or start. Each test logs in through Dir.login, which starts from a fresh process,
 * and then opens a card with card or cardOf. These helpers wait until the name view shows the
 * expected name before returning. Platform effects are checked in two ways: by waiting for the
 * recorded "METHOD path" request strings, and by opening a fresh card that reads the state back.
 * Pushes sent through Flow stand in for the platform's realtime notices.
 */
package com.galvevik.vera.directory;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactDetailsActivity;
import com.galvevik.vera.activities.IstraChatDetailActivity;
import com.galvevik.vera.activities.ProfileActivity;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact card and its buttons. */
@RunWith(PlatformTestRunner.class)
public class ContactDetailsTest {

    /**
     * Base path as it appears in the recorded request strings; the tests append a contact id, or
     * an id plus a sub-path, directly after the trailing slash.
     */
    static final String CONTACTS = "/restletrouter/v2/mobile/directory/all/contacts/";

    /**
     * Merges the given extras into an explicit intent for the card and runs the activity through
     * Robolectric's setup. It then polls until the name view's text equals the expected name, so
     * every later assertion sees a card whose content has arrived rather than the empty layout.
     */
    static ContactDetailsActivity card(Intent extras, String name) throws Exception {
        Intent intent = new Intent(Flow.app(), ContactDetailsActivity.class).putExtras(extras);
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        Flow.until("the card of " + name, () -> name.contentEquals(((TextView) activity.findViewById(R.id.name)).getText()));
        return activity;
    }

    /**
     * The URI handed to the card has neither a leading slash nor the restletrouter prefix: for
     * "IUser-1003" it is "v2/mobile/directory/all/contacts/IUser-1003", and the resulting request
     * is recorded as "GET " + CONTACTS + "IUser-1003".
     */
    static ContactDetailsActivity cardOf(String id, String name) throws Exception {
        return card(new Intent().putExtra("CONTACT_URI", "v2/mobile/directory/all/contacts/" + id), name);
    }

    /**
     * Looks only at the view's own visibility, not at its parents'; a view that is VISIBLE inside
     * a hidden parent still counts as shown.
     */
    static boolean shown(ContactDetailsActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A directory user's card: presence, status, numbers, VIP state, buttons. */
    @Test
    public void cardShowsTheContact() throws Exception {
        Dir.login("alice", "alice-pw1");
        ContactDetailsActivity a = cardOf("IUser-1003", "Carol Dubois");
        assertEquals("Back at 2 pm", ((TextView) a.findViewById(R.id.custom_status)).getText().toString());
        assertTrue(shown(a, R.id.availability));
        // Dir.texts gathers only visible phone_number views, and only those under the phone list,
        // so hidden rows are not counted; the check uses contains because the order is not fixed
        // here.
        List<String> numbers = Dir.texts(a.findViewById(R.id.phone_list), R.id.phone_number);
        // The list's text is the failure message, so a failing run prints the numbers actually
        // shown.
        assertTrue(numbers.toString(), numbers.contains("1003") && numbers.contains("+32470000003"));
        assertTrue(((CheckBox) a.findViewById(R.id.vip_button)).isChecked());
        assertTrue(shown(a, R.id.email_layout) && shown(a, R.id.voicemail_layout) && shown(a, R.id.im_layout));
        assertTrue(shown(a, R.id.substitute_layout));
        assertFalse(shown(a, R.id.secure_call_layout));
        assertTrue(Flow.requests().contains("GET " + CONTACTS + "IUser-1003"));
        // The picture of a directory user opens the profile.
        a.findViewById(R.id.profile_image).performClick();
        // The profile picture must start an intent whose component is ProfileActivity;
        // Flow.nextScreen supplies the next intent the card started.
        assertEquals(ProfileActivity.class.getName(), Flow.nextScreen(a).getComponent().getClassName());
    }

    /** An open card follows the contact: the ContactL push brings the status changed on the platform. */
    @Test
    public void openCardFollowsTheContact() throws Exception {
        Dir.login("alice", "alice-pw1");
        ContactDetailsActivity a = cardOf("IUser-1003", "Carol Dubois");
        // Changes the status on the platform directly, with an empty callback and not through the
        // card. The open card can only learn of it through the push sent afterwards.
        RestClient.getInstance().executePut(Flow.app(), CONTACTS + "IUser-1003", null, "{\"publicInfo\":{\"customPresenceState\":\"In a meeting\"}}", new RestCallback() {
        });
        Dir.awaitRequest("PUT " + CONTACTS + "IUser-1003");
        // Waiting for the PUT first makes sure the push comes after the platform holds the new
        // status, so the refresh it causes can read "In a meeting".
        Flow.push("type", "L", "name", "ContactL");
        Flow.until("the new status", () -> "In a meeting".contentEquals(((TextView) a.findViewById(R.id.custom_status)).getText()));
    }

    /** VIP and favourite reach the platform; the card shows the platform's state again. */
    @Test
    public void vipAndFavouriteToggles() throws Exception {
        Dir.login("alice", "alice-pw1");
        ContactDetailsActivity carol = cardOf("IUser-1003", "Carol Dubois");
        // The contact starts as VIP (the first test sees the box checked), so this click turns VIP
        // off.
        carol.findViewById(R.id.vip_button).performClick();
        // The second card must be opened only after the PUT is recorded; otherwise it could read
        // the old VIP state back.
        Dir.awaitRequest("PUT " + CONTACTS + "IUser-1003");
        // A fresh card reads the platform again, so an unchecked box proves the change was stored
        // and is not only the first card's local state.
        ContactDetailsActivity again = cardOf("IUser-1003", "Carol Dubois");
        assertFalse(((CheckBox) again.findViewById(R.id.vip_button)).isChecked());

        ContactDetailsActivity frank = cardOf("UserContact-2001", "Frank Supplier");
        CheckBox star = frank.findViewById(R.id.favorite_button);
        assertTrue(star.isChecked());
        // The click goes to the surrounding layout, not to the star itself. The star flips at
        // once, before the PUT is awaited.
        frank.findViewById(R.id.favorite_layout).performClick();
        assertFalse(star.isChecked());
        Dir.awaitRequest("PUT " + CONTACTS + "UserContact-2001");
        // As with VIP, a newly opened card confirms that the platform now holds the contact as not
        // favourite.
        assertFalse(((CheckBox) cardOf("UserContact-2001", "Frank Supplier").findViewById(R.id.favorite_button)).isChecked());

    }

    /** Add and remove Carol as my substitute. */
    @Test
    public void substituteAddedAndRemoved() throws Exception {
        Dir.login("alice", "alice-pw1");
        ContactDetailsActivity a = cardOf("IUser-1003", "Carol Dubois");
        CheckBox box = a.findViewById(R.id.substitute_button);
        assertFalse(box.isChecked());
        a.findViewById(R.id.substitute_layout).performClick();
        // The request goes to the substitutes of IUser-1001, not of the card's IUser-1003, while
        // the removal below names IUser-1003 at the end of that same sub-path.
        Dir.awaitRequest("POST " + CONTACTS + "IUser-1001/substitutes");
        // The box is checked only after the spinner is hidden again, so asserting before this wait
        // could still see the old state.
        Flow.until("the spinner gone", () -> a.findViewById(R.id.substitute_loading).getVisibility() != View.VISIBLE);
        assertTrue(box.isChecked());
        a.findViewById(R.id.substitute_layout).performClick();
        Dir.awaitRequest("DELETE " + CONTACTS + "IUser-1001/substitutes/IUser-1003");
        Flow.until("the spinner gone", () -> a.findViewById(R.id.substitute_loading).getVisibility() != View.VISIBLE);
        assertFalse(box.isChecked());
    }

    /** E-mail through the mail app (none: nothing happens); chat with the contact (no Matrix profile). */
    @Test
    public void emailAndChatButtons() throws Exception {
        // This login takes the two-step path in Dir.login, which sends a second code after the
        // password.
        Dir.login("bob", "bob-pw22");
        ContactDetailsActivity a = cardOf("IUser-1001", "Alice Martin");
        a.findViewById(R.id.email_layout).performClick();
        // With no app able to handle the mail intent, the click must start nothing except
        // permission requests.
        assertTrue(Dir.nothingStarted(a));
        // Registers an activity that answers ACTION_SEND for any data type. The DEFAULT category
        // is needed because intents started as activities only resolve to filters that carry it.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "mail.app.Send"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "mail.app.Send"), filter);
        a.findViewById(R.id.email_layout).performClick();
        Intent mail = Flow.nextScreen(a);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address is passed as a string array in EXTRA_EMAIL, the form ACTION_SEND expects for
        // recipients.
        assertArrayEquals(new String[]{"alice@galvevik.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        a.findViewById(R.id.im_layout).performClick();
        Intent chat = Flow.nextScreen(a);
        assertEquals(IstraChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the contact's id and display name as the "id" and "title"
        // extras.
        assertEquals("IUser-1001", chat.getStringExtra("id"));
        assertEquals("Alice Martin", chat.getStringExtra("title"));
    }

    /** A device contact is imported into the directory; the card becomes the directory's. */
    @Test
    public void deviceContactImported() throws Exception {
        Dir.login("alice", "alice-pw1");
        // A device-side contact built through Gson: it has no directory URI, only a local
        // contactId and privateInfo with a number and an externalID.
        Contact local = new Gson().fromJson("{\"alias\":\"LocalContact\",\"displayName\":\"Gina Local\",\"contactId\":\"LocalContact-7\","
                + "\"privateInfo\":{\"firstName\":\"Gina\",\"lastName\":\"Local\",\"defaultNumber\":\"+3240000007\",\"externalID\":\"lookup-7\"}}", Contact.class);
        // This card takes the contact object itself through the "contactsData" extra instead of a
        // URI.
        ContactDetailsActivity a = card(new Intent().putExtra("contactsData", local), "Gina Local");
        assertTrue(shown(a, R.id.import_layout));
        a.findViewById(R.id.import_layout).performClick();
        // The import posts to the collection path, without any id after it.
        Dir.awaitRequest("POST /restletrouter/v2/mobile/directory/all/contacts");
        // All three must hold together: the import row and the picture loader are gone, and the
        // favourite row, absent before the import, is now shown.
        Flow.until("the imported contact", () -> !shown(a, R.id.import_layout) && !shown(a, R.id.profile_image_dot_loader)
                && a.findViewById(R.id.favorite_layout).getVisibility() == View.VISIBLE);
        // The defaultNumber from privateInfo must survive the import and appear among the card's
        // numbers.
        assertTrue(Dir.texts(a.findViewById(R.id.phone_list), R.id.phone_number).contains("+3240000007"));
    }
}
