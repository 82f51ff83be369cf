package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Popups for errors and notices. showPopup may be called from any thread with any context: it
 * posts a sticky Message that the started BaseActivity (or LoginActivity) receives on the main
 * thread and shows with displayError; a message posted while no screen is started waits for the
 * next one. The popup open is closed by dismiss() when its screen pauses.
 */
public class ErrorManager {

    /** Delay after which a popup asked to close by itself is closed. */
    private static final long AUTO_DISMISS_DELAY_MS = 3000L;

    public enum ErrorLevel {
        INFO, WARNING, ERROR
    }

    /** The popup currently open, if any. Touched only on the main thread. */
    private static AlertDialog currentDialog;

    /** A popup waiting to be shown, posted sticky on the EventBus. */
    public static class Message {

        /** Called when the user confirms a popup that asks for it. */
        public interface CallBack {
            void callBack();
        }

        private final int messageRes;
        private final String messageText;
        private final String details;
        private final ErrorLevel level;
        private final boolean autoDismiss;
        private final CallBack callBack;

        private Message(int messageRes, String messageText, String details, ErrorLevel level,
                        boolean autoDismiss, CallBack callBack) {
            this.messageRes = messageRes;
            this.messageText = messageText;
            this.details = details;
            this.level = level == null ? ErrorLevel.INFO : level;
            this.autoDismiss = autoDismiss;
            this.callBack = callBack;
        }

        String getText(Context context) {
            return messageRes != 0 ? context.getString(messageRes) : (messageText == null ? "" : messageText);
        }
    }

    public static void showPopup(Context context, int messageRes, String details, ErrorLevel level) {
        post(new Message(messageRes, null, details, level, false, null));
    }

    /**
     * @param autoDismiss true for a passing notice: the popup closes by itself after a few seconds.
     */
    public static void showPopup(Context context, int messageRes, String details, ErrorLevel level, boolean autoDismiss) {
        post(new Message(messageRes, null, details, level, autoDismiss, null));
    }

    /** The popup gets a Cancel button; OK runs callBack on the main thread. */
    public static void showPopup(Context context, int messageRes, String details, ErrorLevel level, Message.CallBack callBack) {
        post(new Message(messageRes, null, details, level, false, callBack));
    }

    public static void showPopup(Context context, String message, String details, ErrorLevel level) {
        post(new Message(0, message, details, level, false, null));
    }

    private static void post(Message message) {
        Logger.i("Popup " + message.level + " res=" + message.messageRes + " text=" + message.messageText
                + " details=" + message.details);
        EventBus.getDefault().postSticky(message);
    }

    /** Shows the popup in the given screen; main thread. A message already shown elsewhere is skipped. */
    public static void displayError(Activity activity, Message message) {
        if (message == null || activity == null || activity.isFinishing()) {
            return;
        }
        // Only the first screen that takes the sticky message shows it.
        if (!EventBus.getDefault().removeStickyEvent(message)) {
            return;
        }
        dismiss();

        int titleRes;
        int iconRes;
        switch (message.level) {
            case ERROR:
                titleRes = R.string.error_level_error;
                iconRes = R.drawable.popup_icon_error;
                break;
            case WARNING:
                titleRes = R.string.error_level_warning;
                iconRes = R.drawable.popup_icon_error;
                break;
            default:
                titleRes = R.string.error_level_info;
                iconRes = R.drawable.popup_icon_info;
        }
        String text = message.getText(activity);
        if (!TextUtils.isEmpty(message.details)) {
            text = TextUtils.isEmpty(text) ? message.details : text + "\n\n" + message.details;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setIcon(iconRes)
                .setTitle(titleRes)
                .setMessage(text);
        final Message.CallBack callBack = message.callBack;
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            if (callBack != null) {
                callBack.callBack();
            }
        });
        if (callBack != null) {
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (currentDialog == d) {
                currentDialog = null;
            }
        });
        try {
            dialog.show();
            currentDialog = dialog;
        } catch (RuntimeException e) {
            Logger.w("Popup not shown: " + e.getMessage());
            return;
        }
        if (message.autoDismiss) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException ignored) {
                        // the window is already gone with its screen
                    }
                }
            }, AUTO_DISMISS_DELAY_MS);
        }
    }

    /** Closes the popup open, if any. */
    public static void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(ErrorManager::dismiss);
            return;
        }
        AlertDialog dialog = currentDialog;
        currentDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                Logger.w("Popup dismiss: " + e.getMessage());
            }
        }
    }

    /** Shows a toast from any thread. */
    public static void showToast(Context context, int messageRes, boolean longDuration) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, messageRes, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
