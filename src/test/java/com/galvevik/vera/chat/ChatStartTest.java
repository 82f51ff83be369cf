/*
 * Tests the chat start: logging into the chat server, setting up and restoring the key backup
 * through a passphrase prompt, and resetting a forgotten passphrase. It builds on ChatTest, whose
 * login waits for a given chat state, whose hs() drives the chat server, and whose newPhone logs
 * the same account in as a new device. The two private helpers wait for the prompt dialog, then
 * fill it in and save. Each test then waits on MtrxControl's state or readiness.
 */
package com.galvevik.vera.chat;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.MtrxMainActivity;
import com.galvevik.vera.core.mtrx.MtrxControl;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.galvevik.vera.Flow.until;
import static org.junit.Assert.*;

public class ChatStartTest extends ChatTest {

    /**
     * Waits for the latest dialog to be showing and to hold a passphrase field; a later call may
     * return a new dialog if the app has reopened the prompt.
     */
    private static Dialog prompt() throws Exception {
        until("the passphrase prompt", () -> dialog() != null && dialog().isShowing()
                && dialog().findViewById(R.id.passphrase) != null);
        return dialog();
    }

    private static void answer(Dialog dialog, String passphrase) {
        ((EditText) dialog.findViewById(R.id.passphrase)).setText(passphrase);
        // Only fills in and saves; the caller waits for the outcome, whether the passphrase is
        // accepted or refused.
        click(dialog, R.id.save);
    }

    /** The chat server refuses a password that is not the account's; the chat is left in its error state. */
    @Test
    public void wrongChatPasswordIsRefused() throws Exception {
        // Registers the chat account again on the server with another password, so the app's chat
        // login ends in ERROR and no device is created.
        hs().admin("{\"op\":\"register\",\"user\":\"" + ALICE + "\",\"password\":\"changed-elsewhere\"}");
        login(MtrxControl.State.ERROR);
        assertTrue(hs().deviceIds(ALICE).isEmpty());
    }

    /** Profile -> chat login -> key backup passphrase on the chat home -> ready, rooms listed; then a new phone. */
    @Test
    public void chatHomeSetsUpTheKeyBackupThenListsTheRooms() throws Exception {
        login(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
        assertEquals(1, hs().deviceIds(ALICE).size());
        String bob = token(BOB);
        String team = invited(bob, "Team", false);
        hs().join(myToken(), team);

        ActivityController<MtrxMainActivity> c = Robolectric.buildActivity(MtrxMainActivity.class).setup();
        MtrxMainActivity home = c.get();
        View banner = home.findViewById(R.id.mtrx_main_state);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Dialog dialog = prompt();
        // A blank answer keeps the prompt open. The accepted answer " first words " later unlocks
        // the new phone when given as "first words", so the saved passphrase matches without its
        // outer spaces.
        answer(dialog, "   ");
        assertTrue("blank passphrase keeps the prompt", dialog.isShowing());
        answer(dialog, " first words ");
        until("chat ready", MtrxControl::isReady);
        until("the room listed", () -> shown(home).contains("Team"));
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(dialog.isShowing());

        // Same account on a new phone: the backup exists, its passphrase is asked; a wrong one is refused.
        c.pause().stop().destroy();
        hs().send(bob, team, "m.room.message", text("see you"));
        List<String> firstPhone = hs().deviceIds(ALICE);
        newPhone(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        assertNotEquals(firstPhone, hs().deviceIds(ALICE));
        MtrxMainActivity home2 = screen(MtrxMainActivity.class);
        answer(prompt(), "other words");
        // A wrong passphrase shows the error field and leaves the state at verification.
        until("wrong passphrase told", () -> prompt().findViewById(R.id.passphrase_error).getVisibility() == View.VISIBLE);
        assertEquals(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION, state());
        answer(prompt(), "first words");
        until("chat ready", MtrxControl::isReady);
        until("the room listed with its last message", () -> shown(home2).contains("Team | see you"));
    }

    /** After three wrong passphrases the reset is offered; it drops the server backup and asks for a new passphrase. */
    @Test
    public void forgottenPassphraseIsReset() throws Exception {
        ready();
        newPhone(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        Robolectric.buildActivity(MtrxMainActivity.class).setup();
        // Before each of three wrong answers, reset is not shown; after each one the app opens a
        // new prompt dialog, different from the one just answered, while still waiting for
        // verification.
        for (int i = 0; i < 3; i++) {
            Dialog d = prompt();
            assertNotEquals(View.VISIBLE, d.findViewById(R.id.reset).getVisibility());
            answer(d, "not it " + i);
            until("prompt again", () -> dialog() != d && state() == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        }
        // On the prompt after the third failure, reset must delete the server backup and return to
        // setup, where a new passphrase makes a new backup.
        prompt().findViewById(R.id.reset).performClick();
        until("new passphrase asked", () -> state() == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
        assertNull("old backup deleted", hs().backup(myToken(), null));
        answer(prompt(), "new words");
        until("chat ready", MtrxControl::isReady);
        assertNotNull(hs().backup(myToken(), null));
    }
}
