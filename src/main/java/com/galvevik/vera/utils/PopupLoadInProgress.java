/*
 * The single progress dialog lives in the static field dialog, and show and hide both reach it
 * only through runOnMain, so every read and write of that field happens on the main thread. show
 * first closes a dialog owned by another screen through dismissCurrent, then builds a
 * non-cancelable one with a bare ProgressBar on a transparent window.
 */
package com.galvevik.vera.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal "loading" popup over a screen while a request runs. show/hide may be called from any
 * thread; the work is done on the main thread, in call order. hide() with nothing shown does
 * nothing.
 */
public class PopupLoadInProgress {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Dialog dialog;

    public static void show(final Activity activity) {
        runOnMain(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // A repeated show for the same screen while its dialog is up does nothing, so repeated
            // requests don't stack popups.
            if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                return;
            }
            dismissCurrent();
            Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setOwnerActivity(activity);
            d.setCancelable(false);
            d.setContentView(new ProgressBar(activity));
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            try {
                d.show();
                // The field is set only after show succeeds, so a failed show leaves nothing for
                // hide to close.
                dialog = d;
            } catch (RuntimeException e) {
                Logger.w("Loading popup not shown: " + e.getMessage());
            }
        });
    }

    public static void hide() {
        runOnMain(PopupLoadInProgress::dismissCurrent);
    }

    private static void dismissCurrent() {
        Dialog d = dialog;
        // The field is cleared before dismissing, so a dismiss that throws still leaves no stale
        // dialog behind.
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (RuntimeException e) {
                Logger.w("Loading popup: " + e.getMessage());
            }
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once instead of being queued; other threads post it
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
