/*
 * Robolectric tests of the history screen's call-log and voicemail pages and of the call-history
 * editing screen, run against the test platform. Each test starts from a fresh process and a
 * logged-in user, as the dial tests do. history opens the screen at one page. list finds that
 * page's RecyclerView among the fragments. row lays the list out and waits for the row with a
 * name. The tests check the requests sent with Flow.sent and read the voicemail fragment's media
 * player by reflection, through Calls.get.
 */
package com.galvevik.vera.calls;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.Start;
import com.galvevik.vera.activities.CallLogsActivity;
import com.galvevik.vera.activities.HistoryActivity;
import com.galvevik.vera.core.MediaPlayerWrapper;
import com.galvevik.vera.fragments.VoiceMailsFragment;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.notifications.NotificationShower;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call-log tab and the voicemails of the history screen. */
@RunWith(PlatformTestRunner.class)
public class HistoryTest {

    /**
     * The voicemail resource; message ids such as VM-1 are appended as path segments, and content
     * as a further segment.
     */
    private static final String VM = "/restletrouter/v2/mobile/history/Voicemail";

    @Before
    public void start() throws Exception {
        Calls.freshProcess();
        Calls.login("alice", "alice-pw1");
    }

    private static HistoryActivity history(int page) {
        // INIT_PAGE chooses the page the pager shows first.
        Intent intent = new Intent(app(), HistoryActivity.class).putExtra(HistoryActivity.INIT_PAGE, page);
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    /** The list of the page shown. */
    private static RecyclerView list(HistoryActivity history, int page) {
        ViewPager pager = history.findViewById(R.id.history_pager);
        // A fragment is picked by type and a non-null view. The voicemail page matches a
        // VoiceMailsFragment; any other page matches the first fragment with a view that is not
        // one.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            boolean vm = f instanceof VoiceMailsFragment;
            // The fragment's root view is cast to RecyclerView; a layout whose root is something
            // else would throw here.
            if (f.getView() != null && vm == (page == HistoryActivity.PAGE_VOICEMAILS)) return (RecyclerView) f.getView();
        }
        // The pager is used only to describe the failure.
        throw new AssertionError("no page " + page + " in " + pager);
    }

