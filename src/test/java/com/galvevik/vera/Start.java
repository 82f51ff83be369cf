package com.galvevik.vera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.app.Dialog;

import com.galvevik.vera.activities.LoginActivity;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Starts the platform stand-in (through PlatformTestRunner),
 * lets Robolectric create App from the manifest, launches the launcher activity, prints the text
 * the screen shows and saves a PNG of it under target/start/. With -Dstart.user and
 * -Dstart.password it then logs in from that screen and shows the next screen the same way (with
 * -Dstart.pin, the second step's code is then typed and sent the same way);
 * -Dstart.click=id1,id2,... then clicks the views of those ids one after the other, each on the
 * screen the previous click led to.
 * Run: mvn -q test -Dtest=Start [-Dstart.user=alice -Dstart.password=alice-pw1] [-Dstart.pin=...] [-Dstart.click=...]
 */
@RunWith(PlatformTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private ActivityController<? extends Activity> controller;
    private Activity current;

    @Test
    public void start() throws Exception {
        playsWavFiles();
        controller = Robolectric.buildActivity(LoginActivity.class).setup().windowFocusChanged(true);
        current = controller.get();
        Flow.settle();
        show("login");
        String user = System.getProperty("start.user");
        if (user != null) {
            ((EditText) current.findViewById(R.id.username)).setText(user);
            ((EditText) current.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
            click("login_button");
        }
        String pin = System.getProperty("start.pin");
        if (pin != null) { // the second step's code (bob: sent by SMS)
            ((EditText) current.findViewById(R.id.pin_code)).setText(pin);
            click("login_button");
        }
        String steps = System.getProperty("start.click", "");
        for (String id : steps.split(",")) {
            if (!id.trim().isEmpty()) click(id.trim());
        }
    }

    /** Clicks the view of that id on the current screen, then shows the screen it leads to. */
    private void click(String idName) throws Exception {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = id == 0 ? null : current.findViewById(id);
        if (view == null) {
            System.out.println("(no view " + idName + " on " + current.getClass().getSimpleName() + ")");
            return;
        }
        System.out.println("(click " + idName + ")");
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Flow.settle();
            next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("(asks the system: " + next.getAction() + ")");
                next = null;
            }
            if (ShadowDialog.getLatestDialog() != before) break;
        }
        if (next != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            controller.windowFocusChanged(false).pause().stop();
            controller = Robolectric.buildActivity(screen, next).setup().windowFocusChanged(true);
            current = controller.get();
            Flow.settle();
        }
        show(current.getClass().getSimpleName() + "-" + idName);
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup != null && popup != before && popup.isShowing()) {
            StringBuilder text = new StringBuilder();
            collect(popup.getWindow().getDecorView(), text);
            System.out.println("== popup ==\n" + text);
        }
    }

    private void show(String name) throws Exception {
        Activity activity = current;
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + text);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png.getPath() + ")");
    }

    /** The host's media player, which Robolectric leaves out: a WAV file lasts as long as its header says. */
    public static void playsWavFiles() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                byte[] h = new byte[44];
                try (DataInputStream in = new DataInputStream(new FileInputStream(Uri.parse((String) f.get(source)).getPath()))) {
                    in.readFully(h);
                }
                ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence s = tv.getText().length() > 0 || !(tv instanceof EditText) ? tv.getText() : "[" + tv.getHint() + "]";
            if (s != null && s.length() > 0) text.append(s).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
