/*
 * Lists voicemail entries in a RecyclerView, binding each VoicemailDetail to a row that can expand
 * to show playback, callback, share and delete controls. onCreateViewHolder inflates the row, and
 * onBindViewHolder passes the position to ViewHolder.bind, which fills the views and installs
 * every click and seek listener. Expansion state lives in the adapter-wide mExpandedItems set
 * keyed by position, so it survives view recycling and must be remapped when a row is deleted.
 * Pause, download progress and expansion are announced over the default EventBus rather than by
 * direct calls. Deletion removes the local file, calls the REST endpoint, then updates mValues and
 * refreshes the list.
 */
package com.galvevik.vera.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.MediaPlayerWrapper;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.models.voicemail.VoicemailDetail;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.io.File;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class VoiceMailRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<VoiceMailRecyclerViewAdapter.ViewHolder, VoicemailDetail> {

    /**
     * Shared by all rows: set on a row tap and cleared 200 ms later by a posted Runnable, so taps
     * on any row during that window, the length of the expand transition, are ignored.
     */
    private boolean blockExpansion = false;

    /**
     * Adapter positions of the rows currently expanded; bind reads it to restore expansion on
     * recycled views, so it has to be shifted whenever rows are removed, as confirmDeleteVoiceMail
     * does.
     */
    private Set<Integer> mExpandedItems = new HashSet<>();

    public VoiceMailRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener recyclerViewScrollListener, VoicemailDetail values) {
        super(recyclerViewScrollListener, values);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_voicemail_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Cancels any image load still pending from the row this recycled view showed before, so a
        // late result cannot overwrite the new row's photo or placeholder.
        Glide.with(holder.mImage.getContext()).clear(holder.mImage);

        holder.bind(position);

        // Runs after bind, which has already set mItem for this position.
        initBaseHolder(holder);
    }

    /**
     * Event posted on the default EventBus when a row is expanded, carrying that row's adapter
     * position.
     */
    public class ExpandItem {
        public int position;

        ExpandItem(int position) {
            this.position = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * The two flags belong to the view, not the item: markedRead is reset on every bind, while
     * downloadInProgress is not reset and carries over when the view is rebound.
     */
    public class ViewHolder extends BaseHistoryRecyclerViewAdapter.BaseHistoryViewHolder<VoicemailDetail> {
        final TextView mName;
        final TextView mAcd;
        final TextView mPhoneNumber;
        final TextView mDate;
        final ImageView mImage;
        final ImageView mExpandIcon;
        final TextView mDuration;
        final View mDetailsView;
        public final CheckBox mPlayButton;
        final Button mCallButton;
        final Button mDownloadButton;
        final Button mDeleteButton;
        final SeekBar mSeekBar;
        final TextView mCurrentTime;
        final TextView mDurationExpanded;
        final TextView call_button_explanation;

        boolean markedRead = false;
        boolean downloadInProgress = false;

        public ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mAcd = view.findViewById(R.id.acd);
            mPhoneNumber = view.findViewById(R.id.phone_number);
            mDate = view.findViewById(R.id.date);
            mImage = view.findViewById(R.id.profile_image);
            mExpandIcon = view.findViewById(R.id.expand_icon);
            mDuration = view.findViewById(R.id.duration);
            mDetailsView = view.findViewById(R.id.details_layout);
            mPlayButton = view.findViewById(R.id.play_button);
            mCallButton = view.findViewById(R.id.call_button);
            mDownloadButton = view.findViewById(R.id.send_to_email_button);
            mDeleteButton = view.findViewById(R.id.delete_button);
            mSeekBar = view.findViewById(R.id.seek_bar);
            mCurrentTime = view.findViewById(R.id.currentTime);
            mDurationExpanded = view.findViewById(R.id.maxDuration);
            call_button_explanation = view.findViewById(R.id.call_button_explanation);
        }

        public String getId() {
            return mItem.id;
        }

        /**
         * Moves the seek bar and elapsed-time label to time in milliseconds and stores it on the
         * item. Below one second the label stays 0:00; at 2500 ms it shows the formatted text for
         * 2 whole seconds. Once time reaches a positive maximum the method calls itself with 0,
         * rewinding the row, and that inner call stops because 0 is below any positive maximum.
         */
        public void changeTime(int time) {
            mSeekBar.setProgress(time);
            String ticks = "0:00";
            if (time >= 1000) {
                ticks = Date.getDurationOnlyNumbers(time / 1000);
            }
            mCurrentTime.setText(ticks);
            mItem.currentTimeMilliseconds = time;

            if (mSeekBar.getMax() > 0 && time >= mSeekBar.getMax()) {
                changeTime(0);
            }
        }

        private void bind(final int position) {
            final Context context = mDetailsView.getContext();

            // mItem is replaced on every bind; the listeners below read the holder's mItem when
            // they fire, so they act on whatever item the view currently shows.
            mItem = mValues.get(position);
            // Lets markAsRead fire again for the newly bound item.
            markedRead = false;

            String name = mItem.remoteLabel;
            mName.setText(name);

            // The called label or number is shown only when calledLabel is non-null; a non-empty
            // label wins over calledNumber, and the chosen text is wrapped in parentheses, so
            // Sales becomes (Sales).
            mAcd.setVisibility(View.GONE);
            if (mItem.calledLabel != null) {
                String acd = "";
                if (!TextUtils.isEmpty(mItem.calledLabel)) {
                    acd = mItem.calledLabel;
                } else if (mItem.calledNumber != null && !TextUtils.isEmpty(mItem.calledNumber)) {
                    acd = mItem.calledNumber;
                }

                if (!TextUtils.isEmpty(acd)) {
                    acd = "(" + acd + ")";

                    mAcd.setText(acd);
                    mAcd.setVisibility(View.VISIBLE);
                }
            }

            mPhoneNumber.setText(mValues.get(position).remoteNumber);
            // The number is hidden when it is empty, equals anonymous in any letter case, repeats
            // the label, or when the entry is linked to a contact through restUriContact.
            mPhoneNumber.setVisibility(TextUtils.isEmpty(mItem.remoteNumber) || mItem.remoteNumber.equalsIgnoreCase("anonymous") || !TextUtils.isEmpty(mItem.restUriContact) || mItem.remoteNumber.equals(mItem.remoteLabel) ? View.GONE : View.VISIBLE);

            String date = Date.getDateTimeWithDayShortTime(context, mItem.timestamp);
            mDate.setText(date);

            String timeString = Date.getDuration(context, mItem.durationSecond);
            mDuration.setText(timeString);

            String durationNumbers = Date.getDurationOnlyNumbers(mItem.durationSecond);
            mDurationExpanded.setText(durationNumbers);

            if (mItem.remoteUrlPhoto != null) {
                Ui.setImageView(context, mImage, mItem.remoteUrlPhoto);
            } else {
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, mImage.getContext().getTheme()));
            }

            // Progress is kept in milliseconds, so a 45 s message gives a maximum of 45000, the
            // same unit changeTime and the seek listener use.
            mSeekBar.setMax(mItem.durationSecond * 1000);

            // Restoring from the set rather than from the view's own visibility stops a recycled
            // view from keeping another row's expanded state.
            if (mExpandedItems.contains(position)) {
                showDetails(context);
            } else {
                hideDetails(context);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!blockExpansion) {

                        blockExpansion = true;
                        // Handler() binds to the current thread's looper, here the UI thread on
                        // which click listeners run.
                        Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                blockExpansion = false;
                            }
                        };

                        handler.postDelayed(r, 200);

                        // The view's current visibility, not mExpandedItems, decides which way the
                        // toggle goes.
                        boolean expanded = mDetailsView.getVisibility() == View.VISIBLE;

                        ChangeBounds transition = new ChangeBounds();
                        transition.setDuration(200);

                        if (expanded) {
                            // remove on a Set<Integer> autoboxes the int, so it removes that
                            // position value rather than indexing.
                            mExpandedItems.remove(position);
                            hideDetails(context);
                        } else {
                            mExpandedItems.add(position);
                            showDetails(context);
                            EventBus.getDefault().post(new ExpandItem(position));

                        }

                        // Animates the bounds changes that the visibility switch above causes in
                        // the parent RecyclerView, over 200 ms.
                        TransitionManager.beginDelayedTransition((ViewGroup) itemView.getParent(), transition);

                        itemView.setActivated(!expanded);

                    }
                }
            });

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // Without storage permission a request is launched and the box is unchecked
                    // again so it does not show a playing state; the context must be an Activity
                    // for the cast.
                    if (!Permission.checkStoragePermission(context)) {
                        Permission.requestStoragePermissions((Activity) context);
                        cb.setChecked(false);
                        return;
                    }

                    if (cb.isChecked()) {
                        // Checking starts playback and marks the message read once; unchecking
                        // only posts a pause event for the player to handle.
                        mItem.play(context);
                        markAsRead();
                    } else {
                        EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                    }
                }
            });

            // The call button is offered only for a non-empty, non-anonymous callback number;
            // INVISIBLE keeps its layout space while the explanation text is removed with GONE.
            if (!TextUtils.isEmpty(mItem.callbackNumber) && !"anonymous".equalsIgnoreCase(mItem.callbackNumber)) {
                mCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any playing message is paused before the outgoing call is placed, and
                        // the button is then briefly blocked against repeated taps.
                        EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                        CallLocal call = CallLocal.createOutgoingCall(mItem.callbackNumber, 512, null, false);
                        CallMaker.getInstance().makeCall(call);
                        Ui.blockButtonInputTemporarily(view);
                    }
                });

                mCallButton.setVisibility(View.VISIBLE);
                call_button_explanation.setVisibility(View.VISIBLE);
            } else {
                mCallButton.setVisibility(View.INVISIBLE);
                call_button_explanation.setVisibility(View.GONE);
            }

            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without permission the tap only requests it; the user has to tap again once
                    // it is granted.
                    if (!Permission.checkStoragePermission(context)) {
                        Permission.requestStoragePermissions((Activity) context);
                        return;
                    }

                    // Guards against repeated taps. The flag is cleared once the download callback
                    // returns, whether or not it gives an existing file.
                    if (!downloadInProgress) {
                        downloadInProgress = true;
                        EventBus.getDefault().post(new VoicemailDetail.DownloadingVoiceMailMessage());

                        // A file already stored on the device is shared at once without
                        // downloading.
                        if (mItem.isFileExists(context, true)) {
                            downloadInProgress = false;
                            EventBus.getDefault().post(new VoicemailDetail.DownloadedVoiceMailMessage());
                            shareIntent(context, mItem.getFile(context, true));
                        } else {
                            mItem.download(context, true, new FileUtils.FileDownloadedCallBack() {
                                @Override
                                public void onFileDownloaded(File file) {
                                    downloadInProgress = false;
                                    // If the callback gives null or a missing file, the flag is
                                    // still cleared but no downloaded event is posted and nothing
                                    // is shared.
                                    if (file != null && file.exists()) {
                                        EventBus.getDefault().post(new VoicemailDetail.DownloadedVoiceMailMessage());
                                        shareIntent(context, file);
                                    }
                                }
                            });
                        }
                    }

                }
            });

            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion proceeds only from the positive button; both buttons dismiss the
                    // dialog.
                    new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                            .setMessage(context.getString(R.string.voicemail_dialog_delete_message))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                                    confirmDeleteVoiceMail(context);
                                    dialog.dismiss();
                                }
                            })

                            .create()
                            .show();

                }
            });

            // Restores this item's saved playback position, since the view may have shown another
            // item before.
            mSeekBar.setProgress(mItem.currentTimeMilliseconds);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // b is true only for changes made by the user. While playing, the new position
                    // is stored and play is called again from it; while paused, changeTime only
                    // moves the display.
                    if (b) {
                        if (mPlayButton.isChecked()) {
                            mItem.currentTimeMilliseconds = i;
                            mItem.play(context);
                        } else {
                            changeTime(i);
                        }
                    }

                    // Reaching the end, from playback or a drag, unchecks the play button and
                    // rewinds to 0.
                    if (i >= seekBar.getMax()) {
                        mPlayButton.setChecked(false);
                        changeTime(0);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        /**
         * Acts at most once per bind and only for unread items: it recolours the read marker to
         * the base colour and asks the item to mark itself read.
         */
        private void markAsRead() {
            if (!mItem.getRead() && !markedRead) {
                Context context = mReadMarker.getContext();
                mReadMarker.setBackgroundColor(ContextCompat.getColor(context, R.color.history_item_base_color));
                mItem.markAsRead(mCurrentTime.getContext());
                markedRead = true;
            }
        }

        /**
         * Collapsed rows show the short duration and a down arrow; showDetails does the reverse.
         */
        private void hideDetails(Context context) {
            mDetailsView.setVisibility(View.GONE);
            mDuration.setVisibility(View.VISIBLE);
            mExpandIcon.setImageDrawable(context.getDrawable(R.drawable.down_arrow));
        }

        private void showDetails(Context context) {
            mDetailsView.setVisibility(View.VISIBLE);
            mDuration.setVisibility(View.GONE);
            mExpandIcon.setImageDrawable(context.getDrawable(R.drawable.up_arrow));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }

        /**
         * Shares the audio file through a chooser with an empty title. From API 22 the file is
         * exposed through FileProvider with the given authority, which has to match a provider
         * declared for the app; older versions use a plain file Uri.
         * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content Uri.
         */
        private void shareIntent(Context context, File file) {
            Uri outputFileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                outputFileUri = FileProvider.getUriForFile(
                        context,
                        "net.airmob.app.provider",
                        file);
            } else {
                outputFileUri = Uri.fromFile(file);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/mp3");
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(shareIntent, ""));
        }


        /**
         * Deletes the local copy first, then sends a REST DELETE for the item's restUri under
         * /restletrouter/. onError only logs, so the local file stays deleted when the request
         * fails.
         */
        private void confirmDeleteVoiceMail(final Context context) {
            String filename = mItem.filename;
            FileUtils.deleteFileInternal(context, filename);

            String endpoint = "/restletrouter/" + mItem.restUri;

            RestClient restClient = RestClient.getInstance();

            restClient.executeDelete(context, endpoint, null, new RestCallback() {
                @Override
                public void onSuccess(final Reader reader) {
                    Logger.d("delete success!");

                    // Removes only the first entry equal to mItem; mValues is changed inside the
                    // callback, while the expanded-set remap and the refresh are posted to the UI
                    // thread.
                    for (int i = 0; i < mValues.size(); i++) {
                        if (mValues.get(i).equals(mItem)) {
                            final int index = i;
                            mValues.remove(i);
                            Ui.runOnUiThread(context, new Runnable() {
                                @Override
                                public void run() {
                                    // Shifts expanded positions after the deleted row down by one
                                    // and drops the deleted row itself, so {1, 3, 5} with index 3
                                    // becomes {1, 4}.
                                    Set<Integer> set = new HashSet<>();
                                    for (Integer item : mExpandedItems) {
                                        if (item > index) {
                                            set.add(item - 1);
                                        } else if (item != index) {
                                            set.add(item);
                                        }
                                    }

                                    mExpandedItems = set;

                                    Log.fetch(context, false);
                                    // notifyDataSetChanged rebinds every visible row, so each one
                                    // reads the remapped set.
                                    notifyDataSetChanged();
                                }
                            });
                            break;
                        }
                    }
                }

                @Override
                public void onError(Exception exception) {
                    Logger.d("delete failed!");
                }
            });
        }
    }
}
