/*
 * Robolectric tests of the chat settings and device screens. Each test starts from ready() and
 * waits with until() on both the screens and the server's state. exportAndImportRoomKeys is one
 * ordered story. It sends an encrypted message and exports the room keys under a password. It then
 * moves to a new phone that cannot read the message, imports the exported bytes and expects the
 * plaintext back. The other two tests turn on hiding of system messages, and delete devices from
 * the devices screen.
 */
package com.galvevik.vera.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.*;
import com.galvevik.vera.core.mtrx.*;
import com.galvevik.vera.models.mtrx.MtrxMessage;

import org.junit.*;
import org.matrix.androidsdk.rest.model.Event;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.nextScreen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1600dp screen height applies to every test in the class; manageDevices reads rows as
 * RecyclerView children, which exist only once laid out.
 */
@Config(qualifiers = "h1600dp")
public class KeysTest extends ChatTest {

    /**
     * Waits until the front dialog is a showing AlertDialog, types pw into the EditText found in
     * its window and confirms; the export prompt and both import attempts all go through here.
     */
    private static void password(String pw) throws Exception {
        until("the password prompt", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        find(dialog().getWindow().getDecorView(), EditText.class, null).setText(pw);
        confirm();
    }

    /** Chat settings from the settings screen; export the room keys; on a new phone an encrypted message is read after the import. */
    @Test
    public void exportAndImportRoomKeys() throws Exception {
        ready();
        SettingsActivity settings = screen(SettingsActivity.class);
        // The entry is clicked only after it becomes visible.
        until("the chat settings entry", () -> settings.findViewById(R.id.settings_messages).getVisibility() == View.VISIBLE);
        click(settings, R.id.settings_messages);
        // This intent is kept and reused to open the chat settings screen again after the room
        // exists and again on the new phone.
        Intent chatSettings = nextScreen(settings);
        assertEquals(MtrxGlobalsSettingsActivity.class.getName(), chatSettings.getComponent().getClassName());

        // The algorithm argument asks for Megolm encryption, so the message below must be stored
        // as ciphertext.
        String roomId = hs().createRoom(myToken(), "Secret", null, "private", null, null, "private_chat", false,
                "m.megolm.v1.aes-sha2", null, null);
        room(roomId);
        MtrxRoomMessagesActivity a = open(roomId);
        type(a, "secret plan");
        // Polls the last event of the room until it has the encrypted event type; the next
        // assertion then checks that the plaintext does not appear in its content.
        until("sent encrypted", () -> {
            Event e = last(myToken(), roomId);
            return e != null && Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(e.type);
        });
        assertFalse(last(myToken(), roomId).content.toString().contains("secret plan"));

        // The export writes into the public Downloads folder, so storage permission is granted
        // before the export button is clicked.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MtrxGlobalsSettingsActivity s = screen(MtrxGlobalsSettingsActivity.class, chatSettings);
        click(s, R.id.settings_export_keys);
        password("file-pw");
        String fileName = s.getString(R.string.mxown_settings_keys_file_name);
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // The file is read only after a popup naming it has appeared.
        popup(fileName);
        byte[] keys = Files.readAllBytes(exported.toPath());
        // The header of the Matrix key export format shows that the file holds exported session
        // data.
        assertTrue(new String(keys, "UTF-8").contains("BEGIN MEGOLM SESSION DATA"));

        // The new phone is left waiting for manual passphrase verification and then skips it, so
        // it has no keys and the message must show as TYPE_ENCRYPTED.
        newPhone(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        MtrxKeys.skip();
        until("ready", MtrxControl::isReady);
        MtrxRoomMessagesActivity b = open(roomId);
        until("the message unreadable", () -> !messages(b).isEmpty() && messages(b).get(messages(b).size() - 1).type == MtrxMessage.TYPE_ENCRYPTED);

        MtrxGlobalsSettingsActivity s2 = screen(MtrxGlobalsSettingsActivity.class, chatSettings);
        click(s2, R.id.settings_import_keys);
        // The import starts a picker for a result; its intent is kept so the same picked file can
        // be delivered twice.
        Intent pick = shadowOf(s2).getNextStartedActivityForResult().intent;
        Uri uri = picked("keys.txt", keys);
        shadowOf(s2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The wrong password must give the import error popup; after dismissing it, the same URI
        // is delivered again and the right password succeeds.
        password("wrong-pw");
        popup(s2.getString(R.string.mxown_settings_import_error));
        dialog().dismiss();
        shadowOf(s2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        password("file-pw");
        popup(s2.getString(R.string.mxown_settings_import_done));

        // A fresh room screen is opened so the history is rendered with the imported keys.
        MtrxRoomMessagesActivity c = open(roomId);
        until("the message read", () -> bodies(c).contains("secret plan"));
    }

    /** Hiding the system messages removes the membership rows of a room. */
    @Test
    public void hideSystemMessages() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Members come and go", false);
        hs().send(bob, roomId, "m.room.message", text("welcome"));
        MtrxRoomMessagesActivity a = open(roomId);
        // Passes once at least one TYPE_SYSTEM row exists, so the later check proves that rows
        // were removed, not that none were ever shown.
        until("membership rows", () -> {
            for (MtrxMessage m : messages(a)) if (m.type == MtrxMessage.TYPE_SYSTEM) return true;
            return false;
        });
        MtrxGlobalsSettingsActivity s = screen(MtrxGlobalsSettingsActivity.class);
        ((SwitchCompat) s.findViewById(R.id.settings_hide_system_messages)).setChecked(true);
        // The room is opened again after the switch; waiting for "welcome" makes sure the history
        // has loaded before any row is checked.
        MtrxRoomMessagesActivity b = open(roomId);
        until("history", () -> bodies(b).contains("welcome"));
        for (MtrxMessage m : messages(b)) assertNotEquals(MtrxMessage.TYPE_SYSTEM, m.type);
    }

    /** The devices of the account; another one is deleted, this one cannot be. */
    @Test
    public void manageDevices() throws Exception {
        ready();
        // A second password login to the same account adds a device whose id is expected on the
        // devices screen.
        String other = hs().login(HOST, "m.login.password", "vera_1001_V1", "alice-chat").deviceId;
        MtrxDevicesActivity d = screen(MtrxDevicesActivity.class);
        // Both rows are present once the other device's id and the current-device label are shown.
        until("two devices", () -> shown(d).contains(other) && shown(d).contains(d.getString(R.string.mxown_device_current)));
        View otherRow = null, mineRow = null;
        RecyclerView rv = d.findViewById(R.id.devices_list);
        // Each row's texts are joined with "|"; a row containing the other device's id is that
        // device's row, and any other row counts as this phone's row.
        for (int i = 0; i < rv.getChildCount(); i++) {
            String t = String.join("|", texts(rv.getChildAt(i)));
            if (t.contains(other)) otherRow = rv.getChildAt(i); else mineRow = rv.getChildAt(i);
        }
        click(otherRow, R.id.device_delete);
        confirm();
        // Waits for the server to list one device and for the screen to drop the deleted row.
        until("deleted", () -> hs().deviceIds(ALICE).size() == 1 && !shown(d).contains(other));
        // The list is read again after the deletion; its only remaining child is this phone's row.
        mineRow = ((RecyclerView) d.findViewById(R.id.devices_list)).getChildAt(0);
        click(mineRow, R.id.device_delete);
        confirm();
        // Deleting the current device must end in the error popup, with the server still listing
        // one device.
        popup(d.getString(R.string.mtrx_device_error_current));
        assertEquals(1, hs().deviceIds(ALICE).size());
    }
}
