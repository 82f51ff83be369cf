/*
 * Binds a room's message list to a RecyclerView, with one row layout and holder per message type:
 * text and replies, encrypted notices, images, files, audio, member events and date headers. The
 * constructor copies the list and reads the room's encryption flag. getItemViewType hands each
 * message's type to onCreateViewHolder. onBindViewHolder compares each row with the one above it
 * to decide whether its sender/date header shows, then fills that type's views, using helpers that
 * escape text, add clickable hashtags and search highlighting, set bubble margins and backgrounds,
 * color reply lines per thread and wire up image and file rows. Every click handler casts the
 * context to MtrxRoomMessagesActivity and calls it for popups, navigation, search, playback and
 * sharing, while setData and setQuery replace state that later binds read.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ColorPalette;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;
import com.galvevik.vera.utils.mtrx.MtrxPopupMessageAction;
import com.galvevik.vera.utils.mtrx.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * messages list adapter.
 */
public class MtrxRoomMessagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The Messages list.
     */
    private List<MtrxMessage> roomMessagesList;

    /**
     * Timestamp gap (3 × 60 × 1000 = 180000) at or above which a message from the same sender
     * still gets its own header; a smaller gap lets onBindViewHolder fold it under the previous
     * message's header.
     */
    private static final int LAST_MESSAGE_TIME = 3 * 60 * 1000;

    /**
     * Format for the quoted reply's time, built once from the default locale's best pattern for
     * month, day, hours and minutes, so the field order follows the locale.
     */
    private SimpleDateFormat sdfReply =
            new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM dd HH:mm"),
                    Locale.getDefault());

    /**
     * Search text to highlight in text messages; null means no highlighting.
     */
    private String query = null;
    /**
     * Fixed at construction from the room's flag; when true, highlightHashTag returns the text
     * without clickable hashtags.
     */
    private boolean isRoomEncrypted = false;
    /**
     * Class constructor.
     *
     * @param roomMessagesList the room messages list object.
     */
    public MtrxRoomMessagesRecyclerViewAdapter(final List<MtrxMessage> roomMessagesList, final String mtrxRoomId){

        // Copies the list structure so that later edits to the caller's list don't change the rows
        // until setData is called; the message objects themselves are shared, and a null argument
        // leaves the field null.
        this.roomMessagesList = (roomMessagesList != null) ? new ArrayList<>(roomMessagesList) : null;
        MtrxRoom mtrxRoom = MtrxRooms.getRoom(mtrxRoomId);
        // An unknown room id yields null, which counts as not encrypted.
        isRoomEncrypted = mtrxRoom != null && mtrxRoom.isEncrytped;
    }

    /**
     * Update adapter data source on updating list.
     *
     * @param roomMessagesList the room messages list object.
     */
    public void setData(final List<MtrxMessage> roomMessagesList) {
        // A null list is ignored and the previous copy stays in place; nothing here notifies the
        // view, so rows change only once the caller triggers a refresh.
        if (roomMessagesList != null) {
            this.roomMessagesList =  new ArrayList<>(roomMessagesList);
            return;
        }
    }

    /**
     * Only stores the text; onBindViewHolder reads it, so rows already on screen keep their old
     * highlighting until they are bound again.
     */
    public void setQuery(String query) {
        this.query = query;
    }
    /**
     * Set ViewHolder.
     *
     * @param parent   the parent View holder.
     * @param viewType the view type holder.
     * @return the roomMessages list ViewHolder object.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder viewHolder;

        // Each view type from getItemViewType maps to a layout and holder. Encrypted messages
        // reuse the text layout and holder so onBindViewHolder can cast them to
        // RoomMessagesTextViewHolder; TEXT and TEXT_REPLIED share a layout, and the quote block is
        // shown or hidden at bind time.
        switch (viewType) {
            case MtrxMessage.TYPE_TEXT, MtrxMessage.TYPE_TEXT_REPLIED -> {
                View viewText = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_messages,
                        parent, false);
                viewHolder = new RoomMessagesTextViewHolder(viewText);
            }
            case MtrxMessage.TYPE_IMAGE -> {
                View viewImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_images,
                        parent, false);
                viewHolder = new RoomMessagesImageViewHolder(viewImage);
            }
            case MtrxMessage.TYPE_AUDIO -> {
                View viewAudio = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_audio,
                        parent, false);
                viewHolder = new RoomMessagesAudioViewHolder(viewAudio);
            }
            case MtrxMessage.TYPE_FILE -> {
                View viewFile = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_file,
                                            parent, false);
                viewHolder = new RoomMessagesFileViewHolder(viewFile);
            }
            case MtrxMessage.TYPE_SYSTEM -> {
                View viewSystem = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_system,
                        parent, false);
                viewHolder = new RoomMessagesSystemViewHolder(viewSystem);
            }
            case MtrxMessage.TYPE_ENCRYPTED -> {
                View viewEncrypted = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_messages,
                        parent, false);
                viewHolder = new RoomMessagesTextViewHolder(viewEncrypted);
            }
            case MtrxMessage.TYPE_HEADER -> {
                View viewHeaderView = LayoutInflater
                        .from(parent.getContext()).inflate(R.layout.mtrx_item_room_header, parent, false);
                viewHolder = new RoomMessagesHeaderViewHolder(viewHeaderView);
            }
            // Types without a case above are logged and get no holder.
            default -> {
                Logger.d("View type is not supported: " +  viewType);
                viewHolder = null;
            }
        }

        return viewHolder;
    }

    /**
     * Set item position type to get the right viewType to onCreateViewHolder.
     *
     * @param position the item position.
     * @return the item position type.
     */
    @Override
    public int getItemViewType(int position) {
        // The stored type doubles as the RecyclerView view type, so the values reaching
        // onCreateViewHolder are the MtrxMessage TYPE_ constants.
        return roomMessagesList.get(position).type;
    }

    /**
     * Set View resources data.
     *
     * @param holder   the ViewHolder object.
     * @param position the item position in the list.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MtrxMessage message = roomMessagesList.get(position);
        // The current user's id, compared with senderId to pick the own-message side, colors and
        // header.
        final String userId = MtrxControl.getInstance().getMyMtrxUserId();
        final Context context = holder.itemView.getContext();

        if (message != null) {
            // Time label for the row headers; date header rows use Utils.formatEventDate instead.
            String date = Utils.formatTimeEvent(message.timestamp);
            boolean isMyself  = (message.senderId != null) && (message.senderId.equals(userId));
            // isFirst decides whether this row's sender/date header is visible. It stays true for
            // header rows, for the first row, and when the row above is null or a header.
            boolean isFirst = true;

            if (message.type != MtrxMessage.TYPE_HEADER) {
                int nbMessagesBeforeCurrentMessage = position - 1;
                if (nbMessagesBeforeCurrentMessage >= 0) {
                    MtrxMessage messageBefore = roomMessagesList.get(nbMessagesBeforeCurrentMessage);
                    if (messageBefore != null && messageBefore.type != MtrxMessage.TYPE_HEADER) {
                        // Two consecutive system rows, or two consecutive encrypted rows, are
                        // grouped by time alone, even when their display names differ.
                        boolean isTypeRoomMessagesSystem = ((message.type == MtrxMessage.TYPE_SYSTEM)
                                && (messageBefore.type == MtrxMessage.TYPE_SYSTEM)) ? true : false;
                        boolean isTypeRoomMessagesEncrypted = ((message.type == MtrxMessage.TYPE_ENCRYPTED)
                                && (messageBefore.type == MtrxMessage.TYPE_ENCRYPTED)) ? true : false;
                        // A new header starts when either name is null, the names differ, or
                        // either row is a system row, unless both rows are system or both are
                        // encrypted. Grouping compares display names, not sender ids.
                        if (((message.senderDisplayName == null) || (messageBefore.senderDisplayName == null)
                                || (!message.senderDisplayName.equals(messageBefore.senderDisplayName))
                                || (message.type == MtrxMessage.TYPE_SYSTEM)
                                || (messageBefore.type == MtrxMessage.TYPE_SYSTEM)) && (!isTypeRoomMessagesSystem)
                                && !(isTypeRoomMessagesEncrypted)) {
                            isFirst = true;
                        } else {
                            // Example: timestamps 1000000 and 1100000 differ by 100000, which is
                            // below 180000, so isFirst is false and the header is hidden; a gap of
                            // 200000 shows it again.
                            isFirst = message.timestamp - messageBefore.timestamp >= LAST_MESSAGE_TIME;
                        }
                    }
                }
            }

            // Hide the message header if there are consecutive messages from the same sender

            switch (message.type) {
                case MtrxMessage.TYPE_HEADER -> {
                    final RoomMessagesHeaderViewHolder headerViewHolder = (RoomMessagesHeaderViewHolder) holder;
                    // Header rows show only a date, formatted separately from the time used on
                    // other rows.
                    headerViewHolder.dateTime.setText(Utils.formatEventDate(message.timestamp));
                }

                case MtrxMessage.TYPE_SYSTEM -> {
                    final RoomMessagesSystemViewHolder systemViewHolder = (RoomMessagesSystemViewHolder) holder;
                    systemViewHolder.messageDate.setText(date);
                    // System rows use the base holder; userName gets a fixed system label below
                    // instead of the sender.
                    systemViewHolder.messageTop.setVisibility((isFirst) ? View.VISIBLE : View.GONE);
                    systemViewHolder.message.setVisibility(View.VISIBLE);
                    String stringMessage = "";
                    String contentMessage = "";
                    final MtrxMessage.SystemDetail systemDetail = message.systemDetail;
                    // Without detail, the row keeps only the date and the header visibility set
                    // above.
                    if (systemDetail == null)
                        return;
                    // A memberEvent value with no case leaves stringMessage empty, so the row
                    // reads just the name followed by a space.
                    switch (systemDetail.memberEvent) {
                        case MtrxMessage.SystemDetail.MEMBER_INVITE -> stringMessage = context.getResources().getString(R.string.mtrx_system_member_invite);
                        case MtrxMessage.SystemDetail.MEMBER_JOIN -> stringMessage = context.getResources().getString(
                                                                         R.string.mtrx_system_member_join_room);
                        case MtrxMessage.SystemDetail.MEMBER_LEAVE -> stringMessage = context.getResources().getString(
                                                                         R.string.mtrx_system_member_leave_room);
                        case MtrxMessage.SystemDetail.MEMBER_NA -> stringMessage = context.getResources().getString(
                                R.string.mtrx_system_member_na);
                        case MtrxMessage.SystemDetail.MEMBER_BAN -> stringMessage = context.getResources().getString(
                                R.string.mtrx_system_member_ban_room);
                    }

                    // The sender's display name comes first, or a localized unknown-user label
                    // when it is null or empty, followed by the event text, e.g. name + " " + the
                    // join text.
                    contentMessage = (!TextUtils.isEmpty(message.senderDisplayName)) ? message.senderDisplayName :
                            context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
                    contentMessage += " " + stringMessage;
                    systemViewHolder.userName.setText(R.string.mtrx_room_messages_user_system);
                    systemViewHolder.message.setText(contentMessage);
                    return;
                }

                case MtrxMessage.TYPE_TEXT, MtrxMessage.TYPE_TEXT_REPLIED -> {
                    final RoomMessagesTextViewHolder textViewHolder = (RoomMessagesTextViewHolder) holder;
                    // Text bubbles get their background drawable and side margins from
                    // setBackgroundLayout before text and colors are set.
                    setBackgroundLayout(context, isMyself, textViewHolder.layoutBackground, false);
                    textViewHolder.message.setTextColor(Ui.getThemeAttrColor(context, (isMyself) ?
                            R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                    // Text is HTML-escaped by formatTextMessage, then gets hashtag spans; with a
                    // query, the search highlight is laid over a copy of that spannable, which
                    // keeps the hashtag links.
                    if (query != null) {
                        textViewHolder.message.setText(highlightSearchText(context, highlightHashTag(context,
                                        formatTextMessage(message.isNominative, message.text)),
                                query));
                    } else {
                        textViewHolder.message.setText(highlightHashTag(context, formatTextMessage(message.isNominative, message.text)));
                    }
                    // LinkMovementMethod routes taps on the hashtag ClickableSpans to their
                    // onClick.
                    textViewHolder.message.setMovementMethod(LinkMovementMethod.getInstance());
                    // Tapping the bubble outside the text opens the same actions as tapping the
                    // text.
                    textViewHolder.layoutBackground.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectMessageAction(context, message);
                                    }
                                    }
                    );

                    textViewHolder.message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the actions only when the TextView reports no selection at
                            // either end (-1); a tap that leaves a selection in the text, as a
                            // link tap can, does not open them.
                            if ((((RoomMessagesTextViewHolder) holder).message.getSelectionStart() == -1)
                                    && (((RoomMessagesTextViewHolder) holder).message.getSelectionEnd() == -1)) {
                                selectMessageAction(context, message);
                            }
                        }
                    });

                    // Own messages use the end-side header with only a date; other senders'
                    // messages get an avatar, a name and the start-side header. In both branches
                    // the header is shown only when isFirst, and the other side's header is always
                    // hidden so a reused row never shows both.
                    if (isMyself) {
                        textViewHolder.messageDateMyself.setText(date);
                        textViewHolder.messageTopMyself.setVisibility((isFirst) ? View.VISIBLE : View.GONE);
                        textViewHolder.messageTop.setVisibility(View.GONE);
                    } else {
                        textViewHolder.messageTopMyself.setVisibility(View.GONE);
                        textViewHolder.messageDate.setText(date);
                        ImageView avatarUser = textViewHolder.userAvatar;
                        String avatarUrl = message.urlAvatar;
                        String senderName = message.senderDisplayName;
                        Ui.setMtrxAvatar(context, avatarUser, (avatarUrl), (senderName));
                        // Binds or clears the avatar's member-popup listener, so a reused avatar
                        // never keeps an earlier sender's listener.
                        addMtrxPopupMemberActions(context, message.senderId, avatarUser);
                        textViewHolder.userName.setText((!TextUtils.isEmpty(senderName)) ? senderName
                                : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name));
                        textViewHolder.messageTop.setVisibility((isFirst) ? View.VISIBLE : View.GONE);
                    }

                    // The quote block appears only when reply data exists and the activity is not
                    // in its sub-thread display.
                    if ((message.repliedThread != null) &&
                            (message.repliedThread.reply != null) &&
                            ((MtrxRoomMessagesActivity) context).currentDisplay != MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD) {
                        textViewHolder.quote_sender_name.setText(message.repliedThread.reply.displayName);
                        textViewHolder.quote_date_time.setText(sdfReply.format(message.repliedThread.reply.timestamp));
                        // Quoted content goes through the same escaping as the message, but gets
                        // no hashtag or search spans.
                        textViewHolder.messageQuote.setText(formatTextMessage(false, message.repliedThread.reply.content));
                        textViewHolder.quoteMessageLayout.setBackground(context.getResources()
                                .getDrawable((isMyself ? R.drawable.mtrx_background_message_myself_reply :
                                        R.drawable.mtrx_background_message_from_reply), context.getTheme()));
                        // The line color is keyed on the thread root's event id, so replies in one
                        // thread share a color; setReplyLineColor expects the reply background
                        // just set to be a StateListDrawable.
                        setReplyLineColor((StateListDrawable) textViewHolder.quoteMessageLayout.getBackground(), message.repliedThread.root.eventId);
                        textViewHolder.quoteMessageLayout.setVisibility(View.VISIBLE);
                        // Leaves the switch, so the hide below runs only when no quote was shown.
                        break;
                    }
                    textViewHolder.quoteMessageLayout.setVisibility(View.GONE);
                }
                case MtrxMessage.TYPE_ENCRYPTED -> {
                    // Encrypted rows have no readable sender: the avatar gets a null url and name,
                    // and a fixed label replaces the name.
                    final RoomMessagesTextViewHolder textViewHolder = (RoomMessagesTextViewHolder) holder;
                    Ui.setMtrxAvatar(context, textViewHolder.userAvatar, (null), (null));
                    textViewHolder.userName.setText(context.getResources().getString(
                            R.string.mtrx_room_messages_encrypted_user_name));
                    textViewHolder.messageDate.setText(date);
                    textViewHolder.messageTop.setVisibility((isFirst) ? View.VISIBLE : View.GONE);
                    // The notice is a string resource parsed as HTML, so markup inside that
                    // resource is rendered.
                    textViewHolder.message.setText(Html.fromHtml(context.getResources()
                            .getString(R.string.mtrx_room_messages_encrypted_message)));
                }
                case MtrxMessage.TYPE_IMAGE -> {
                    final RoomMessagesImageViewHolder imageViewHolder = (RoomMessagesImageViewHolder) holder;
                    // Passing true keeps the margins and gravity but leaves the image bubble
                    // without a background drawable.
                    setBackgroundLayout(context, isMyself, imageViewHolder.layoutBackground, true);
                    // Picks the own or the other header by sender; setMessageImageLayout then
                    // hides the chosen one again when isFirst is false.
                    imageViewHolder.messageTopMyself.setVisibility((isMyself)  ? View.VISIBLE : View.GONE);
                    imageViewHolder.messageTop.setVisibility((isMyself)  ? View.GONE : View.VISIBLE);
                    // The loader starts hidden and is shown only if an image download begins.
                    imageViewHolder.dot_loader.setVisibility(View.GONE);
                    // Own messages pass null avatar and name views, so the helper skips them.
                    setMessageImageLayout(context, message, isFirst, date, (isMyself) ? imageViewHolder.messageTopMyself
                            : imageViewHolder.messageTop, (isMyself) ? imageViewHolder.messageDateMyself
                            : imageViewHolder.messageDate , (isMyself) ? null : imageViewHolder.userAvatar
                            , (isMyself) ? null : imageViewHolder.userName, imageViewHolder.image, imageViewHolder.dot_loader);
                }
                case MtrxMessage.TYPE_FILE -> {
                    final RoomMessagesFileViewHolder fileViewHolder = (RoomMessagesFileViewHolder) holder;
                    // Header selection works as for images: the unused side is hidden here, and
                    // the chosen side follows isFirst inside setMessageFileLayout.
                    setBackgroundLayout(context, isMyself, fileViewHolder.layoutBackground, false);
                    fileViewHolder.messageTopMyself.setVisibility((isMyself)  ? View.VISIBLE : View.GONE);
                    fileViewHolder.messageTop.setVisibility((isMyself)  ? View.GONE : View.VISIBLE);
                    setMessageFileLayout(context, message, isFirst, date, (isMyself) ? fileViewHolder.messageTopMyself
                            : fileViewHolder.messageTop, (isMyself) ? fileViewHolder.messageDateMyself
                            : fileViewHolder.messageDate , (isMyself) ? null : fileViewHolder.userAvatar
                           , (isMyself) ? null : fileViewHolder.userName, fileViewHolder.image, fileViewHolder.fileName);
                    fileViewHolder.fileName.setTextColor(Ui.getThemeAttrColor(context,
                            (isMyself) ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                }

                case MtrxMessage.TYPE_AUDIO -> {
                    /**
                     *
                     * AUDIO MESSAGE
                     *
                     */
                    final RoomMessagesAudioViewHolder audioViewHolder = (RoomMessagesAudioViewHolder) holder;
                    setBackgroundLayout(context, isMyself, audioViewHolder.layoutBackground, false);
                    // Own audio rows keep their header visible whatever isFirst is; only other
                    // senders' rows follow isFirst below.
                    audioViewHolder.messageTopMyself.setVisibility((isMyself) ? View.VISIBLE : View.GONE);
                    audioViewHolder.messageTop.setVisibility((isMyself)  ? View.GONE : View.VISIBLE);
                    if (isMyself) {
                        audioViewHolder.messageDateMyself.setText(date);
                    } else {
                        // The member popup listener is attached only when a display name exists.
                        if (!TextUtils.isEmpty(message.senderDisplayName)) {
                            addMtrxPopupMemberActions(context, message.senderId, audioViewHolder.userAvatar);
                        }
                        Ui.setMtrxAvatar(context, audioViewHolder.userAvatar, (message.urlAvatar), (message.senderDisplayName));
                        audioViewHolder.userName.setText((!TextUtils.isEmpty(message.senderDisplayName))
                                ? message.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name));
                        audioViewHolder.messageDate.setText(date);
                        audioViewHolder.messageTop.setVisibility((isFirst) ? View.VISIBLE : View.GONE);
                    }

                    final MtrxMessage.AudioDetail audioDetail = message.audioDetail;
                    // Playback controls are reset on every bind, so a reused row never shows
                    // another message's progress; initTimeToolBar makes the bar visible and
                    // enabled again.
                    audioViewHolder.playButton.setChecked(false);
                    audioViewHolder.seekBar.setEnabled(false);
                    audioViewHolder.playerlBar.setVisibility(View.INVISIBLE);

                    if (audioDetail != null) {
                        // Only audio MIME types get a file name and listeners; mimeType must be
                        // non-null here.
                        if (audioDetail.mimeType.startsWith("audio/")) {
                            String fileName = audioDetail.fileName;
                            audioViewHolder.fileName.setText(fileName);
                            audioViewHolder.fileName.setTextColor(Ui.getThemeAttrColor(context,
                                    (isMyself) ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                            audioViewHolder.fileName.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                selectMessageAction(context, message);
                                                                            }
                                                                        }
                            );

                            // Only user drags seek the player; progress set from code (fromUser
                            // false) does not seek, and nothing happens when the activity has no
                            // player. Progress is in the same unit as the max set by
                            // initTimeToolBar.
                            audioViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (((MtrxRoomMessagesActivity) context).getMediaPlayer() != null) {
                                        if (fromUser) {
                                            ((MtrxRoomMessagesActivity) context).getMediaPlayer().seekTo(progress);
                                        }
                                    }
                                }

                                // Touch start and stop need no handling; only progress changes
                                // seek.
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    return;
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    return;
                                }
                            });

                            // The checkbox state after the tap picks the action. Checked with
                            // nothing playing starts this message; checked while something plays
                            // stops it and starts this message; unchecked stops playback. The
                            // timestamp passed is the key that getItemPosition uses to find the
                            // row.
                            audioViewHolder.playButton.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View v){
                                    if (((RoomMessagesAudioViewHolder) holder).playButton.isChecked() &&
                                            !((MtrxRoomMessagesActivity) context).getMediaPlayer().isPlaying()) {
                                        ((MtrxRoomMessagesActivity) context).playMedia(message, message.timestamp);
                                    } else if (((RoomMessagesAudioViewHolder) holder).playButton.isChecked() &&
                                            ((MtrxRoomMessagesActivity) context).getMediaPlayer().isPlaying()) {
                                        ((MtrxRoomMessagesActivity) context).stopMedia();
                                        ((MtrxRoomMessagesActivity) context).playMedia(message, message.timestamp);
                                    } else {
                                        ((MtrxRoomMessagesActivity) context).stopMedia();

                                    }

                                }
                            });
                        }
                        break;
                    }
                }
            }
        }
    }


    /**
     * Get the messages list size.
     *
     * @return the messages list size.
     */
    @Override
    public int getItemCount() {
        // Counts every row, date header rows included.
        return roomMessagesList.size();
    }

    @Override
    public long getItemId(int position) {
        // The timestamp serves as the item id, so two messages with equal timestamps share an id.
        return roomMessagesList.get(position).timestamp;
    }

    /**
     * Get the position of the message with the given timestamp.
     *
     * @param timestamp the message timestamp.
     * @return the message position, or -1 if not found.
     */
    public int getItemPosition(long timestamp) {
        // Linear scan that returns the first row with that timestamp; for rows stamped 5, 9, 9 it
        // gives 1 for 9 and -1 for 7.
        for (int position = 0; position < roomMessagesList.size(); position++) {
            if (roomMessagesList.get(position).timestamp == timestamp) {
                return position;
            }
        }
        return -1;
    }

    /**
     * View holder for the date header.
     */
    private class RoomMessagesHeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Date time text view.
         */
        TextView dateTime;

        /**
         * Header messages separator layout.
         */
        LinearLayout headerDateTimeMessageSeparator;

        /**
         * Class constructor.
         *
         * @param viewHeaderView the View to display.
         */
        RoomMessagesHeaderViewHolder(final View viewHeaderView) {
            super(viewHeaderView);

            // Header layouts have only these two views; the message holders below look up their
            // own ids.
            dateTime = viewHeaderView.findViewById(R.id.header_date_time);
            headerDateTimeMessageSeparator = (LinearLayout)
                    viewHeaderView.findViewById(R.id.header_date_time_message_separator);
        }
    }

    /**
     * View holder host layout.
     */
    private class RoomMessagesViewHolder extends RecyclerView.ViewHolder {

        LinearLayout message_line;
        LinearLayout layoutBackground;
        ImageView userAvatar;
        TextView userName;
        TextView messageDate;
        LinearLayout messageTop;
        LinearLayout messageTopMyself;
        TextView messageDateMyself;

        /**
         * Looks up the ids shared by the message layouts; each subclass then adds its own views,
         * and an id missing from a layout leaves its field null.
         */
        RoomMessagesViewHolder(View viewHeaderView) {
            super(viewHeaderView);
            message_line = viewHeaderView.findViewById(R.id.message_line);
            layoutBackground = viewHeaderView.findViewById(R.id.layout_background);
            messageTop = viewHeaderView.findViewById(R.id.message_top);
            messageTopMyself = viewHeaderView.findViewById(R.id.message_top_myself);
            messageDateMyself = viewHeaderView.findViewById(R.id.message_date_myself);

            userAvatar = viewHeaderView.findViewById(R.id.user_avatar);
            userName = viewHeaderView.findViewById(R.id.user_name);
            messageDate = viewHeaderView.findViewById(R.id.message_date);

        }
    }

    /**
     * View holder host layout.
     */
    private class RoomMessagesTextViewHolder extends RoomMessagesViewHolder {

        TextView message;

        /**
         * Quote block views, filled only for replies shown with their quoted message.
         */
        LinearLayout quoteMessageLayout;
        TextView messageQuote;
        TextView quote_sender_name;
        TextView quote_date_time;

        RoomMessagesTextViewHolder(View viewHeaderView) {
            super(viewHeaderView);
            message = viewHeaderView.findViewById(R.id.user_message);
            quoteMessageLayout = viewHeaderView.findViewById(R.id.quote_layout);
            messageQuote = viewHeaderView.findViewById(R.id.quote_message);
            quote_sender_name = viewHeaderView.findViewById(R.id.quote_sender_name);
            quote_date_time = viewHeaderView.findViewById(R.id.quote_date_time);
        }
    }

    /**
     * View holder host layout.
     */
    private class RoomMessagesFileViewHolder extends RoomMessagesViewHolder {

        ImageView image;
        TextView fileName;

        RoomMessagesFileViewHolder(View viewHeaderView) {
            super(viewHeaderView);

            // This icon and the file name both open sharing through setMessageFileLayout.
            image = viewHeaderView.findViewById(R.id.message_file);
            fileName = viewHeaderView.findViewById(R.id.file_name);
        }
    }


    /**
     * View holder host layout.
     */
    private class RoomMessagesImageViewHolder extends RoomMessagesViewHolder {

        ImageView image;
        /**
         * Loader overlay shown while downloadImage runs; onBindViewHolder hides it first.
         */
        RelativeLayout dot_loader;

        RoomMessagesImageViewHolder(View viewHeaderView) {
            super(viewHeaderView);

            image = viewHeaderView.findViewById(R.id.message_image);
            dot_loader = viewHeaderView.findViewById(R.id.dot_loader);
        }
    }


    /**
     * Public, together with its playback views and the two toolbar methods below, which set up and
     * clear the player bar for one row.
     */
    public class RoomMessagesAudioViewHolder extends RoomMessagesViewHolder {

        public CheckBox playButton;
        public LinearLayout playerlBar;
        public SeekBar seekBar;
        TextView fileName;
        public TextView currentTime;
        public TextView maxDuration;

        RoomMessagesAudioViewHolder(View viewHeaderView) {
            super(viewHeaderView);
            playerlBar = viewHeaderView.findViewById(R.id.player_bar);
            fileName = viewHeaderView.findViewById(R.id.file_name);
            currentTime = viewHeaderView.findViewById(R.id.currentTime);
            seekBar = viewHeaderView.findViewById(R.id.seek_bar);
            maxDuration = viewHeaderView.findViewById(R.id.maxDuration);
            playButton = viewHeaderView.findViewById(R.id.play_button);
        }

        /**
         * Shows and enables the bar with its max set to duration, so seekBar progress and the
         * player's seekTo share one unit. The end label divides by 1000 before formatting: 65000
         * passes 65, and anything below 1000 stays "0:00".
         */
        public void initTimeToolBar(int duration) {
            playerlBar.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            seekBar.setEnabled(true);
            seekBar.setMax(duration);
            currentTime.setText(R.string.mtrx_room_messages_player_timer_default_value);
            String maxDurationText = "0:00";
            if (duration >= 1000) maxDurationText = Date.getDurationOnlyNumbers(duration / 1000);
            maxDuration.setText(maxDurationText);
        }

        /**
         * Undoes initTimeToolBar and unchecks play, returning the row to the state
         * onBindViewHolder sets for a fresh audio row, with default time labels.
         */
        public void resetTimeToolBar() {
            playerlBar.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            currentTime.setText(R.string.mtrx_room_messages_player_timer_default_value);
            maxDuration.setText(R.string.mtrx_room_messages_player_timer_default_value);
            playButton.setChecked(false);
        }
    }

    /**
     * View holder host layout.
     */
    private class RoomMessagesSystemViewHolder extends RoomMessagesViewHolder {

        TextView message;

        RoomMessagesSystemViewHolder(View viewHeaderView) {
            super(viewHeaderView);
            // System rows reuse the user_message id for their event line.
            message = viewHeaderView.findViewById(R.id.user_message);
        }
    }

    /**
     * Show the actions popup for the message, or open the room at this message
     * when the current display is 101 or 102.
     *
     * @param context the activity context.
     * @param message the selected message.
     */
    private void selectMessageAction(Context context, MtrxMessage message) {
        // The context must be the MtrxRoomMessagesActivity; its display mode decides the action.
        MtrxRoomMessagesActivity activity = ((MtrxRoomMessagesActivity) context);
        int currentDisplay = activity.currentDisplay;
        // In the normal room display a tap shows the message action popup; in search results or a
        // sub-thread it opens the room at this message's id instead.
        if (currentDisplay != MtrxRoomMessagesActivity.ACTION_DISPLAY_SEARCH && currentDisplay != MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD) {
            MtrxPopupMessageAction.show(activity, message, activity.roomId);
        } else {
            NavigateTo.roomMessagesActivityEventId(context, activity.roomId, message.id);
        }
    }

    /**
     * Returns group 1 of the last regex match, or an empty string when nothing matches; e.g. body
     * "a1b2" with "([0-9])" gives "2". The pattern needs at least one capture group.
     */
    private String lastMatchedGroup(String body, String firstCutOff) {
        Pattern p = Pattern.compile(firstCutOff);
        Matcher m = p.matcher(body);
        String cutOff = "";
        while (m.find()) {
            cutOff = m.group(1);
        }

        return cutOff;
    }

    /**
     * Splits on the regex and returns the text after the match only when the split yields exactly
     * two pieces. "x--y" with "--" gives "y", while "x--y--z" (three pieces) and "x--" (the
     * trailing empty piece is dropped by split) both give "".
     */
    private String textAfterCutOff(String body, String firstCutOff) {
        String cutOff[] = body.split(firstCutOff);
        if (cutOff.length == 2) {
            return cutOff[1];
        }

        return "";
    }

    /**
     * Format text.
     *
     * @param isNominative the message is nominative
     * @param message      the text to format.
     * @return the formatted text.
     */
    private Spanned formatTextMessage(boolean isNominative, final String message) {
        final String htmlText;

        // Null text becomes an empty Spanned, so callers can always set the result.
        if (message == null) {
            return new SpannedString("");
        }
        // Escaping first makes characters such as < and & in the user's text show literally
        // instead of being parsed as HTML. Newlines become <br> because Html.fromHtml otherwise
        // collapses them into spaces.
        htmlText = TextUtils.htmlEncode(message).replace("\n", "<br>");

        // The overload that takes a flag exists from API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    private void setMessageImageLayout(Context context, MtrxMessage mtrxMessage, boolean isFirst, String date,
                                       LinearLayout messageTopLayout, TextView messageDateView,
                                       ImageView avatarUserView, TextView userNameView, ImageView imageView,
                                       RelativeLayout dot_loader) {

        // Avatar and name views are null for own messages, so only other senders get them.
        if (avatarUserView != null) {
            addMtrxPopupMemberActions(context, mtrxMessage.senderId, avatarUserView);
            Ui.setMtrxAvatar(context, avatarUserView, (mtrxMessage.urlAvatar), (mtrxMessage.senderDisplayName));
        }
        if (userNameView != null) {
            userNameView.setText((!TextUtils.isEmpty(mtrxMessage.senderDisplayName)) ? mtrxMessage.senderDisplayName :
                    context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name));
        }
        messageDateView.setText(date);
        messageTopLayout.setVisibility((isFirst) ? View.VISIBLE : View.GONE);


        // Nothing is loaded and no listener is set when there is no image detail or original url.
        if (mtrxMessage.imageDetail != null && mtrxMessage.imageDetail.originalurl != null) {
            imageView.setBackgroundColor(ContextCompat.getColor(context , R.color.transparent));
            // Clearing cancels any pending Glide load on this reused ImageView before the new
            // download starts.
            Glide.with(context).clear(imageView);
            dot_loader.setVisibility(View.VISIBLE);

            MtrxMessage.downloadImage(context, mtrxMessage, imageView, dot_loader);

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A missing storage permission is requested, but the action popup opens at
                    // once without waiting for the answer.
                    if (!Permission.checkStoragePermission(context)) {
                        Permission.requestStoragePermissions((MtrxRoomMessagesActivity) context);
                    }
                    selectMessageAction(context, mtrxMessage);
                    return true;
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole message goes to the image viewer as a Serializable under the key
                    // "msg".
                    Bundle data = new Bundle();
                    data.putSerializable("msg", mtrxMessage);
                    NavigateTo.imageViewerActivity(context, data);
                }
            });
        }
    }


    private void setMessageFileLayout(Context context, MtrxMessage mtrxMessage, boolean isFirst, String date,
                                       LinearLayout messageTopLayout, TextView messageDateView,
                                       ImageView avatarUserView, TextView userNameView, ImageView imageView, TextView fileNameView) {

        if (avatarUserView != null) {
            addMtrxPopupMemberActions(context, mtrxMessage.senderId, avatarUserView);
            Ui.setMtrxAvatar(context, avatarUserView, (mtrxMessage.urlAvatar), (mtrxMessage.senderDisplayName));
        }
        if (userNameView != null) {
            userNameView.setText((!TextUtils.isEmpty(mtrxMessage.senderDisplayName)) ? mtrxMessage.senderDisplayName :
                    context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name));

        }
        messageDateView.setText(date);
        messageTopLayout.setVisibility((isFirst) ? View.VISIBLE : View.GONE);

        final MtrxMessage.FileDetail fileDetail = mtrxMessage.fileDetail;
        if (fileDetail != null) {
            // Shows the name with the MIME type on a second line, e.g.
            // "report.pdf\n(application/pdf)"; without detail the text is left as it was.
            fileNameView.setText(fileDetail.fileName + "\n(" + fileDetail.mimeType + ")");
        }

        // One listener serves both the name and the icon. It requests storage permission when
        // missing, then shares the file without waiting for the result.
        View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Permission.checkStoragePermission(context)) {
                    Permission.requestStoragePermissions((MtrxRoomMessagesActivity) context);
                }
                if (context != null && ((MtrxRoomMessagesActivity) context).getSupportFragmentManager() != null) {
                    ((MtrxRoomMessagesActivity) context).shareFile(mtrxMessage);
                }
            }
        };
        fileNameView.setOnClickListener(shareListener);

        imageView.setOnClickListener(shareListener);
    }

    /**
     * Set the background of the message, and set the layout margins and gravity.
     *
     * @param isMyself       the message sent is current Matrix user.
     * @param layoutBackground the background to set.
     * @param isImageMessage the message is an image, no background is set.
     */
    private void setBackgroundLayout(final Context context, boolean isMyself,
                                     final LinearLayout layoutBackground, boolean isImageMessage) {

        // Fresh params on every bind replace the layout's own, so margins and side always match
        // the current message. Own messages sit at the end with 112dp left and 16dp right margins,
        // others at the start with 64dp and 58dp; the bottom margin is 16 pixels, not converted
        // from dp.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dpToPx(context, (isMyself) ? 112 : 64), 0, Ui.dpToPx(context, (isMyself) ? 16 : 58), 16);
        lp.gravity = (isMyself) ?  Gravity.END : Gravity.START;
        layoutBackground.setLayoutParams(lp);

        if (!isImageMessage) layoutBackground.setBackground(context.getResources()
                .getDrawable((isMyself) ?  R.drawable.mtrx_background_message_myself : R.drawable.mtrx_background_message_from,
                        context.getTheme()));
    }

    private void setReplyLineColor(StateListDrawable sld, String rootEventId) {
        // mutate gives this view its own drawable state, so recoloring doesn't change other
        // bubbles built from the same resource.
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) sld.mutate().getConstantState();
        if (drawableContainerState != null) {
            // Expects the selector's first child to be a LayerDrawable whose first layer is the
            // GradientDrawable line being recolored.
            LayerDrawable layerDrawable = (LayerDrawable) drawableContainerState.getChildren()[0];
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
            ColorPalette colors = ColorPalette.COLORS;

            // Only the part before the first colon picks the color, so "abc:host" uses "abc"; an
            // id without a colon is used whole.
            if (rootEventId.contains(":")) {
                String[] parts = rootEventId.split(":");
                String rootId = parts[0];
                gradientDrawable.setColor(colors.getColor(rootId));
            } else {
                String rootId = rootEventId;
                gradientDrawable.setColor(colors.getColor(rootId));
            }
        }
    }

    private Spannable highlightHashTag(Context context, Spanned text) {
        // Encrypted rooms get a plain copy with no hashtag links.
        if (isRoomEncrypted) {
            return new SpannableString(text);
        }
        Spannable result = new SpannableString(text);

        // A tag is # followed by letters, digits, underscores or hyphens: in "see #build_2-x now"
        // the span covers "#build_2-x".
        Pattern PATTERN_HASHTAG = Pattern.compile("#([A-Za-z0-9_-]+)");
        Matcher matcher = PATTERN_HASHTAG.matcher(result);
        final int foregroundColor = ContextCompat.getColor(context, R.color.yellow);

        while (matcher.find()) {
            ClickableSpan spanHash = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The span reads its own current range from the TextView, so the search text
                    // includes the leading '#'.
                    Spanned spanned = (Spanned) ((TextView)widget).getText();
                    String text = spanned.subSequence(spanned.getSpanStart(this), spanned.getSpanEnd(this)).toString();
                    ((MtrxRoomMessagesActivity) context).searchText(text);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // ClickableSpan's default drawing colors the text from linkColor and
                    // underlines it, so setting linkColor first makes tags yellow.
                    ds.linkColor = foregroundColor;
                    super.updateDrawState(ds);
                }
            };
            result.setSpan(spanHash, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        return result;
    }

    private Spannable highlightSearchText(Context context, Spanned text, String query) {
        // The copy keeps existing spans, such as hashtag links, and the highlight is added over
        // them.
        Spannable result = new SpannableString(text);
        final int backgroundColor = ContextCompat.getColor(context, R.color.yellow);
        final int foregroundColor = ContextCompat.getColor(context, R.color.black);

        // The query is matched as literal text
        Matcher matcher = Pattern.compile(Pattern.quote(query.toLowerCase())).matcher(result.toString().toLowerCase());
        // Each match gets a yellow background and black text; an empty query matches only empty
        // ranges, so nothing is visibly highlighted.
        while (matcher.find()) {
            result.setSpan(new BackgroundColorSpan(backgroundColor), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(foregroundColor), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Add MtrxPopupMemberActions listener on view.
     *
     * @param view     the view to listen.
     * @param senderId the listener for senderId.
     */
    private void addMtrxPopupMemberActions(final Context context, final String senderId, final View view) {
        // Clearing the listener when there is no sender, or when the popup is not allowed for it,
        // keeps a reused view from opening the previous sender's popup.
        if ((senderId == null) || (view == null) || (!MtrxPopupMemberActions.isPopupDisplayable(senderId))) {
            if (view != null) {
                view.setOnClickListener(null);
            }
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup belongs to the activity, which the context must be.
                final MtrxRoomMessagesActivity activity = (MtrxRoomMessagesActivity) context;
                activity.getMtrxPopupMemberActions().setPopupMenu(senderId, activity);
            }
        });
    }
}
