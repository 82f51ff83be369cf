/*
 * Shows one modal of actions for a chat message, with rows chosen by message type: reply and share
 * for text, and share and save for images and audio. A delete row is added when the user sent the
 * message or has at least moderator power in the room. A single static dialog is shared across
 * calls: show does nothing while it is open, and hide dismisses it and clears the reference. Every
 * row listener calls hide first, so the modal is gone before sharing, saving, navigating or
 * deleting starts.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRoomMessages;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;

public class MtrxPopupMessageAction {
    /**
     * The one dialog instance; while it is non-null and showing, further show calls return without
     * building a new one.
     */
    private static AlertDialog dialog;

    public static void show(final Activity activity, final MtrxMessage message, final String roomId) {
        Logger.in();

        // With no usable activity, any open modal is closed rather than left attached, and nothing
        // new is built.
        if (activity == null || activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                hide();
            }
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }

        // A repeated trigger while the modal is open, such as a second long press, is ignored.
        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();

        // Each row is made visible only in the type branches below that apply to it, plus the
        // delete check.
        final View dialogView = inflater.inflate(R.layout.mtrx_modal_message, null, false);
        final LinearLayout deleteView = dialogView.findViewById(R.id.delete);
        final LinearLayout replyView = dialogView.findViewById(R.id.reply);
        final LinearLayout shareView = dialogView.findViewById(R.id.share);
        final LinearLayout saveView = dialogView.findViewById(R.id.save);

        // Types other than the four listed get no reply, share or save handling; only the delete
        // row can still be added.
        switch (message.type) {
            case MtrxMessage.TYPE_TEXT:
            case MtrxMessage.TYPE_TEXT_REPLIED:
                replyView.setVisibility(View.VISIBLE);
                shareView.setVisibility(View.VISIBLE);
                shareView.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message.text);
                        shareIntent.setType("text/plain");
                        activity.startActivity(shareIntent);
                    }
                });
                replyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();

                        // reply eventID can be a threadID
                        String rootReplied = message.repliedThread == null || message.repliedThread.root == null ? message.id : message.repliedThread.root.eventId;
                        Logger.d("rootReplied " + message.repliedThread + " " + message.id);
                        // The current screen is finished before the thread view opens, so the new
                        // messages screen replaces it instead of stacking on top.
                        activity.finish();
                        NavigateTo.roomMessagesActivityReplyThread(activity, roomId, rootReplied, message.id);

                    }
                });
                break;
            case MtrxMessage.TYPE_IMAGE:
                saveView.setVisibility(View.VISIBLE);
                shareView.setVisibility(View.VISIBLE);
                saveView.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));

                // Image share and save call the same helper, and the boolean chooses between them:
                // false for share, true for save; the loading popup is shown before handing off.
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        ImageUtils.shareImage(App.getAppContext(), message, false);
                    }
                });
                saveView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        ImageUtils.shareImage(App.getAppContext(), message, true);
                    }
                });
                break;
            case MtrxMessage.TYPE_AUDIO:
                saveView.setVisibility(View.VISIBLE);
                shareView.setVisibility(View.VISIBLE);
                saveView.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));

                // Audio follows the same pattern as images, using the shareAudio helper with the
                // same false for share and true for save flag.
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMessage.shareAudio(App.getAppContext(), message, false);
                    }
                });
                saveView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMessage.shareAudio(App.getAppContext(), message, true);
                    }
                });
                break;
        }

        // Precondition: when the sender check fails, the activity must be a
        // MtrxRoomMessagesActivity because it is cast to read the user's power level; the
        // short-circuit skips the cast for the user's own messages.
        if ((message.senderId != null && message.senderId.equals(MtrxControl.getInstance().getMyMtrxUserId()))
                || ((MtrxRoomMessagesActivity) activity).getMyPowerLevel() >= MtrxRoom.POWERLEVEL_MODERATOR ) {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hide();
                            // Deletion is addressed by message id and room id; the modal is
                            // already closed by then.
                            MtrxRoomMessages.deleteMessage(message.id, roomId);
                        }
                    });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Back or an outside tap dismisses without hide, leaving the field set but not showing, so
        // the next show call still proceeds.
        builder.setCancelable(true);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Always resets the field, even when no dialog is open, so a dismissed or stale instance never
     * blocks the next show.
     */
    public static void hide() {
        Logger.in();
        if (dialog != null && dialog.isShowing()) {
            Logger.d("dismiss");
            dialog.dismiss();
        }
        dialog = null;
    }

}
