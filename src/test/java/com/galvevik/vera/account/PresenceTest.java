/*
 * Tests the presence screen against the platform's Presence config: the confirmation before
 * leaving a state set by a weekly slot, timed states picked from a dialog's slot buttons, a sick
 * state lasting until the next working day, and the availability attendant's status row. Each test
 * loads alice's profile and then opens a fresh PresenceStateActivity through screen, which waits
 * until the shown state matches the expected one, so later checks see a loaded screen. Results are
 * verified in the views and in what the platform stored, read back with Flow.platform and
 * Flow.sent.
 */
package com.galvevik.vera.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.PresenceStateActivity;
import com.galvevik.vera.fragments.AvailabilityAttendantFragment;
import com.galvevik.vera.fragments.PresenceStateDialog;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Presence state, availability attendant. */
@RunWith(PlatformTestRunner.class)
public class PresenceTest {

    /**
     * Platform path of the presence config; its JSON carries a current state, a next state and
     * their timestamps.
     */
    private static final String PRESENCE = "/restletrouter/v2/mobile/config/Presence";

    /**
     * Logs alice in and forces a profile fetch, so the screen finds a current profile.
     */
    private static void aliceWithProfile() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);
    }

    /**
     * Builds a new presence screen and waits until it shows the label for stateLabel; the label is
     * upper-cased because the view's text is compared in upper case.
     */
    private static PresenceStateActivity screen(String stateLabel) throws Exception {
        PresenceStateActivity p = Robolectric.buildActivity(PresenceStateActivity.class).setup().get();
        String label = Strings.getPresenceStateLabel(p, stateLabel).toUpperCase();
        Flow.until("the presence " + label, () -> label.contentEquals(((TextView) p.findViewById(R.id.presence_state)).getText()));
        return p;
    }

    /** Back at the desk over a weekly slot asks first; a state for a while; available again for good. */
    @Test
    public void changePresenceState() throws Exception {
        aliceWithProfile();
        PresenceStateActivity p = screen("$professionalActivity$atDesk$available");
        // The available button is a CheckBox, checked for the current state.
        assertTrue(((CheckBox) p.findViewById(R.id.available_button)).isChecked());

        // the current state comes from a weekly slot: confirmation; cancel sends nothing
        p.findViewById(R.id.available_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.presence_confirmation_remove_recurrent), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling closes the screen, and no PUT to Presence follows.
        Flow.until("the screen closed", p::isFinishing);
        assertFalse(Flow.sent("PUT " + PRESENCE));

        // lunch for the first predefined duration
        PresenceStateActivity q = screen("$professionalActivity$atDesk$available");
        // Taken before the click, so the stored timestamp can be checked to lie after it.
        long before = System.currentTimeMillis();
        q.findViewById(R.id.lunch_button).performClick();
        Flow.settle();
        // The timed choices live in a PresenceStateDialog fragment; the first of its slot buttons
        // is the first predefined duration.
        View slot = q.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PresenceStateDialog)
                .findFirst().get().getView().findViewById(R.id.button_slot_1);
        assertEquals(View.VISIBLE, slot.getVisibility());
        slot.performClick();
        // Flow.pass moves time forward by 300 ms, the screen's delay before it closes.
        Flow.pass(300);
        assertTrue("closed after its 300 ms", q.isFinishing());
        Flow.until("the platform keeps it", () -> Flow.platform(PRESENCE).contains("\"presenceState\":\"$professionalActivity$notAtDesk$lunch\""));
        String kept = Flow.platform(PRESENCE);
        // The regex keeps the startTimestamp value, an ISO instant such as 2024-01-01T12:00:00Z,
        // which Instant.parse turns into epoch milliseconds.
        long end = Instant.parse(kept.replaceAll(".*\"startTimestamp\":\"([^\"]+)\".*", "$1")).toEpochMilli();
        assertTrue(kept, end > before);

        // the next screen shows lunch with its end; available again is sent as permanent
        PresenceStateActivity r = screen("$professionalActivity$notAtDesk$lunch");
        assertTrue(((CheckBox) r.findViewById(R.id.lunch_button)).isChecked());
        // A timed state also shows its time line.
        assertEquals(View.VISIBLE, r.findViewById(R.id.presence_time).getVisibility());
        r.findViewById(R.id.available_button).performClick();
        // Going back to available closes the screen at once, with no confirmation dialog.
        assertTrue(r.isFinishing());
        Flow.until("available again", () -> Flow.platform(PRESENCE).contains("\"current\":{\"presenceState\":\"$professionalActivity$atDesk$available\""));
        // next null means no state is scheduled after available.
        assertTrue(Flow.platform(PRESENCE).contains("\"next\":null"));
    }

    /** Sick until the next working day: its slot names that day, and the platform keeps the state. */
    @Test
    public void sickUntilTheNextWorkingDay() throws Exception {
        aliceWithProfile();
        PresenceStateActivity p = screen("$professionalActivity$atDesk$available");
        p.findViewById(R.id.sick_button).performClick();
        Flow.settle();
        TextView slot = p.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PresenceStateDialog)
                .findFirst().get().getView().findViewById(R.id.button_slot_1);
        // The weekday depends on today's date; the pattern accepts only Monday to Friday at 8:00,
        // so a weekend day fails the test.
        assertTrue(slot.getText().toString(), slot.getText().toString().matches("Until (Mon|Tues|Wednes|Thurs|Fri)day at 8:00"));
        slot.performClick();
        Flow.until("the platform keeps it", () -> Flow.platform(PRESENCE).contains("\"presenceState\":\"$personalActivity$sick\""));
    }

    /** The attendant's status and its screen; a user not allowed is told so. */
    @Test
    public void availabilityAttendant() throws Exception {
        aliceWithProfile();
        PresenceStateActivity p = screen("$professionalActivity$atDesk$available");
        TextView status = p.findViewById(R.id.availability_attendant_status);
        // A fresh attendant starts inactive.
        Flow.until("the attendant status", () -> p.getString(R.string.availability_attendant_status_inactive).contentEquals(status.getText()));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layout_availability_attendant).getVisibility());
        p.findViewById(R.id.layout_availability_attendant).performClick();
        Flow.settle();
        // Clicking the row swaps the screen's fragment container to the attendant fragment.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.presenceStateFragment) instanceof AvailabilityAttendantFragment);

        // Activates the forwarding on the platform; only a screen opened afterwards is checked for
        // the active status.
        Flow.platform("PUT", "/restletrouter/v2/mobile/config/AttendantAvailability", "{\"serviceFwd\":{\"activated\":true}}");
        PresenceStateActivity q = screen("$professionalActivity$atDesk$available");
        Flow.until("active", () -> q.getString(R.string.availability_attendant_status_active).contentEquals(((TextView) q.findViewById(R.id.availability_attendant_status)).getText()));

        Flow.platform("PUT", "/restletrouter/v2/mobile/config/Myself", "{\"isAvailabilityAttendantAllowed\":false}");
        UserProfile.fetch(app(), true);
        // The forced refetch must have brought the disallowed flag into the current profile before
        // the next screen opens.
        Flow.until("not allowed", () -> !UserProfile.getCurrent().isAvailabilityAttendantAllowed);
        PresenceStateActivity r = screen("$professionalActivity$atDesk$available");
        assertEquals(r.getString(R.string.availability_attendant_status_not_allowed), ((TextView) r.findViewById(R.id.availability_attendant_status)).getText().toString());
        r.findViewById(R.id.layout_availability_attendant).performClick();
        // Clicking the row for a user not allowed shows a popup with the not-authorized message.
        Flow.popup(r.getString(R.string.availability_attendant_not_authorized));
    }
}