    /**
     * Repeats until a child of the list shows the name in its R.id.name view, and returns that
     * child.
     */
    private static View row(RecyclerView list, String name) throws Exception {
        final View[] found = new View[1];
        Flow.until("the row " + name, () -> {
            // In Robolectric the list creates children only when measured and laid out, so each
            // attempt lays it out at 480 by 1600 pixels. That way items the adapter gained since
            // the last attempt appear, but only rows that fit in that height can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView n = list.getChildAt(i).findViewById(R.id.name);
                if (n != null && name.contentEquals(n.getText())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The call-log tab lists the calls; a row's button calls back. */
    @Test
    public void callLogTabListsAndCallsBack() throws Exception {
        // Both rows appear and the call-log GET was sent. Carol's call button starts an
        // ACTION_CALL intent to tel:1003.
        HistoryActivity history = history(HistoryActivity.PAGE_CALL_LOGS);
        RecyclerView list = list(history, HistoryActivity.PAGE_CALL_LOGS);
        View carol = row(list, "Carol Dubois");
        row(list, "Bob Peeters");
        assertTrue(Flow.sent("GET /restletrouter/v2/mobile/history/CallLog"));
        carol.findViewById(R.id.call_button).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1003", call.getDataString());
    }

    /** The calls page's toolbar action opens the call history; a ticked entry is deleted, then select all clears the rest. */
    @Test
    public void callHistoryEntriesAreDeleted() throws Exception {
        HistoryActivity history = history(HistoryActivity.PAGE_CALL_LOGS);
        // The toolbar action can be absent at first, so the test waits for it before clicking.
        Flow.until("the edit action", () -> history.findViewById(R.id.edit_call_logs) != null);
        history.findViewById(R.id.edit_call_logs).performClick();
        Intent edit = Flow.nextScreen(history);
        assertEquals(CallLogsActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is built from the intent the click started, so it gets the same extras.
        CallLogsActivity logs = Robolectric.buildActivity(CallLogsActivity.class, edit).setup().get();
        RecyclerView list = logs.findViewById(R.id.calllogs_recyclerview);
        // Clicking the row ticks it for deletion; the delete button then asks for confirmation.
        row(list, "Bob Peeters").performClick();
        logs.findViewById(R.id.button_delete_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two entries are left after Bob's is removed.
        Flow.until("Bob's entry deleted", () -> list.getAdapter().getItemCount() == 2);
        row(list, "Carol Dubois");
        // Select all followed by a confirmed delete empties the history, and the screen then
        // finishes.
        logs.findViewById(R.id.select_all_items_label).performClick();
        logs.findViewById(R.id.button_delete_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until("the history cleared", logs::isFinishing);
    }

    /** Select all deletes the entries loaded; one the list has not loaded stays. */
    @Test
    public void selectAllKeepsEntriesNotLoaded() throws Exception {
        // The screen is built without an intent. The entry Dan is added on the platform only after
        // Bob's row is loaded, so the list has not fetched it when select all runs.
        CallLogsActivity logs = Robolectric.buildActivity(CallLogsActivity.class).setup().get();
        RecyclerView list = logs.findViewById(R.id.calllogs_recyclerview);
        row(list, "Bob Peeters");
        Flow.platform("POST", "/restletrouter/v2/mobile/history/CallLog", "{\"callHistoryId\":\"CH-9\",\"remoteLabel\":\"Dan\",\"remoteNumber\":\"1009\"}");
        logs.findViewById(R.id.select_all_items_label).performClick();
        logs.findViewById(R.id.button_delete_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the loaded entries were deleted, so Dan is found afterwards as the single entry.
        row(list, "Dan");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Voicemails listed, a row expands, calls back (origin 512); the tab clears its notification. */
    @Test
    public void voicemailListExpandsAndCallsBack() throws Exception {
        // An unread-voicemail notification is posted first, so the test can see opening the
        // voicemail page remove it.
        NotificationShower.showNotificationChannelMessage(NotificationShower.ID_UNREAD_VM, "vm", "1 voicemail", new Intent());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationShower.ID_UNREAD_VM));

        HistoryActivity history = history(HistoryActivity.PAGE_VOICEMAILS);
        Flow.until("the voicemail notification removed", () -> shadowOf(nm).getNotification(NotificationShower.ID_UNREAD_VM) == null);
        RecyclerView list = list(history, HistoryActivity.PAGE_VOICEMAILS);
        View carol = row(list, "Carol Dubois");
        // This row's name view shows a number, not a name.
        View other = row(list, "+3230000001");
        // Collapsed rows hide the number and details. A click shows the details, while the
        // duration stays hidden.
        assertEquals(View.GONE, carol.findViewById(R.id.phone_number).getVisibility());
        assertEquals(View.GONE, carol.findViewById(R.id.details_layout).getVisibility());
        carol.performClick();
        assertEquals(View.VISIBLE, carol.findViewById(R.id.details_layout).getVisibility());
        assertEquals(View.GONE, carol.findViewById(R.id.duration).getVisibility());

        // Pending work runs before GSM call-back is turned on, so the call-back below goes through
        // the platform: a POST and a call to 1003 in any state.
        Flow.settle();
        Settings.setGSMCallBackActivated(app(), true);
        carol.findViewById(R.id.call_button).performClick();
        Flow.until("the call back set up", () -> Flow.sent("POST " + Calls.CALLS));
        Call line = Calls.awaitCall("1003", 0);
        assertNotNull(line);
        assertNotNull(other);
    }

    /** Playing downloads the message's audio (its own length), marks it read and plays it; unchecking pauses. */
    @Test
    public void voicemailPlaysAndIsMarkedRead() throws Exception {
        Start.playsWavFiles();
        HistoryActivity history = history(HistoryActivity.PAGE_VOICEMAILS);
        View carol = row(list(history, HistoryActivity.PAGE_VOICEMAILS), "Carol Dubois");
        carol.performClick();
        // The play control is a CheckBox, whose checked state follows play and pause.
        CheckBox play = carol.findViewById(R.id.play_button);
        play.performClick();
        assertTrue(play.isChecked());
        // Playing fetches the message's content and sends a PUT to the message, which marks it
        // read.
        Flow.until("the audio fetched", () -> Flow.sent("GET " + VM + "/VM-1/content"));
        Flow.until("marked read", () -> Flow.sent("PUT " + VM + "/VM-1"));
        Object fragment = history.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof VoiceMailsFragment).findFirst().get();
        // The player is the fragment's private mPlayer field, read through reflection.
        MediaPlayerWrapper player = (MediaPlayerWrapper) Calls.get(fragment.getClass(), "mPlayer", fragment);
        Flow.until("playing", player::isPlaying);
        // Both the player and the seek bar take the length of the message's own audio, 12000.
        assertEquals(12000, player.getDuration());
        assertEquals(12000, ((SeekBar) carol.findViewById(R.id.seek_bar)).getMax());
        play.performClick();
        assertFalse(play.isChecked());
    }

    /** After a message whose audio fails to load, the one played before plays again. */
    @Test
    public void voicemailPlaysAgainAfterOneFailsToLoad() throws Exception {
        Start.playsWavFiles();
        // Setting the player's source to the file VM-2.wav in the app's files directory throws
        // this IOException, so that message's audio fails to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.fromFile(new File(app().getFilesDir(), "VM-2.wav"))), new IOException("unreadable"));
        HistoryActivity history = history(HistoryActivity.PAGE_VOICEMAILS);
        RecyclerView list = list(history, HistoryActivity.PAGE_VOICEMAILS);
        // Carol's message plays first.
        CheckBox play = row(list, "Carol Dubois").findViewById(R.id.play_button);
        play.performClick();
        Object fragment = history.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof VoiceMailsFragment).findFirst().get();
        MediaPlayerWrapper player = (MediaPlayerWrapper) Calls.get(fragment.getClass(), "mPlayer", fragment);
        // as a device's player: a call in the wrong state is an error, not a no-op
        shadowOf((MediaPlayer) Calls.get(MediaPlayerWrapper.class, "mMediaPlayer", player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Flow.until("playing", player::isPlaying);
        // Starting the other message stops playback, and its load fails.
        row(list, "+3230000001").findViewById(R.id.play_button).performClick();
        Flow.until("the other message tried", () -> !player.isPlaying());
        // A new click on Carol's control must bring playback back even after the failed load.
        play.performClick();
        Flow.until("playing again", player::isPlaying);
    }

    /** Share sends the downloaded audio through the app's file provider. */
    @Test
    public void voicemailIsShared() throws Exception {
        HistoryActivity history = history(HistoryActivity.PAGE_VOICEMAILS);
        View carol = row(list(history, HistoryActivity.PAGE_VOICEMAILS), "Carol Dubois");
        carol.performClick();
        // The share button is in the expanded details, hence the click on the row first.
        carol.findViewById(R.id.send_to_email_button).performClick();
        Intent chooser = Flow.nextScreen(history);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose EXTRA_STREAM holds the audio's content
        // URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri audio = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", audio.getScheme());
        // Reading one byte through the content resolver shows the URI resolves to an existing,
        // non-empty file. freshProcess clears FileProvider's cached paths, so the URI resolves
        // against this test's directories.
        assertTrue(app().getContentResolver().openInputStream(audio).read() >= 0);
    }

    /** Delete asks first, then removes the message from the platform and the list. */
    @Test
    public void voicemailIsDeleted() throws Exception {
        // The delete asks first; the positive button sends the DELETE for VM-1.
        HistoryActivity history = history(HistoryActivity.PAGE_VOICEMAILS);
        RecyclerView list = list(history, HistoryActivity.PAGE_VOICEMAILS);
        View carol = row(list, "Carol Dubois");
        carol.performClick();
        carol.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until("the delete", () -> Flow.sent("DELETE " + VM + "/VM-1"));
        // The list drops to one row, the message shown by number.
        Flow.until("the row gone", () -> list.getAdapter().getItemCount() == 1);
        row(list, "+3230000001");
    }
}
