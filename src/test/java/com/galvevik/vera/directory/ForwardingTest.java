/*
 * Drives the forwarding rule screens against the test platform: the rule list, the rule form,
 * saving, deleting and read-only display. The list's expected size comes from the sticky
 * ForwardingRules event on the EventBus, which rules() reads. list() waits until the laid-out
 * screen shows that many labels. Form screens are built straight from an intent by detail, either
 * one the list started or a hand-made one. Changes are checked by the recorded requests, by the
 * sticky event's contents and by reopening the list.
 */
package com.galvevik.vera.directory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ForwardingRuleDetailActivity;
import com.galvevik.vera.activities.ForwardingRulesActivity;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.ForwardingRule;
import com.galvevik.vera.models.ForwardingRules;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forwarding rules: list, enable, open, create, update, delete, read-only, autocomplete. */
@RunWith(PlatformTestRunner.class)
public class ForwardingTest {

    /**
     * Base path of the forwarding config requests; rule ids such as FWD-1 are appended after a
     * slash.
     */
    static final String FORWARDING = "/restletrouter/v2/mobile/config/Forwarding";

    static ForwardingRulesActivity list() throws Exception {
        ForwardingRulesActivity a = Robolectric.buildActivity(ForwardingRulesActivity.class).setup().get();
        // A fresh list activity shows what the sticky event holds. Waiting for the label count to
        // match ties the screen to that event's current state.
        Flow.until("the rules", () -> labels(a).size() == rules());
        return a;
    }

    static int rules() {
        ForwardingRules r = EventBus.getDefault().getStickyEvent(ForwardingRules.class);
        // Returns -1 while no event or no results exist; a label count is never negative, so the
        // wait in list cannot pass on an empty screen before the rules arrive.
        return r == null || r.results == null ? -1 : r.results.length;
    }

    static List<String> labels(ForwardingRulesActivity a) {
        // Dir.layout lays out the whole window at phone size first, so the list builds its rows
        // and their labels can be read.
        return Dir.texts(Dir.layout(a), R.id.forwarding_label);
    }

    static ForwardingRuleDetailActivity detail(Intent intent) {
        // A hand-made intent has no component, so the form class is set here; intents taken from
        // the list keep their own component.
        if (intent.getComponent() == null) intent.setClass(Flow.app(), ForwardingRuleDetailActivity.class);
        return Robolectric.buildActivity(ForwardingRuleDetailActivity.class, intent).setup().get();
    }

    static void check(ForwardingRuleDetailActivity a, int radio) {
        ((RadioButton) a.findViewById(radio)).setChecked(true);
    }

    /** The list (sorted, switches); enabling a rule reaches the platform; a row opens the rule. */
    @Test
    public void listEnableAndOpen() throws Exception {
        Dir.login("alice", "alice-pw1");
        ForwardingRulesActivity a = list();
        // The two rules are shown in this order, and the add button is visible for this user.
        assertEquals(Arrays.asList("Everything to my mobile", "No answer to voicemail"), labels(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_add_forwarding).getVisibility());
        View mobile = Dir.rowOf(a.findViewById(R.id.forwardingRulesFragment), "Everything to my mobile");
        SwitchCompat enabled = mobile.findViewById(R.id.forwarding_switch);
        // The rule starts disabled, so the click enables it and must send a PUT for FWD-2.
        assertFalse(enabled.isChecked());
        enabled.performClick();
        Dir.awaitRequest("PUT " + FORWARDING + "/FWD-2");
        ForwardingRulesActivity again = list();
        // A newly built list reads the stored state, so a checked switch there proves the platform
        // kept the change.
        assertTrue(((SwitchCompat) Dir.rowOf(again.findViewById(R.id.forwardingRulesFragment), "Everything to my mobile").findViewById(R.id.forwarding_switch)).isChecked());

        // The row of the first list is still usable after the second list was built, and it starts
        // the rule form.
        mobile.performClick();
        Intent open = Flow.nextScreen(a);
        Parcel parcel = Parcel.obtain();
        open.writeToParcel(parcel, 0); // as the system passes it on: the rule (with its matchings) must serialise
        parcel.recycle();
        // The rule arrives through the intent, and the form shows its name and the other-contact
        // destination.
        ForwardingRuleDetailActivity d = detail(open);
        assertEquals("Everything to my mobile", ((EditText) d.findViewById(R.id.edit_text_forwarding_name)).getText().toString());
        assertTrue(((RadioButton) d.findViewById(R.id.other_contact)).isChecked());
    }

