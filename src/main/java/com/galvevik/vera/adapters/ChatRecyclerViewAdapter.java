package com.galvevik.vera.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.ChatMessage;
import com.galvevik.vera.models.ChatMessages;
import com.galvevik.vera.models.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Messages of a chat thread, newest first (the list is laid out reversed, so the newest is at the
 * bottom). Own messages and received ones use their own row layouts; received rows of a thread
 * with several remotes show the sender.
 */
public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<ChatRecyclerViewAdapter.ViewHolder> {

    private static final int TYPE_RECEIVED = 0;
    private static final int TYPE_SENT = 1;

    private final EndlessRecyclerViewScrollListener mListener;
    private ArrayList<ChatMessage> mMessages = new ArrayList<>();
    private TextMessage.Remote[] mRemotes = new TextMessage.Remote[0];

    public ChatRecyclerViewAdapter(EndlessRecyclerViewScrollListener listener) {
        mListener = listener;
    }

    /**
     * First page of a thread: replaces the list.
     */
    public void setContent(ChatMessages chatMessages) {
        mMessages = new ArrayList<>(Arrays.asList(chatMessages.items));
        mListener.resetState();
        notifyDataSetChanged();
    }

    /**
     * A page of the same thread at its offset (newest first): an older page is appended, a page
     * already shown (a refresh, e.g. pushed) replaces its rows.
     */
    public void addContent(ChatMessages chatMessages) {
        int position = Math.min(Math.max(chatMessages.offset, 0), mMessages.size());
        for (ChatMessage message : chatMessages.items) {
            if (position < mMessages.size()) mMessages.set(position, message);
            else mMessages.add(message);
            position++;
        }
        mListener.pageAdded(mMessages.size());
        notifyDataSetChanged();
    }

    /**
     * No page comes for the last request.
     */
    public void dontAddContent() {
        mListener.noMorePages();
    }

    /**
     * Messages kept across a recreation; lastPage is the index of the last page they hold.
     */
    public void setCachedContent(ArrayList<ChatMessage> messages, int lastPage) {
        mMessages = messages == null ? new ArrayList<ChatMessage>() : new ArrayList<>(messages);
        mListener.setLastPageLoaded(lastPage);
        notifyDataSetChanged();
    }

    public void setRemotes(TextMessage.Remote[] remotes) {
        mRemotes = remotes == null ? new TextMessage.Remote[0] : remotes;
        notifyDataSetChanged();
    }

    public ArrayList<ChatMessage> getMessages() {
        return new ArrayList<>(mMessages);
    }

    public TextMessage.Remote[] getRemotes() {
        return mRemotes;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mMessages.get(position);
        return message.messageStatus != null && message.messageStatus.contains("sended") ? TYPE_SENT : TYPE_RECEIVED;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType == TYPE_SENT ? R.layout.item_chat_message_sent : R.layout.item_chat_message_received, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = mMessages.get(position);
        holder.mContent.setText(message.messageContent == null ? "" : message.messageContent);
        holder.mDate.setText(TextMessageRecyclerViewAdapter.formatTime(holder.itemView.getContext(), message.creationTimeStamp));
        if (holder.mSender != null) {
            boolean showSender = mRemotes.length > 1 && !TextUtils.isEmpty(message.remoteLabel);
            holder.mSender.setText(showSender ? message.remoteLabel : "");
            holder.mSender.setVisibility(showSender ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mContent;
        final TextView mDate;
        final TextView mSender;

        ViewHolder(View view) {
            super(view);
            mContent = view.findViewById(R.id.message_content);
            mDate = view.findViewById(R.id.date);
            mSender = view.findViewById(R.id.sender);
        }
    }
}
