/*
 * Static helpers called by the screens for toolbar titles, the login restart, Glide pictures
 * (round crops or drawn initial badges), the soft keyboard, tap blocking, main-thread posting,
 * fragment swaps, theme colours and call labels. All the title helpers go through setTitleText,
 * where the custom TextView R.id.label takes priority over the action bar title; setupToolBar
 * turns the bar's own title off exactly when that view exists. Both picture helpers get their
 * RequestManager from glide(), which switches to the application context when the screen is
 * finishing. One main-looper Handler, created at class load, backs both runOnUiThread variants.
 */
package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.activities.LoginActivity;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.mtrx.MtrxRoom;

/**
 * UI helpers shared by the screens: toolbar and its title (TextView R.id.label, pick-action text
 * R.id.label_action), keyboard, pictures, main-thread posting, theme colours.
 */
public class Ui {

    /** How long a button stays disabled after a tap, against double taps. */
    private static final long BLOCK_INPUT_MS = 1000L;

    /**
     * Bound to the main looper, so anything posted here runs on the main thread, whichever thread
     * posted it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Makes the toolbar the action bar, with the up arrow and the title in R.id.label. */
    public static void setupToolBar(AppCompatActivity activity, int toolbarId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        // A layout without that toolbar is logged and left with no support action bar.
        if (toolbar == null) {
            Logger.w("No toolbar in " + activity.getLocalClassName());
            return;
        }
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The bar shows its own title only when the layout has no R.id.label; otherwise that
            // view carries the title.
            actionBar.setDisplayShowTitleEnabled(activity.findViewById(R.id.label) == null);
        }
    }

    public static void setupToolBarBackArrowVisible(AppCompatActivity activity, boolean visible) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    public static void setToolbarTitle(Activity activity, int titleRes) {
        setTitleText(activity, activity.getString(titleRes));
    }

    /**
     * Pick mode: title in R.id.label and the pick action (the bundle's PICKABLE_DATA) in
     * R.id.label_action.
     */
    public static void setToolbarTitleAction(Activity activity, Bundle pickableBundle, String title) {
        // A null bundle or a missing PICKABLE_DISPLAY_TAG string means the screen is not in pick
        // mode.
        String action = pickableBundle == null ? null : pickableBundle.getString(ContactsActivity.PICKABLE_DISPLAY_TAG);
        View actionView = activity.findViewById(R.id.label_action);
        if (TextUtils.isEmpty(action)) {
            // Outside pick mode this falls back to the plain title and hides any leftover action
            // text.
            setToolbarTitleAction(activity, title, true);
            return;
        }
        // With an action TextView, both texts are shown. Without one, the action text takes the
        // title's place and title is not shown.
        if (actionView instanceof TextView) {
            ((TextView) actionView).setText(action);
            actionView.setVisibility(View.VISIBLE);
            setTitleText(activity, title);
        } else {
            setTitleText(activity, action);
        }
    }

    /** Shows title; hideAction hides the pick action text (leaving pick mode). */
    public static void setToolbarTitleAction(Activity activity, String title, boolean hideAction) {
        View actionView = activity.findViewById(R.id.label_action);
        if (hideAction && actionView != null) {
            actionView.setVisibility(View.GONE);
        }
        setTitleText(activity, title);
    }

    private static void setTitleText(Activity activity, String title) {
        View label = activity.findViewById(R.id.label);
        // The custom title view takes priority and is made visible in case it was hidden.
        if (label instanceof TextView) {
            ((TextView) label).setText(title);
            label.setVisibility(View.VISIBLE);
            return;
        }
        // Title display is switched on before the text is set, so the text appears even if it had
        // been turned off.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        } else {
            // The cast selects setTitle(CharSequence) rather than the int resource overload.
            activity.setTitle((CharSequence) title);
        }
    }

    /** Opens the login screen as the only screen of the task. */
    public static void showLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every screen already in the task, so back
        // leaves the app instead of returning to one of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** Loads a picture into a round image; the placeholder when there is none or it fails. */
    public static void setImageView(Context context, ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        RequestManager glide = glide(context, imageView);
        if (glide == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // Clearing cancels any request still pending for this view, so a late result from an
            // earlier URL cannot replace the placeholder in a reused row.
            glide.clear(imageView);
            imageView.setImageResource(R.drawable.profile_placeholder);
            return;
        }
        glide.load(url)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.profile_placeholder)
                        .error(R.drawable.profile_placeholder))
                .into(imageView);
    }

    /** Chat avatar: the picture, else a round badge with the name's initial. */
    public static void setMtrxAvatar(Context context, ImageView imageView, String url, String name) {
        if (imageView == null) {
            return;
        }
        RequestManager glide = glide(context, imageView);
        if (glide == null) {
            return;
        }
        // Built before the branch, so one drawable serves as the empty-URL image, the loading
        // placeholder and the error image.
        Drawable initials = initialsDrawable(imageView.getContext(), name);
        if (TextUtils.isEmpty(url)) {
            glide.clear(imageView);
            imageView.setImageDrawable(initials);
            return;
        }
        glide.load(url)
                .apply(RequestOptions.circleCropTransform().placeholder(initials).error(initials))
                .into(imageView);
    }

    public static void setRoomAvatar(Context context, ImageView imageView, MtrxRoom room) {
        if (room == null) {
            setMtrxAvatar(context, imageView, null, null);
        } else {
            // An unnamed room uses its roomId for the badge letter and colour; a null room gets a
            // circle with no letter.
            setMtrxAvatar(context, imageView, room.urlAvatar, TextUtils.isEmpty(room.name) ? room.roomId : room.name);
        }
    }

    /** Glide for the context, or for the view when the context is a screen already gone. */
    private static RequestManager glide(Context context, ImageView imageView) {
        Activity activity = findActivity(context);
        try {
            // A finishing or destroyed screen is swapped for the application context, because
            // Glide refuses loads for a destroyed activity; the request is then not tied to that
            // screen's lifecycle.
            if (activity != null && (activity.isDestroyed() || activity.isFinishing())) {
                return Glide.with(imageView.getContext().getApplicationContext());
            }
            return Glide.with(context != null ? context : imageView.getContext());
        } catch (RuntimeException e) {
            // Any RuntimeException from Glide.with is logged and becomes null, which callers treat
            // as nothing to load.
            Logger.w("Picture not loaded: " + e.getMessage());
            return null;
        }
    }

    private static Activity findActivity(Context context) {
        // Walks down the ContextWrapper chain to the first Activity; reaching a base that is not a
        // wrapper, or null, yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static Drawable initialsDrawable(Context context, String name) {
        // At density 2.625, 48 dp is Math.round(126.0) = 126, so the badge is 126x126 px and the
        // letter size is 56.7.
        int size = dpToPx(context, 48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorPalette.COLORS.getColor(name == null ? "" : name));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String letter = initial(name);
        // A name with no letter or digit gets only the coloured circle.
        if (!letter.isEmpty()) {
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(size * 0.45f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), bounds);
            // Centre alignment handles x; adding half the measured glyph height to the centre
            // places the baseline so the letter sits roughly in the middle.
            canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static String initial(String name) {
        if (name == null) {
            return "";
        }
        // Leading symbols and spaces are skipped: " @ann" gives "A", "#42" gives "4", "--" gives
        // "".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                return String.valueOf(Character.toUpperCase(c));
            }
        }
        return "";
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Hiding uses the view's window token, so any attached view of the screen can be passed,
        // not only the focused field.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the keyboard for the focused field of the screen. */
    public static void showSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // The window flag covers a field that gets focus later; the explicit request below covers
        // one that is already focused.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Shows the phone-number keyboard for the given field. */
    public static void showPhoneSoftKeyboard(Activity activity, View view) {
        // setRawInputType switches to the phone pad without changing how the existing text is
        // transformed.
        if (view instanceof EditText) {
            ((EditText) view).setRawInputType(InputType.TYPE_CLASS_PHONE);
        }
        if (view != null) {
            setFocusAndShowKeyboard(view);
        } else {
            showSoftKeyboard(activity);
        }
    }

    public static void setFocusAndShowKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Focus comes first because the input method shows the keyboard for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** A touch outside the focused field hides the keyboard and leaves the field. */
    public static void hideKeyboardDispatchTouchEvent(Activity activity, MotionEvent event) {
        // Only ACTION_DOWN is checked, so moves and lifts within a gesture never hide the
        // keyboard.
        if (event == null || event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus instanceof EditText) {
            Rect rect = new Rect();
            focus.getGlobalVisibleRect(rect);
            // A touch outside the focused field's visible rectangle hides the keyboard and clears
            // focus; a touch inside changes nothing.
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                hideSoftKeyboard(focus);
                focus.clearFocus();
            }
        }
    }

    /** Disables the view for a moment against double taps. */
    public static void blockButtonInputTemporarily(final View view) {
        if (view == null) {
            return;
        }
        view.setEnabled(false);
        // The view is re-enabled through its own message queue after BLOCK_INPUT_MS, so a second
        // tap within 1000 ms is ignored.
        view.postDelayed(() -> view.setEnabled(true), BLOCK_INPUT_MS);
    }

    /** Runs on the main thread: at once when already there. */
    public static void runOnUiThread(Context context, Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns; from another
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnUiThread(Context context, Runnable runnable, long delayMs) {
        // This variant always posts, even from the main thread, so a delay of 0 still defers the
        // run to a later message.
        mainHandler.postDelayed(runnable, delayMs);
    }

    /** Shows fragment in the container, on the back stack (back returns to what was there). */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag) {
        // The tag names both the fragment and its back-stack entry. commit() runs later and throws
        // if the host has already saved its state.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** True when an app can open web links. */
    public static boolean hasBrowser(Context context) {
        // This only checks whether some app handles ACTION_VIEW on an http URI; nothing is opened.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** The colour that the theme gives to attr. */
    public static int getThemeAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute that the theme does not define returns 0, which is fully transparent.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference to a colour resource is resolved through that resource; for a colour state
        // list this gives its default colour.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The remote party's name; "" when only the number is known (callers then show the number),
     * the hidden-number text when neither is known.
     */
    public static String formatDisplayCallRemoteLabel(Call call, Context context) {
        if (call == null) {
            return "";
        }
        // The label is preferred. With no label and no number, the hidden-number text is returned;
        // with no label but a number such as "+4712", "" is returned so the caller shows the
        // number.
        if (!TextUtils.isEmpty(call.displayedLabel)) {
            return call.displayedLabel;
        }
        if (TextUtils.isEmpty(call.displayedNumber)) {
            return context.getString(R.string.number_hidden);
        }
        return "";
    }

    public static String formatDisplayCallRemoteNumber(Call call) {
        // The result is never null, so it can go straight into a TextView.
        return call == null || call.displayedNumber == null ? "" : call.displayedNumber;
    }
}
