/*
 * Binds chat/SMS thread rows in a history list. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder hands the item at a position to ViewHolder.bind, which fills the heading, last
 * message, time, unread badge and picture before the base class finishes the row. getHeading
 * builds the row title, and the same text goes with the thread when a tap opens the messages
 * screen. The click listener reads mItem, the item last bound, so a tap follows the thread the row
 * shows at that moment.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.IstraChatDetailActivity;
import com.galvevik.vera.models.TextMessage;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

/**
 * Rows of chat/SMS threads: remotes, last message, time and unread count. A tap opens the thread.
 */
public class TextMessageRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<TextMessageRecyclerViewAdapter.ViewHolder, TextMessage> {

    public TextMessageRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, TextMessage prototype) {
        super(listener, prototype);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_textmessage_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Clearing any Glide load still aimed at this recycled image view keeps a picture
        // requested for an earlier item from landing on this row after the new one is set.
        Glide.with(holder.mImage.getContext()).clear(holder.mImage);
        holder.bind(mValues.get(position));
        // initBaseHolder runs after bind, once mItem already holds this position's item.
        initBaseHolder(holder);
    }

    /**
     * Labels of the remotes (label, else SMS number) joined by the comma separator.
     */
    static String getHeading(Context context, TextMessage.Remote[] remotes) {
        StringBuilder heading = new StringBuilder();
        String sep = context.getString(R.string.comma_separation);
        for (TextMessage.Remote remote : remotes) {
            // The order is remoteLabel, then label, then smsNumber. A remote with all three empty
            // adds nothing, and the separator goes only between labels: remotes "Ana", an empty
            // one and one with only "+123" give "Ana" + sep + "+123". An empty array gives "".
            String label = !TextUtils.isEmpty(remote.remoteLabel) ? remote.remoteLabel
                    : !TextUtils.isEmpty(remote.label) ? remote.label : remote.smsNumber;
            if (TextUtils.isEmpty(label))
                continue;
            if (heading.length() > 0)
                heading.append(sep);
            heading.append(label);
        }
        return heading.toString();
    }

    public class ViewHolder extends BaseHistoryRecyclerViewAdapter.BaseHistoryViewHolder<TextMessage> {
        final ImageView mImage;
        final TextView mName;
        final TextView mContent;
        final TextView mDate;
        final TextView mUnreadCount;

        ViewHolder(View view) {
            super(view);
            mImage = view.findViewById(R.id.profile_image);
            mName = view.findViewById(R.id.name);
            mContent = view.findViewById(R.id.message_content);
            mDate = view.findViewById(R.id.date);
            mUnreadCount = view.findViewById(R.id.unread_count);

            view.setOnClickListener(v -> {
                TextMessage item = mItem;
                if (item == null || TextUtils.isEmpty(item.threadID))
                    return;
                // A thread without a remotes array counts as having none, so no number is passed
                // and the heading is empty.
                TextMessage.Remote[] remotes = item.remotes != null ? item.remotes : new TextMessage.Remote[0];
                // Only a one-to-one thread passes its SMS number; a group thread or one with no
                // remotes passes null.
                String number = remotes.length == 1 ? remotes[0].smsNumber : null;
                NavigateTo.messagesActivity(v.getContext(), item.threadID, number,
                        IstraChatDetailActivity.isSmsMessage(remotes), getHeading(v.getContext(), remotes));
                Ui.blockButtonInputTemporarily(v);
            });
        }

        void bind(TextMessage item) {
            mItem = item;
            Context context = itemView.getContext();
            // Same null guard as the click listener, so bind never iterates a null array.
            TextMessage.Remote[] remotes = item.remotes != null ? item.remotes : new TextMessage.Remote[0];

            mName.setText(getHeading(context, remotes));
            mContent.setText(item.messageContent == null ? "" : item.messageContent);
            mDate.setText(formatTime(context, item.creationTimeStamp));

            // Both branches set the visibility because the recycled holder may still show a badge
            // from an earlier item. A count of zero or less hides the badge with GONE, so it takes
            // no space.
            if (item.unreadMessageCount > 0) {
                mUnreadCount.setText(String.valueOf(item.unreadMessageCount));
                mUnreadCount.setVisibility(View.VISIBLE);
            } else {
                mUnreadCount.setVisibility(View.GONE);
            }

            // More than one remote gives the group icon. Exactly one remote with a photo URL loads
            // that photo. No remotes, or one without a photo, gives the placeholder.
            if (remotes.length > 1) {
                mImage.setImageResource(R.drawable.group_icon);
            } else if (remotes.length == 1 && !TextUtils.isEmpty(remotes[0].remoteUrlPhoto)) {
                Ui.setImageView(context, mImage, remotes[0].remoteUrlPhoto);
            } else {
                mImage.setImageResource(R.drawable.profile_placeholder);
            }
        }
    }

    /**
     * Thread and message time stamps: epoch milliseconds or ISO-8601 text.
     */
    static String formatTime(Context context, String timeStamp) {
        // A null or empty time stamp gives empty text without calling the date formatter.
        return TextUtils.isEmpty(timeStamp) ? "" : Date.getDateTimeWithDayShortTime(context, timeStamp);
    }
}
