/*
 * Logs the operator into one ACD group and out of another from the agent screen. For each click it
 * waits for the matching request, then pushes a GroupsL notification and checks the group state.
 * The sticky Groups event on the EventBus is the shared state that group() and the assertions
 * read.
 */
package com.galvevik.vera.directory;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.AcdAgentActivity;
import com.galvevik.vera.models.Groups;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ACD groups (GroupsL) and logging the operator in and out of a group. */
@RunWith(PlatformTestRunner.class)
public class AcdGroupsTest {

    static Groups.GroupSummary group(String label) {
        // Finds a group by its label in the sticky Groups event, returning null when no group has
        // that label.
        for (Groups.GroupSummary g : EventBus.getDefault().getStickyEvent(Groups.class).results) if (label.equals(g.label)) return g;
        return null;
    }

    @Test
    public void loginToAGroupAndBack() throws Exception {
        Dir.login("alice", "alice-pw1");
        AcdAgentActivity a = Robolectric.buildActivity(AcdAgentActivity.class).setup().get();
        Flow.until("the groups", () -> Dir.findText(Dir.layout(a), "Support line") != null);
        assertEquals(1, EventBus.getDefault().getStickyEvent(Groups.class).countGroupsActive);
        View support = Dir.rowOf(a.findViewById(R.id.acd_groups_list), "Support line");
        CompoundButton login = support.findViewById(R.id.acd_group_login);
        login.performClick();
        Dir.awaitRequest("POST /restletrouter/v2/mobile/config/Group/GRP-2/loginUser");
        // The group state below changes only after this GroupsL push, which lifts the count of
        // active groups from 1 to 2.
        Flow.push("type", "L", "name", "GroupsL");
        Flow.until("logged in the group", () -> group("Support line").activeMember && group("Support line").nbLoggedOperators == 1);
        assertEquals(2, EventBus.getDefault().getStickyEvent(Groups.class).countGroupsActive);
        Dir.layout(a);
        assertTrue(((CompoundButton) Dir.rowOf(a.findViewById(R.id.acd_groups_list), "Support line").findViewById(R.id.acd_group_login)).isChecked());

        ((CompoundButton) Dir.rowOf(a.findViewById(R.id.acd_groups_list), "Sales line").findViewById(R.id.acd_group_login)).performClick();
        Dir.awaitRequest("POST /restletrouter/v2/mobile/config/Group/GRP-1/logoutUser");
        Flow.push("type", "L", "name", "GroupsL");
        Flow.until("logged out of the other", () -> !group("Sales line").activeMember);
    }
}