    /** A new rule from the add button; the form's checks keep a rule without name or with a bad number. */
    @Test
    public void createARule() throws Exception {
        Dir.login("alice", "alice-pw1");
        ForwardingRulesActivity a = list();
        a.findViewById(R.id.button_add_forwarding).performClick();
        ForwardingRuleDetailActivity d = detail(Flow.nextScreen(a));
        // Saving with an empty name must show the name error popup and keep the form open.
        d.findViewById(R.id.save).performClick();
        Flow.until("the name asked", () -> d.getString(R.string.forwarding_activity_error_label).equals(Dir.popupText()));
        ((EditText) d.findViewById(R.id.edit_text_forwarding_name)).setText("Busy to my colleague");
        check(d, R.id.busy);
        check(d, R.id.other_contact);
        ((EditText) d.findViewById(R.id.edit_text_where_other_contact)).setText("not a number");
        d.findViewById(R.id.save).performClick();
        Flow.until("the number refused", () -> d.getString(R.string.forwarding_activity_error_whereNumber).equals(Dir.popupText()));
        // A rejected number leaves the form open, so the user can correct it.
        assertFalse(d.isFinishing());
        ((EditText) d.findViewById(R.id.edit_text_where_other_contact)).setText("+3220001003");
        d.findViewById(R.id.save).performClick();
        // A valid form closes right after the save click, before the POST is awaited.
        assertTrue(d.isFinishing());
        Dir.awaitRequest("POST " + FORWARDING);
        Flow.until("the new list", () -> rules() == 3);
        ForwardingRule made = Arrays.stream(EventBus.getDefault().getStickyEvent(ForwardingRules.class).results)
                .filter(r -> "Busy to my colleague".equals(r.label)).findFirst().get();
        // The codes the form writes for the busy and other-contact choices, with the untouched
        // caller choice giving the filter value asserted below.
        assertEquals("OB", made.forwardType);
        assertEquals("+3220001003", made.destination);
        assertEquals("A", made.filter);
        // A freshly opened list also shows the third rule, not just the sticky event.
        assertEquals(3, labels(list()).size());
    }

    /** The caller typed for a specific caller is saved after another choice and back, not retyped. */
    @Test
    public void specificCallerKeptOnReturn() throws Exception {
        Dir.login("alice", "alice-pw1");
        ForwardingRuleDetailActivity d = detail(new Intent());
        ((EditText) d.findViewById(R.id.edit_text_forwarding_name)).setText("Bob to voicemail");
        check(d, R.id.call_specific);
        ((EditText) d.findViewById(R.id.edit_text_which_call_number)).setText("1002");
        check(d, R.id.call_all);
        check(d, R.id.call_specific);
        check(d, R.id.voicemail);
        d.findViewById(R.id.save).performClick();
        Dir.awaitRequest("POST " + FORWARDING);
        Flow.until("the new list", () -> rules() == 3);
        assertTrue(Arrays.stream(EventBus.getDefault().getStickyEvent(ForwardingRules.class).results)
                .anyMatch(r -> "Bob to voicemail".equals(r.label) && "1002".equals(r.specificCaller)));
    }

