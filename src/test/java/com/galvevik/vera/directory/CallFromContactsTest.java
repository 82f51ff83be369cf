package com.galvevik.vera.directory;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactDetailsActivity;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.core.ContactShower;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls from the directory: call button, pick mode, a number of the card, the contact's voicemail. */
@RunWith(PlatformTestRunner.class)
public class CallFromContactsTest {

    /** No call ongoing: the row's call button calls the contact's number. */
    @Test
    public void callButtonCallsTheContact() throws Exception {
        shadowOf(Flow.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        ContactsActivity activity = ContactsTest.open();
        Dir.rowOf(ContactsTest.list(activity), "Dave Janssens").findViewById(R.id.call_button).performClick();
        Intent call = Flow.nextScreen(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1004", call.getDataString());
    }

    /** During a call, pick mode redirects it to the chosen contact, then leaves pick mode. */
    @Test
    public void pickModeRedirectsTheCall() throws Exception {
        String id = PlatformTestRunner.server().incomingCall("alice", "+3230000001");
        Dir.login("alice", "alice-pw1");
        Flow.until("the call known", () -> CallState.initialize().getCall(id) != null);
        Intent intent = new Intent(Flow.app(), ContactsActivity.class).putExtra(ContactsActivity.PICKABLE_CONTACT_TAG, true)
                .putExtra(ContactsActivity.PICKABLE_ACTION_TAG, ContactsActivity.PICKABLE_ACTION_REDIRECT)
                .putExtra(ContactsActivity.PICKABLE_CALLID_TAG, id).putExtra(ContactsActivity.PICKABLE_DISPLAY_TAG, "+3230000001");
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        Flow.until("the directory", () -> ContactsTest.names(activity).size() == 6);
        assertEquals("+3230000001", Dir.texts(Dir.root(activity), R.id.label_action).get(0));

        // A device contact shown first must not stick to the pick bundle.
        Contact local = new Gson().fromJson("{\"alias\":\"LocalContact\",\"displayName\":\"Gina Local\",\"contactId\":\"LocalContact-7\"}", Contact.class);
        EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(local));
        Intent first = Flow.nextScreen(activity);
        assertEquals(ContactDetailsActivity.class.getName(), first.getComponent().getClassName());
        Dir.rowOf(ContactsTest.list(activity), "Carol Dubois").performClick();
        Intent card = Flow.nextScreen(activity);
        assertNull(card.getSerializableExtra("contactsData"));
        assertEquals("v2/mobile/directory/all/contacts/IUser-1003", card.getStringExtra("CONTACT_URI"));
        assertEquals(id, card.getStringExtra(ContactsActivity.PICKABLE_CALLID_TAG));

        Dir.rowOf(ContactsTest.list(activity), "Dave Janssens").findViewById(R.id.call_button).performClick();
        Dir.awaitRequest("POST /restletrouter/v2/mobile/callcontrol/Calls/" + id + "/Redirect");
        Flow.until("pick mode left", () -> activity.findViewById(R.id.label).getVisibility() == View.VISIBLE
                && Dir.texts(Dir.root(activity), R.id.label_action).isEmpty());
    }

    /** A number of the card is called; the voicemail button calls the contact's voicemail box. */
    @Test
    public void cardCallsANumberAndTheVoicemail() throws Exception {
        shadowOf(Flow.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        Dir.login("alice", "alice-pw1");
        ContactDetailsActivity a = ContactDetailsTest.cardOf("IUser-1003", "Carol Dubois");
        Dir.rowOf(a.findViewById(R.id.phone_list), "+32470000003").findViewById(R.id.call_button).performClick();
        Intent call = Flow.nextScreen(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:%2B32470000003", call.getDataString());
        // the voicemail box: the number the platform gives for it (its access number, the enterprise voicemail, the box),
        // also where calls go through the platform's call-back
        Settings.setGSMCallBackActivated(Flow.app(), true);
        a.findViewById(R.id.voicemail_layout).performClick();
        assertEquals("+3220000000,8000,1003#", Flow.nextScreen(a).getData().getSchemeSpecificPart());
    }
}
