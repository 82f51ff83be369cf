/*
 * Tests the profile screen both for alice's own contact, opened by URI, and for a contact passed
 * in as data: its details, addresses and relations, restricted call rules, custom status editing
 * and avatar upload and reset. ownProfile logs in, loads the profile, opens ProfileActivity with
 * alice's contact URI and waits until her name shows, so each test starts from a loaded screen.
 * texts flattens a view subtree into one string, so checks can look for whole values, and results
 * are compared against the request log and the platform's Myself config.
 */
package com.galvevik.vera.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactDetailsActivity;
import com.galvevik.vera.activities.ProfileActivity;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile screen, custom status, restricted call rules, related contact, avatar. */
@RunWith(PlatformTestRunner.class)
public class ProfileTest {

    /**
     * Alice's contact URI, relative and without the restletrouter prefix used for platform calls.
     */
    private static final String ALICE = "v2/mobile/directory/all/contacts/IUser-1001";

    /** Alice's own profile, opened from the home screen by its URI. */
    private ProfileActivity ownProfile() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);
        // CONTACT_URI makes the screen fetch the contact itself, and this is the path where
        // editing is offered.
        Intent intent = new Intent(app(), ProfileActivity.class).putExtra(ProfileActivity.CONTACT_URI, ALICE);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Flow.until("the contact", () -> "Alice Martin".contentEquals(((TextView) p.findViewById(R.id.name)).getText()));
        return p;
    }

    /**
     * Depth-first walk that appends each TextView's text followed by '|', buttons included as
     * TextViews; a layout holding "Sales" and "1001" gives "Sales|1001|". The trailing '|' lets a
     * check end at a value's end, so "Sales|" does not match "Sales manager|".
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Own profile: details, addresses, relations, restricted call rules, avatar and status editing offered. */
    @Test
    public void ownProfileShowsEverything() throws Exception {
        ProfileActivity p = ownProfile();
        String list = texts(p.findViewById(R.id.profile_list));
        for (String s : new String[]{"Sales|", "Sales manager|", "1001|", "+32470000001|", "+3220001001|", "alice@galvevik.example|",
                p.getString(R.string.fragment_profile_my_numbers_label)}) {
            assertTrue(s + " in " + list, list.contains(s));
        }
        assertTrue(texts(p.findViewById(R.id.profile_professional_postal_addresses_list)).contains("1 Harbour Street"));
        assertTrue(texts(p.findViewById(R.id.profile_relations_list)).contains("Bob Peeters"));
        assertEquals("In the office", ((TextView) p.findViewById(R.id.custom_status)).getText().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.avatar_update_button_container).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.avatar_reset_button_container).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.button_edit_custom_status).getVisibility());

        // The rules show later than the rest of the profile, so they are awaited before reading.
        Flow.until("the restricted call rules", () -> p.findViewById(R.id.profile_restricted_call_rules).getVisibility() == View.VISIBLE);
        String rules = texts(p.findViewById(R.id.profile_restricted_call_rules));
        assertTrue(rules, rules.contains(p.getString(R.string.fragment_profile_rcr_invoice_inactive) + "|"));
        // Each rule reads as its name followed by its labels in brackets, joined with a comma when
        // a rule covers both calls and SMS.
        assertTrue(rules, rules.contains("No international calls (" + p.getString(R.string.fragment_profile_rcr_call_label) + ")|"));
        assertTrue(rules, rules.contains("No premium numbers (" + p.getString(R.string.fragment_profile_rcr_call_label) + ","
                + p.getString(R.string.fragment_profile_restricted_rcr_sms_label) + ")|"));
    }

    /** A contact passed as data (not by URI): shown, nothing editable, relations inert. */
    @Test
    public void contactPassedAsDataIsReadOnly() throws Exception {
        ProfileActivity own = ownProfile();
        // Reuses the Contact the own screen loaded and passes it as CONTACT_DATA, so the second
        // screen fetches no contact.
        Contact alice = own.getContactData();
        Intent intent = new Intent(app(), ProfileActivity.class).putExtra(ProfileActivity.CONTACT_DATA, alice);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Flow.until("the contact", () -> "Alice Martin".contentEquals(((TextView) p.findViewById(R.id.name)).getText()));
        // The update button is only made invisible, keeping its space, while the status edit
        // button is gone.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.avatar_update_button_container).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.button_edit_custom_status).getVisibility());
    }

    /** A relation without public info is still listed, by its name. */
    @Test
    public void relationWithoutPublicInfoIsListed() throws Exception {
        Contact alice = ownProfile().getContactData();
        // Clears the first assistant's public info before passing the contact; the list must still
        // show Bob Peeters by name.
        alice.publicInfo.relations.assistants[0].publicInfo = null;
        Intent intent = new Intent(app(), ProfileActivity.class).putExtra(ProfileActivity.CONTACT_DATA, alice);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Flow.until("the contact", () -> "Alice Martin".contentEquals(((TextView) p.findViewById(R.id.name)).getText()));
        assertTrue(texts(p.findViewById(R.id.profile_relations_list)).contains("Bob Peeters|"));
    }

    /** On the own profile a relation opens that contact's details. */
    @Test
    public void relationOpensTheContact() throws Exception {
        ProfileActivity p = ownProfile();
        View bob = Flow.find(p.findViewById(R.id.profile_relations_list), "Bob Peeters");
        while (!bob.hasOnClickListeners()) bob = (View) bob.getParent();
        bob.performClick();
        Intent details = Flow.nextScreen(p);
        assertEquals(ContactDetailsActivity.class.getName(), screen(details));
        // The relation opens contact details with Bob's contact URI as the CONTACT_URI extra.
        assertEquals("v2/mobile/directory/all/contacts/IUser-1002", details.getStringExtra("CONTACT_URI"));
    }

    /** Edit the custom status: counter, newlines become spaces, the platform keeps it, the screen shows it. */
    @Test
    public void editCustomStatus() throws Exception {
        ProfileActivity p = ownProfile();
        Button edit = p.findViewById(R.id.button_edit_custom_status);
        // The same button first opens the editor and, clicked again, saves.
        edit.performClick();
        EditText field = p.findViewById(R.id.edit_custom_status);
        assertEquals(View.VISIBLE, p.findViewById(R.id.layout_edit_custom_status).getVisibility());
        assertEquals("In the office", field.getText().toString());
        field.setText("In a\nmeeting");
        // "In a\nmeeting" counts 12 characters, the newline counting as one, so the counter shows
        // 12.
        assertTrue(((TextView) p.findViewById(R.id.message_character_count)).getText().toString().contains("12"));
        edit.performClick();
        // The dot loader shows while the save is in flight and is gone once the new status is
        // displayed.
        assertEquals(View.VISIBLE, p.findViewById(R.id.dot_loader).getVisibility());
        // The newline comes back as a space both on screen and in the stored customPresenceState.
        Flow.until("the new status shown", () -> "In a meeting".contentEquals(((TextView) p.findViewById(R.id.custom_status)).getText())
                && p.findViewById(R.id.dot_loader).getVisibility() == View.GONE);
        assertTrue(Flow.platform("/restletrouter/v2/mobile/config/Myself").contains("\"customPresenceState\":\"In a meeting\""));

        // unchanged text: nothing sent
        int puts = Flow.count("PUT /restletrouter/v2/mobile/config/Myself");
        edit.performClick();
        edit.performClick();
        Flow.settle();
        // Opening and saving without a change leaves the PUT count unchanged.
        assertEquals(puts, Flow.count("PUT /restletrouter/v2/mobile/config/Myself"));
    }

    /** Pick a picture, crop it, upload it: the profile shows the new photo; reset removes it. */
    @Test
    public void changeAndResetAvatar() throws Exception {
        ProfileActivity p = ownProfile();
        p.findViewById(R.id.avatar_update_button_container).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The avatar button starts a chooser for a picture, awaiting its result.
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        File picture = new File(app().getCacheDir(), "picked.png");
        // An 800 × 600 blue PNG written to the cache directory stands as the picked picture.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file URI as the chooser's result, after which the screen starts the cropper
        // for a result.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), screen(crop));

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Confirming with the cropper's OK button ends it with RESULT_OK; its result intent is fed
        // back to the profile screen.
        Flow.find(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(p).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The upload is done when the screen's contact has a photo URL.
        Flow.until("the photo uploaded and shown", () -> {
            Contact c = p.getContactData();
            return c != null && c.publicInfo.urlPhoto != null;
        });
        assertTrue(Flow.sent("POST /restletrouter/FilesService/avatar"));
        // The stored photo path includes alice's user id and a photo- prefix.
        assertTrue(Flow.platform("/restletrouter/v2/mobile/config/Myself").contains("/FilesService/avatar/IUser-1001/photo-"));

        p.findViewById(R.id.avatar_reset_button_container).performClick();
        Flow.until("the photo removed", () -> p.getContactData().publicInfo.urlPhoto == null);
        assertTrue(Flow.sent("DELETE /restletrouter/FilesService/avatar"));
        // Reset deletes the file on the platform and clears the photo path from Myself as well.
        assertFalse(Flow.platform("/restletrouter/v2/mobile/config/Myself").contains("/FilesService/avatar/"));
    }
}
