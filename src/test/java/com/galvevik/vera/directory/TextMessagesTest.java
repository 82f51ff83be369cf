/*
 * Robolectric tests drive the chat-thread list and the thread detail screen against the platform
 * server started by PlatformTestRunner. Fetches, pushes and event deliveries all land after the
 * triggering call, so each step waits with Flow.until instead of asserting at once. The shared
 * helpers thread and messages turn an Intent into a running detail screen and read its message
 * bodies back. Checks cover both the views and the request lines recorded by Flow.requests.
 */
package com.galvevik.vera.directory;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.IstraChatDetailActivity;
import com.galvevik.vera.activities.IstraChatsActivity;
import com.galvevik.vera.models.TextMessages;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text messages: thread list, a thread (and its push), an instant message, an SMS. */
@RunWith(PlatformTestRunner.class)
public class TextMessagesTest {

    /**
     * Builds and fully sets up a detail screen; an intent taken from the list already names its
     * target, while hand-built intents with only extras get the detail activity class filled in so
     * Robolectric can resolve them.
     */
    static IstraChatDetailActivity thread(Intent intent) {
        if (intent.getComponent() == null) intent.setClass(Flow.app(), IstraChatDetailActivity.class);
        return Robolectric.buildActivity(IstraChatDetailActivity.class, intent).setup().get();
    }

    /**
     * Collects the text of every message_content view in the screen's layout; tests use its size
     * and contents as the visible thread.
     */
    static List<String> messages(IstraChatDetailActivity a) {
        return Dir.texts(Dir.layout(a), R.id.message_content);
    }

