/*
 * Robolectric tests of sending and viewing media in a room shared with BOB: a cropped picture, a
 * text file and an audio message that is played. Each test drives the room screen and hands the
 * picked content back through receiveResult. It then checks the last event that BOB sees, and the
 * uploaded bytes where there are any. The @Before hook makes every media file last 3000 ms, which
 * the seek-bar check in playAnAudioMessage depends on. Faults collects the exceptions that
 * EventBus reports from subscribers while the audio plays.
 */
package com.galvevik.vera.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.*;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.*;
import org.matrix.androidsdk.rest.model.Event;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static com.galvevik.vera.Flow.pass;
import static com.galvevik.vera.Flow.nextScreen;
import static com.galvevik.vera.Flow.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1600dp")
public class MediaTest extends ChatTest {

    @Before
    public void player() {
        // The host plays no sound: every file "plays" 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Builds a 64x48 solid blue PNG; the quality of 100 does not matter because PNG is lossless.
     */
    private static byte[] png() throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns null for a null event or for content without msgtype, so the polling lambdas can run
     * before any message arrives, and "m.image".equals(null) is simply false.
     */
    private static String msgtype(Event e) {
        return e == null || !e.content.getAsJsonObject().has("msgtype") ? null : e.content.getAsJsonObject().get("msgtype").getAsString();
    }

    /** Pick a picture, crop it, send it; the image row opens the full-screen viewer. */
    @Test
    public void sendACroppedPictureAndViewIt() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Pictures", false);
        MtrxRoomMessagesActivity a = open(roomId);
        click(a, R.id.button_image);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(pick);
        // The picture cannot be read before the storage permission is granted.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        Uri locked = Uri.parse("content://" + PickedFiles.AUTHORITY + "/photo.png");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(locked));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // picked stores the PNG and must return the same URI that was already delivered, so after
        // the grant that URI resolves to the picture.
        assertEquals(locked, picked("photo.png", png()));
        // The permission result is replayed by hand with the request code the screen used; the
        // screen must then start the crop screen.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent cropIntent = nextScreen(a);
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = screen(CropImageActivity.class, cropIntent);
        // The crop screen's OK button is found by its text; its result intent is passed back to
        // the room screen as if the crop screen had returned.
        find(crop.getWindow().getDecorView(), Button.class, crop.getString(android.R.string.ok)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        until("image sent", () -> "m.image".equals(msgtype(last(bob, roomId))));
        JsonObject c = last(bob, roomId).content.getAsJsonObject();
        assertTrue(c.get("url").getAsString().startsWith("mxc://"));
        assertNotNull(hs().download(c.get("url").getAsString()));

        view(a, m -> m.type == MtrxMessage.TYPE_IMAGE, R.id.message_image).performClick();
        Intent viewer = nextScreen(a);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        ImageViewerActivity v = screen(ImageViewerActivity.class, viewer);
        // The viewer has loaded the picture once its progress view is GONE, and it must not be
        // finishing.
        until("picture loaded", () -> v.findViewById(R.id.image_viewer_progress).getVisibility() == View.GONE);
        assertFalse(v.isFinishing());
    }

    /** Pick a file, it is sent with its name and type; tapping it offers to open / share it. */
    @Test
    public void sendAFileAndOpenIt() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Files", false);
        MtrxRoomMessagesActivity a = open(roomId);
        click(a, R.id.button_file);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The file button must open a chooser; the picked file's URI is returned as if the chooser
        // had answered.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked("notes.txt", "meeting at ten".getBytes("UTF-8"))));
        until("file sent", () -> "m.file".equals(msgtype(last(bob, roomId))));
        JsonObject c = last(bob, roomId).content.getAsJsonObject();
        // The body carries the file name, and the downloaded bytes must equal the picked text.
        assertEquals("notes.txt", c.get("body").getAsString());
        assertEquals("meeting at ten", new String(hs().download(c.get("url").getAsString()).bytes, "UTF-8"));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(a, m -> m.type == MtrxMessage.TYPE_FILE, R.id.file_name).performClick();
        // Tapping the file name starts a chooser whose EXTRA_INTENT wraps the real open/share
        // intent.
        Intent inner = started(a, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        // The wrapped intent may carry the file as EXTRA_STREAM or as its data, so both are tried.
        if (shared == null) shared = inner.getData();
        // The app's file provider root "files" is its files dir.
        assertEquals("com.example.app.provider", shared.getAuthority());
        assertEquals("files", shared.getPathSegments().get(0));
        // Strips the "/files/" root from the URI path and resolves the rest under the files dir; a
        // path such as "/files/a/notes.txt" becomes filesDir/a/notes.txt.
        File copy = new File(app().getFilesDir(), shared.getPath().substring("/files/".length()));
        assertEquals("meeting at ten", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    /** An audio message is downloaded and played; the row shows its length. */
    @Test
    public void playAnAudioMessage() throws Exception {
        ready();
        String bob = token(BOB);
        String roomId = sharedRoom(bob, "Voice", false);
        // Uploads 8 bytes so that the size of 8 in the message info matches the upload.
        String url = hs().upload(bob, new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0}, "audio/wav", "hello.wav");
        // The duration of 3000 in the message info matches the 3000 ms that the media info
        // provider gives every file.
        JsonObject c = JsonParser.parseString("{\"msgtype\":\"m.audio\",\"body\":\"hello.wav\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"audio/wav\",\"size\":8,\"duration\":3000}}").getAsJsonObject();
        // The screen finds a row by its time (ms): the message is not sent in the same ms as the room's set-up.
        Thread.sleep(5);
        hs().send(bob, roomId, "m.room.message", c);
        MtrxRoomMessagesActivity a = open(roomId);
        Faults faults = new Faults();
        // Registered before the play button is clicked, so exceptions thrown during playback are
        // collected.
        EventBus.getDefault().register(faults);
        Predicate<MtrxMessage> audio = m -> m.type == MtrxMessage.TYPE_AUDIO;
        view(a, audio, R.id.play_button).performClick();
        // A seek bar maximum of 3000 shows that the row took the player's length; the play
        // checkbox must be checked while playing.
        until("the length on the seek bar", () -> ((SeekBar) view(a, audio, R.id.seek_bar)).getMax() == 3000);
        assertTrue(((CheckBox) view(a, audio, R.id.play_button)).isChecked());
        // At the end of the file the row is reset.
        until("the row reset", () -> !((CheckBox) view(a, audio, R.id.play_button)).isChecked()
                && view(a, audio, R.id.player_bar).getVisibility() != View.VISIBLE);
        // Leaves 500 ms for late events after the reset before checking that no subscriber threw.
        pass(500);
        assertTrue("faults of the screen while playing: " + faults.seen, faults.seen.isEmpty());
    }

    /** Exceptions that the screen's event handlers threw (EventBus catches and posts them). */
    public static class Faults {
        /**
         * Filled by onMessageEvent; an empty list at the end means no subscriber threw while the
         * audio played.
         */
        final List<Throwable> seen = new ArrayList<>();

        @Subscribe
        public void onMessageEvent(SubscriberExceptionEvent e) {
            seen.add(e.throwable);
        }
    }
}
