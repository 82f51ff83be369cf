/*
 * Asks the user for a passphrase in a dialog and reports the result through a PassPhraseCallback.
 * An explanation line shows either a retry message or a reset message, and typing into the field
 * hides it again. Save passes the trimmed, non-empty text to success and closes, cancel reports
 * cancel and closes, and reset calls MtrxKeys.reset and closes. As in the other popups, a single
 * static dialog prevents a second prompt while one is showing.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class MtrxPopupPassphrase {
    /**
     * Shared dialog reference; a showing instance makes show return without building a new prompt.
     */
    private static AlertDialog dialog;

    /**
     * Receives the prompt's outcome; success is given the trimmed passphrase and is never given
     * empty text.
     */
    public interface PassPhraseCallback {
        void success(String passphrase);
        void error(int ErrorKey);
        void cancel();
    }

    /**
     * Public entry point, which only reorders the arguments for the private show.
     */
    public static void showNotTrustedPassphrase(Activity activity, boolean isResetPassphraseSuggested, int errorKey, PassPhraseCallback callback) {
        show(activity, callback, isResetPassphraseSuggested, errorKey);
    }

    private static void show(final Activity activity, final PassPhraseCallback callback,
                             final boolean isResetPassphraseSuggested, int errorKey) {
        Logger.in();

        // Without an activity or callback nothing is shown, and any prompt already open is closed.
        if (activity == null || activity.isFinishing() || callback == null) {
            hide();
            Logger.d("Activity null| finishing | callbabcack null. Discard loading");
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_mtrx_passphrase, null, false);

        TextWatcher onTextChanged = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The explanation line hides at the first keystroke so an old retry or reset
                // message does not stay while the user edits.
                if (dialogView.findViewById(R.id.passphrase_error).getVisibility() == View.VISIBLE) {
                    dialogView.findViewById(R.id.passphrase_error).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ((TextView) dialogView.findViewById(R.id.passphrase)).addTextChangedListener(onTextChanged);

        // The retry text appears only for a positive errorKey when no reset is offered; for
        // example, errorKey 0 with no reset shows no explanation at all.
        if (! isResetPassphraseSuggested && errorKey > 0) {
            ((TextView) dialogView.findViewById(R.id.passphrase_error)).setText(R.string
                    .mtrx_popup_passphrase_retry_explanation);
            dialogView.findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.passphrase).requestFocus();
        }

        // When a reset is offered, its explanation replaces any retry text whatever errorKey
        // holds.
        if (isResetPassphraseSuggested) {
            dialogView.findViewById(R.id.reset).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset closes the prompt without calling any callback method, so the caller
                    // gets neither success nor cancel.
                    MtrxKeys.reset();
                    hide();
                }
            });
            ((TextView) dialogView.findViewById(R.id.passphrase_error)).setText(R.string.mtrx_popup_passphrase_reset_explanation);
            dialogView.findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.passphrase).requestFocus();
        }

        dialogView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passphrase = ((TextView) dialogView.findViewById(R.id.passphrase)).getText().toString().trim();
                // Input that is empty or only whitespace trims to empty, so the tap is ignored and
                // the dialog stays open.
                if (TextUtils.isEmpty(passphrase)) {
                    return;
                }
                // The callback runs before hide, while the dialog is still referenced.
                callback.success(passphrase);
                hide();
            }
        });

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.cancel();
                hide();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Back or an outside tap closes the prompt without calling cancel on the callback.
        builder.setCancelable(true);

        dialog = builder.create();
        // The soft keyboard is requested only once the window is shown, so the focused field can
        // receive it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Ui.showSoftKeyboard(activity);
            }
        });
        dialog.show();
    }

    public static void hide() {
        Logger.in();
        if (dialog != null && dialog.isShowing()) {
            Logger.d("dismiss");
            dialog.dismiss();
        }
        dialog = null;
    }

}