    /** Update a rule's name and destination; delete it after confirming. */
    @Test
    public void updateThenDeleteARule() throws Exception {
        Dir.login("alice", "alice-pw1");
        ForwardingRulesActivity a = list();
        Dir.rowOf(a.findViewById(R.id.forwardingRulesFragment), "No answer to voicemail").performClick();
        ForwardingRuleDetailActivity d = detail(Flow.nextScreen(a));
        // The stored rule opens with voicemail and no-answer already selected.
        assertTrue(((RadioButton) d.findViewById(R.id.voicemail)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.no_answer)).isChecked());
        ((EditText) d.findViewById(R.id.edit_text_forwarding_name)).setText("No answer to reception");
        check(d, R.id.receptionist);
        check(d, R.id.second_30);
        d.findViewById(R.id.save).performClick();
        Dir.awaitRequest("PUT " + FORWARDING + "/FWD-1");
        Flow.until("the new name", () -> labels(list()).contains("No answer to reception"));
        // The second entry of the sticky results is taken as the changed rule; only its
        // destination and delay are checked here, not its label.
        ForwardingRule changed = EventBus.getDefault().getStickyEvent(ForwardingRules.class).results[1];
        assertEquals("ENT_RCPT", changed.destination);
        // The second_30 choice is expected to give a stored delay of 30000.
        assertEquals(30000, changed.noAnswerForwardingDelay);

        // The form for deletion is built directly from the changed rule, with no list in between.
        ForwardingRuleDetailActivity del = detail(new Intent().putExtra("fwdObject", changed));
        shadowOf(del).clickMenuItem(R.id.item_delete_forwarding_rules);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text names the rule being deleted, filled into the dialog's string.
        assertEquals(del.getString(R.string.forwarding_dialog_delete_text, "No answer to reception"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form closes once deletion is confirmed, and only then is the DELETE awaited.
        Flow.until("the screen closed", del::isFinishing);
        Dir.awaitRequest("DELETE " + FORWARDING + "/FWD-1");
        Flow.until("the rule gone", () -> labels(list()).equals(Arrays.asList("Everything to my mobile")));
    }

    /** A rule set above the user (or a service rule) is shown read-only, under its shown name. */
    @Test
    public void readOnlyRule() throws Exception {
        Dir.login("alice", "alice-pw1");
        // A rule inherited from the enterprise scope, with no label of its own.
        // computeDisplayLabel fills in the displayLabel that the form must show.
        ForwardingRule rule = new Gson().fromJson("{\"restUri\":\"v2/mobile/config/Forwarding/FWD-9\",\"forwardingID\":\"FWD-9\",\"activated\":true,"
                + "\"filter\":\"X\",\"destination\":\"ENT_RCPT\",\"forwardType\":\"AL\",\"parentScope\":\"enterprise\"}", ForwardingRule.class);
        ForwardingRuleConverter.computeDisplayLabel(rule);
        ForwardingRuleDetailActivity d = detail(new Intent().putExtra("fwdObject", rule));
        // A read-only rule hides save and shows the explanatory text, with the destination given
        // through its converter label.
        assertEquals(View.GONE, d.findViewById(R.id.save).getVisibility());
        assertEquals(rule.displayLabel, ((TextView) d.findViewById(R.id.forwarding_name)).getText().toString());
        assertEquals(ForwardingRuleConverter.getForwardingDestinationLabel(d, "ENT_RCPT"), ((TextView) d.findViewById(R.id.forwarding_where)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.not_allowed_text).getVisibility());
    }

    /** The destination field proposes directory contacts as one types. */
    @Test
    public void destinationAutocomplete() throws Exception {
        Dir.login("alice", "alice-pw1");
        ForwardingRuleDetailActivity d = detail(new Intent());
        check(d, R.id.other_contact);
        AutoCompleteTextView where = d.findViewById(R.id.edit_text_where_other_contact);
        where.setText("car");
        Flow.until("a proposal", () -> where.getAdapter() != null && where.getAdapter().getCount() == 1);
        assertTrue(Flow.requests().contains("GET /restletrouter/v2/mobile/directory/all/contacts"));
        // The adapter's items are Contact objects, and the single match carries the expected
        // display name.
        assertEquals("Carol Dubois", ((Contact) where.getAdapter().getItem(0)).displayName);
    }
}
