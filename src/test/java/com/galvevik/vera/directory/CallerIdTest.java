/*
 * Checks the caller id from the home card to the management screen. The card shows the current
 * number. Choosing another radio button sends a PUT and updates the sticky CallerId event. The
 * hide switch sends a second PUT, after which the card shows the hidden-number text. The
 * MainActivity built first stays alive so that its card can be checked again at the end.
 */
package com.galvevik.vera.directory;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.CallerIdManagementActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.models.CallerId;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Caller id: the home card, choosing the number shown, hiding it. */
@RunWith(PlatformTestRunner.class)
public class CallerIdTest {

    /**
     * Both changes send this request line, and the hide step counts it to know the second one has
     * been handled.
     */
    static final String PUT = "PUT /restletrouter/v2/mobile/config/CallerId/1001";

    /**
     * Matches a radio button's text exactly and returns null while no button matches yet, so
     * callers can poll for a choice to appear.
     */
    static RadioButton choice(CallerIdManagementActivity a, String text) {
        RadioGroup group = a.findViewById(R.id.group_caller_cli);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton b = (RadioButton) group.getChildAt(i);
            if (text.contentEquals(b.getText())) return b;
        }
        return null;
    }

    static String homeNumber(MainActivity main) {
        View card = main.getSupportFragmentManager().findFragmentById(R.id.callerIdFragment).getView();
        TextView simple = card.findViewById(R.id.simple_phone_number);
        // The card shows the number in one of two views: the simple one when it is shown,
        // otherwise the detailed one.
        return simple.isShown() ? simple.getText().toString() : ((TextView) card.findViewById(R.id.phone_number)).getText().toString();
    }

    @Test
    public void chooseAndHideTheCallerId() throws Exception {
        shadowOf(Flow.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
        Dir.login("alice", "alice-pw1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card shows the number that calls present.
        Flow.until("the caller id card", () -> "+3220001000".equals(homeNumber(main)));
        main.getSupportFragmentManager().findFragmentById(R.id.callerIdFragment).getView().performClick();
        Intent open = Flow.nextScreen(main);
        assertEquals(CallerIdManagementActivity.class.getName(), open.getComponent().getClassName());

        CallerIdManagementActivity a = Robolectric.buildActivity(CallerIdManagementActivity.class, open).setup().get();
        Flow.until("the choices", () -> choice(a, "+3220001001 Direct line") != null);
        // Three choices are offered with the main number checked, and the SMS caller id reads the
        // same-as-above text.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.group_caller_cli)).getChildCount());
        assertTrue(choice(a, "+3220001000 Main number").isChecked());
        assertEquals(a.getString(R.string.cli_same_as_above), ((TextView) a.findViewById(R.id.sms_caller_id_text)).getText().toString());

        // Another number.
        choice(a, "+3220001001 Direct line").performClick();
        Dir.awaitRequest(PUT);
        Flow.until("the new caller id", () -> "+3220001001".equals(EventBus.getDefault().getStickyEvent(CallerId.class).call.callerID));
        Flow.settle();
        assertTrue(choice(a, "+3220001001 Direct line").isChecked());

        // Hidden; the home card says so.
        ((SwitchCompat) a.findViewById(R.id.button_show_hide_caller_id)).setChecked(true);
        // the profile read below must come after the platform kept it (the push would): the second PUT handled
        Flow.until("hidden", () -> EventBus.getDefault().getStickyEvent(CallerId.class).call.hideCallerID
                && Flow.requests().stream().filter(PUT::equals).count() == 2);
        assertEquals("+3220001001", EventBus.getDefault().getStickyEvent(CallerId.class).call.callerID);
        UserProfile.fetch(Flow.app(), true);
        View card = main.getSupportFragmentManager().findFragmentById(R.id.callerIdFragment).getView();
        // Once the number is hidden, the card's phone_username view must both be shown and hold
        // the number-hidden text.
        Flow.until("the card's hidden number", () -> main.getString(R.string.number_hidden)
                .contentEquals(((TextView) card.findViewById(R.id.phone_username)).getText()) && card.findViewById(R.id.phone_username).isShown());
    }
}
