package com.galvevik.vera.directory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.models.UserProfile;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.until;
import static org.robolectric.Shadows.shadowOf;

/** Login and looking helpers of the directory tests (waiting: Flow). */
final class Dir {

    private Dir() {
    }

    static void awaitRequest(String request) throws Exception {
        until(request, () -> Flow.sent(request));
    }

    /** Logged in (by user, as the login screen does), profile known. */
    static void login(String user, String password) throws Exception {
        Flow.freshProcess();
        Flow.login(user, password);
        if (user.equals("bob")) Flow.login(user, "246810"); // bob's second step: the pin code sent by SMS
        UserProfile.fetch(app(), true);
        until("the profile", () -> UserProfile.getCurrent() != null);
    }

    /** Nothing but permission requests started by the activity. */
    static boolean nothingStarted(Activity activity) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) return false;
        }
        return true;
    }

    /** Text of the latest popup shown, or null. */
    static String popupText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Lays the screen out (a phone's size), so that lists make their rows. */
    static View layout(Activity activity) {
        View root = root(activity);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown view with this text, or null. */
    static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Texts of the shown views with this id. */
    static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        collect(view, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, out);
        }
    }

    /** The row (child of a list) that shows this text. */
    static View rowOf(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (findText(group.getChildAt(i), text) != null) return group.getChildAt(i);
        }
        throw new AssertionError("No row shows " + text);
    }
}