    /** The history shows the thread (unread count); it opens on its messages, read now; a reply is sent and shown. */
    @Test
    public void listOpenAndReply() throws Exception {
        Dir.login("bob", "bob-pw22");
        IstraChatsActivity list = Robolectric.buildActivity(IstraChatsActivity.class).setup().get();
        // The list loads asynchronously, so the row is searched for only after its last message
        // text has appeared.
        Flow.until("the thread", () -> Dir.findText(Dir.layout(list), "Can you call me back?") != null);
        View row = Dir.rowOf(list.findViewById(R.id.textMessagesFragment), "Can you call me back?");
        assertEquals("Bob Peeters", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
        row.performClick();
        // getBooleanExtra defaults to true here, so a missing smsOnly extra fails the check below
        // just as a true one would.
        Intent open = Flow.nextScreen(list);
        assertEquals("TH-1", open.getStringExtra("id"));
        assertFalse(open.getBooleanExtra("smsOnly", true));

        IstraChatDetailActivity a = thread(open);
        // the list and the screen get the thread as two deliveries of one post
        Flow.until("the messages and the input", () -> messages(a).size() == 2 && a.findViewById(R.id.im_input_layout).getVisibility() == View.VISIBLE);
        assertTrue(messages(a).containsAll(Arrays.asList("Hello Alice", "Can you call me back?")));
        assertEquals("Bob Peeters", ((TextView) a.findViewById(R.id.label)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.im_input_layout).getVisibility());
        // Refetching the first page (50 items from offset 0) replaces the sticky TextMessages
        // event, whose first thread must now report zero unread because it was opened.
        TextMessages.fetchHistory(Flow.app(), 50, 0);
        Flow.until("the thread read", () -> EventBus.getDefault().getStickyEvent(TextMessages.class).items[0].unreadMessageCount == 0);

        ((EditText) a.findViewById(R.id.im_edit_text)).setText("   ");
        // A whitespace-only text is sent first; the single InstantMessage POST counted at the end
        // shows it was dropped.
        a.findViewById(R.id.sendIM_button).performClick();
        ((EditText) a.findViewById(R.id.im_edit_text)).setText("  On my way ");
        a.findViewById(R.id.sendIM_button).performClick();
        // The field is cleared right after the click, before the send completes.
        assertEquals("", ((EditText) a.findViewById(R.id.im_edit_text)).getText().toString());
        // The reply is shown trimmed: "  On my way " appears as "On my way", taking the message
        // count from 2 to 3.
        Flow.until("the reply shown", () -> messages(a).contains("On my way"));
        assertEquals(3, messages(a).size());
        assertEquals(1, Flow.requests().stream().filter("POST /restletrouter/v2/mobile/messaging/InstantMessage"::equals).count());
    }

    /** Error path: a success answer without a page (empty body) is told as a failure. */
    @Test
    public void emptyThreadListAnswerIsTold() throws Exception {
        Dir.login("bob", "bob-pw22");
        // Makes the server answer this PUT with the body "null", a success carrying no page.
        Flow.platform("PUT", "/restletrouter/v2/mobile/history/ChatThread", "null");
        IstraChatsActivity list = Robolectric.buildActivity(IstraChatsActivity.class).setup().get();
        Flow.popup(list.getString(R.string.error_dialog_500));
    }

    /** From a contact card: a first message to someone without a thread starts one; a push brings the other side's page. */
    @Test
    public void firstMessageToAContact() throws Exception {
        Dir.login("bob", "bob-pw22");
        // The intent carries a user id and number rather than a thread id, so the screen starts
        // with an empty thread and the IM input.
        IstraChatDetailActivity a = thread(new Intent().putExtra("id", "IUser-1003").putExtra("number", "1003")
                .putExtra("smsOnly", false).putExtra("title", "Carol Dubois"));
        Flow.until("the empty thread", () -> a.findViewById(R.id.im_input_layout).getVisibility() == View.VISIBLE);
        assertEquals("Carol Dubois", ((TextView) a.findViewById(R.id.label)).getText().toString());
        ((EditText) a.findViewById(R.id.im_edit_text)).setText("Hello Carol");
        a.findViewById(R.id.sendIM_button).performClick();
        Dir.awaitRequest("POST /restletrouter/v2/mobile/messaging/InstantMessage");
        Flow.until("the message in its thread", () -> messages(a).equals(Arrays.asList("Hello Carol")));

        // The first send is expected to create a thread and fetch it; that fetch path ends in the
        // new thread id, which the push below names.
        String made = Flow.requests().stream().filter(r -> r.startsWith("GET /restletrouter/v2/mobile/history/ChatThread/TH-")).findFirst().get();
        // Only requests made after this index count, so the earlier fetch cannot satisfy the wait
        // for a refetch.
        int before = Flow.requests().size();
        Flow.push("type", "L", "name", "ChatThreadDetailL", "threadID", made.substring(made.lastIndexOf('/') + 1));
        Flow.until("the thread fetched again", () -> Flow.requests().subList(before, Flow.requests().size()).contains(made));
        // After the refetch settles the page must still hold exactly the one sent message, neither
        // dropped nor shown twice.
        Flow.settle();
        assertEquals(Arrays.asList("Hello Carol"), messages(a));
    }

    /** A thread with a number only offers the SMS app, on that number. */
    @Test
    public void smsThread() throws Exception {
        Dir.login("bob", "bob-pw22");
        ComponentName sms = new ComponentName("sms.app", "sms.app.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("smsto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Flow.app().getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(Flow.app().getPackageManager()).addIntentFilterForActivity(sms, filter);
        IstraChatDetailActivity a = thread(new Intent().putExtra("id", "+32499123456").putExtra("number", "+32499123456")
                .putExtra("smsOnly", true).putExtra("title", "+32499123456"));
        Flow.until("the SMS input", () -> a.findViewById(R.id.sms_input_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.im_input_layout).getVisibility());
        ((ViewGroup) a.findViewById(R.id.sms_input_layout)).getChildAt(0).performClick();
        Intent sent = Flow.nextScreen(a);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The "+" of the number is percent-encoded as %2B in the smsto URI.
        assertEquals("smsto:%2B32499123456", sent.getDataString());
    }
}
