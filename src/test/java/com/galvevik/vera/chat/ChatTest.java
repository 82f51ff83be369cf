package com.galvevik.vera.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.*;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.core.mtrx.*;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.mtrx.*;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.NavigateTo;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.server.HomeServer;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Predicate;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.pass;
import static com.galvevik.vera.Flow.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the chat tests (waiting: Flow): the chat start (alice in the app), other chat users
 * driven on the chat server, the room screen. Each test ends with a Vera logout, so that nothing of its app keeps
 * running into the next test.
 */
@RunWith(PlatformTestRunner.class)
public abstract class ChatTest {

    static final String HOST = "chat.galvevik.example";
    /** Chat ids as the platform makes them ("vera_<contact>_V1": LinkIstraUtils maps them to IUser-<contact>). */
    static final String ALICE = "@vera_1001_V1:" + HOST;
    static final String BOB = "@vera_1002_V1:" + HOST;
    static final String CAROL = "@vera_1003_V1:" + HOST;

    static MtrxControl.State state() {
        MtrxControl.MtrxState s = EventBus.getDefault().getStickyEvent(MtrxControl.MtrxState.class);
        return s == null ? null : s.state;
    }

    private static int authState() {
        Authentication.State s = EventBus.getDefault().getStickyEvent(Authentication.State.class);
        return s == null ? -1 : s.getState();
    }

    /** Vera login of alice; the next profile event starts the chat; returns once the chat state is this one. */
    static void login(MtrxControl.State until) throws Exception {
        pass(200);
        MtrxControl.logout(); // a chat left by an earlier test of this sandbox
        until("the start-up state", () -> authState() != -1);
        app().getAuthentication().loginByUser("alice", "alice-pw1", null);
        until("logged in", () -> authState() == Authentication.State.STATE_LOGGED_IN);
        UserProfile.fetch(app(), true);
        until("chat state " + until, () -> state() == until);
    }

    /** Alice's chat ready: key backup made with a passphrase. */
    static void ready() throws Exception {
        login(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
        MtrxKeys.createBackup("secret words");
        until("chat ready", MtrxControl::isReady);
    }

    /** The same account on a new phone: nothing saved, a new chat login. */
    static void newPhone(MtrxControl.State until) throws Exception {
        MtrxControl.logout();
        app().getSharedPreferences("mtrx-storage", Context.MODE_PRIVATE).edit().clear().commit();
        MtrxControl.intialize();
        UserProfile.fetch(app(), true);
        until("chat state " + until, () -> state() == until);
    }

    @After
    public void end() throws Exception {
        if (authState() == Authentication.State.STATE_LOGGED_IN) {
            app().getAuthentication().logout();
            until("logged off", () -> authState() == Authentication.State.STATE_LOGGED_OFF);
        }
        MtrxControl.logout();
    }

    static HomeServer hs() {
        return HomeServer.get();
    }

    /** A login of another chat user (its id) on the server: its token. */
    static String token(String userId) throws Exception {
        // the chat accounts the platform stand-in makes (platform-seed.json, chatAccounts)
        String password = userId.equals(BOB) ? "bob-chat" : userId.equals(CAROL) ? "carol-chat" : "alice-chat";
        return hs().login(HOST, "m.login.password", userId, password).token;
    }

    static String myToken() {
        return MtrxControl.getInstance().getMXDataHandler().getCredentials().accessToken;
    }

    static JsonObject text(String body) {
        JsonObject c = new JsonObject();
        c.addProperty("msgtype", "m.text");
        c.addProperty("body", body);
        return c;
    }

    /** A request "METHOD path" that reached the platform stand-in starts so. */
    static boolean seen(String start) {
        List<String> requests = PlatformTestRunner.server().requests;
        synchronized (requests) {
            for (String r : requests) if (r.startsWith(start)) return true;
        }
        return false;
    }

    /** Alice's joined room of this id once her session has it. */
    static MtrxRoom room(String roomId) throws Exception {
        until("room " + roomId, () -> {
            MtrxRooms.fetch(true);
            return MtrxRooms.getRoom(roomId) != null;
        });
        return MtrxRooms.getRoom(roomId);
    }

    /** The other user makes a private room and invites alice. */
    static String invited(String token, String name, boolean encrypted) throws Exception {
        String id = hs().createRoom(token, name, "topic " + name, "private", null, null, "private_chat", false,
                encrypted ? "m.megolm.v1.aes-sha2" : null, "shared", null);
        hs().invite(token, id, ALICE);
        return id;
    }

    /** As invited, and alice joins on the server; returns once alice's app has the room. */
    static String sharedRoom(String token, String name, boolean encrypted) throws Exception {
        String id = invited(token, name, encrypted);
        hs().join(myToken(), id);
        room(id);
        return id;
    }

    static <T extends Activity> T screen(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static <T extends Activity> T screen(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The room a started room screen shows. */
    static String roomOf(Intent roomScreen) {
        assertEquals(MtrxRoomMessagesActivity.class.getName(), roomScreen.getComponent().getClassName());
        return roomScreen.getStringExtra(MtrxRoomMessagesActivity.ROOM_ID);
    }

    /** A file a picker app hands back (content Uri). */
    static Uri picked(String name, byte[] bytes) {
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        Uri uri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + name);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A private field of the object (or of its super classes). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Texts shown by the views under this one, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    static String shown(View view) {
        return String.join(" | ", texts(view));
    }

    static String shown(Activity activity) {
        return shown(activity.getWindow().getDecorView());
    }

    /** The first view under this one that is of this type and shows this text (any text when null). */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown row of the list that holds this text. */
    static View row(RecyclerView list, String text) throws Exception {
        final View[] row = new View[1];
        until("row " + text, () -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                if (shown(list.getChildAt(i)).contains(text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void click(View v, int id) {
        v.findViewById(id).performClick();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    /** The shown dialog, once it holds this text. */
    static Dialog popup(String text) throws Exception {
        until("a popup with " + text, () -> {
            Dialog d = dialog();
            return d != null && d.isShowing() && shown(d.getWindow().getDecorView()).contains(text);
        });
        return dialog();
    }

    /** OK of the alert dialog shown. */
    static void confirm() throws Exception {
        until("a confirmation", () -> dialog() instanceof AlertDialog
                && dialog().isShowing());
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    // ===== the room screen

    /** The screen NavigateTo starts for this room (mode 100). */
    static MtrxRoomMessagesActivity open(String roomId) throws Exception {
        NavigateTo.roomMessagesActivity(app(), roomId);
        return start(nextScreen(app()));
    }

    static MtrxRoomMessagesActivity start(Intent intent) {
        return screen(MtrxRoomMessagesActivity.class, intent);
    }

    /** The rows of the screen (its list of messages and day headers). */
    static List<MtrxMessage> messages(MtrxRoomMessagesActivity a) throws Exception {
        List<MtrxMessage> l = field(a, "mtrxMessageList");
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    static List<String> bodies(MtrxRoomMessagesActivity a) throws Exception {
        List<String> out = new ArrayList<>();
        for (MtrxMessage m : messages(a)) if (m.type == MtrxMessage.TYPE_TEXT || m.type == MtrxMessage.TYPE_TEXT_REPLIED) out.add(m.text);
        return out;
    }

    /** The view of this id in the (scrolled to) row of the last message that matches. */
    static View view(MtrxRoomMessagesActivity a, Predicate<MtrxMessage> which, int viewId) throws Exception {
        RecyclerView list = a.findViewById(R.id.room_messages_list);
        final View[] v = new View[1];
        until("the row", () -> {
            List<MtrxMessage> m = messages(a);
            for (int i = m.size() - 1; i >= 0 && v[0] == null; i--) {
                if (!which.test(m.get(i))) continue;
                list.scrollToPosition(i);
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                if (h != null) v[0] = h.itemView.findViewById(viewId);
                break;
            }
            return v[0] != null;
        });
        return v[0];
    }

    /** Taps the bubble of this text. */
    static void tap(MtrxRoomMessagesActivity a, String body) throws Exception {
        view(a, m -> body.equals(m.text), R.id.user_message).performClick();
    }

    static void type(MtrxRoomMessagesActivity a, String text) {
        ((EditText) a.findViewById(R.id.message_edit_text)).setText(text);
        click(a, R.id.send_message_button);
    }

    /** The room's last event on the server. */
    static Event last(String token, String roomId) throws Exception {
        List<Event> ev = hs().messages(token, roomId, null, 1).events;
        return ev.isEmpty() ? null : ev.get(0);
    }

    static String body(Event e) {
        return e == null || !e.content.getAsJsonObject().has("body") ? null : e.content.getAsJsonObject().get("body").getAsString();
    }
}
