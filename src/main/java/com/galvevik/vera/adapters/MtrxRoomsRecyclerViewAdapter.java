/*
 * Renders the chat home from a flat list of CompositeItem entries, whose type field picks both the
 * layout and how the row is bound. Header types get only a title. Invitation rows get an avatar,
 * the inviter and accept/decline buttons. Favorite and room rows share one layout with an avatar,
 * a preview of the latest event, its time and the unread count; the footer is a plain inflated
 * view. Accept and decline show a progress popup on the hosting activity before calling the
 * invitation, and a room tap opens its messages by room id.
 */
package com.galvevik.vera.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.MtrxRoomsFragment.CompositeItem;
import com.galvevik.vera.models.mtrx.MtrxInvitation;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the chat home: section headers, invitations (accept / decline), favorite and other
 * rooms (tap opens the room), and a footer.
 */
public class MtrxRoomsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<CompositeItem> items;

    public MtrxRoomsRecyclerViewAdapter(List<CompositeItem> items) {
        // A non-null list is kept as given, so it is shared with the caller; null becomes an empty
        // list.
        this.items = items == null ? new ArrayList<CompositeItem>() : items;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type doubles as the view type, so onCreateViewHolder and onBindViewHolder
        // must agree on it for their casts to hold.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case CompositeItem.TYPE_INVITE:
                return new InvitationViewHolder(inflater.inflate(R.layout.mxown_item_invitation, parent, false));
            case CompositeItem.TYPE_FAVORITE:
            case CompositeItem.TYPE_ROOM:
                return new RoomViewHolder(inflater.inflate(R.layout.mxown_item_room, parent, false));
            case CompositeItem.TYPE_FOOTER:
                return new SimpleViewHolder(inflater.inflate(R.layout.mxown_item_rooms_footer, parent, false));
            // Every type not listed above, including the three header types, gets a header holder.
            // A new row type must be added here and in onBindViewHolder, or it will be inflated as
            // a header.
            default:
                return new HeaderViewHolder(inflater.inflate(R.layout.mxown_item_rooms_header, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CompositeItem item = items.get(position);
        // Each header type sets its own title on the shared header layout. The footer falls to the
        // default branch and needs no binding.
        switch (item.type) {
            case CompositeItem.TYPE_HEADER_INVITE:
                ((HeaderViewHolder) holder).title.setText(R.string.mxown_rooms_header_invitations);
                break;
            case CompositeItem.TYPE_HEADER_FAVORITE:
                ((HeaderViewHolder) holder).title.setText(R.string.mxown_rooms_header_favorites);
                break;
            case CompositeItem.TYPE_HEADER_ROOM:
                ((HeaderViewHolder) holder).title.setText(R.string.mxown_rooms_header_rooms);
                break;
            case CompositeItem.TYPE_INVITE:
                bindInvitation((InvitationViewHolder) holder, item.mtrxInvitation);
                break;
            case CompositeItem.TYPE_FAVORITE:
            case CompositeItem.TYPE_ROOM:
                bindRoom((RoomViewHolder) holder, item.mtrxRoom);
                break;
            default:
                break;
        }
    }

    private void bindRoom(RoomViewHolder holder, final MtrxRoom room) {
        // A room entry without a room object binds nothing.
        if (room == null) {
            return;
        }
        final Context context = holder.itemView.getContext();
        holder.name.setText(room.name);
        Ui.setRoomAvatar(context, holder.avatar, room);

        MtrxMessage last = room.getLatestEvent();
        // Without a latest event, both preview and time are set to empty text rather than hidden.
        holder.lastMessage.setText(last == null ? "" : lastMessageText(context, last));
        holder.time.setText(last == null ? "" : Utils.formatDateTimeEvent(last.timestamp));

        // An unread count of zero or less hides the badge; its text is set either way.
        holder.unread.setVisibility(room.unreadMessages > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(room.unreadMessages));

        holder.itemView.setOnClickListener(v -> NavigateTo.roomMessagesActivity(v.getContext(), room.roomId));
    }

    private void bindInvitation(InvitationViewHolder holder, final MtrxInvitation invitation) {
        // An invite entry without an invitation object binds nothing.
        if (invitation == null) {
            return;
        }
        final Context context = holder.itemView.getContext();
        holder.name.setText(invitation.name);
        Ui.setMtrxAvatar(context, holder.avatar, invitation.urlAvatar, invitation.name);
        // A null inviter name hides the from line.
        if (invitation.inviterName != null) {
            holder.from.setText(context.getString(R.string.mxown_invitation_from, invitation.inviterName));
            holder.from.setVisibility(View.VISIBLE);
        } else {
            holder.from.setVisibility(View.GONE);
        }
        // The progress popup is hidden by the rooms screen when MtrxInvitationEvent arrives.
        holder.accept.setOnClickListener(v -> {
            showProgress(v.getContext());
            invitation.accept();
        });
        holder.decline.setOnClickListener(v -> {
            showProgress(v.getContext());
            invitation.decline();
        });
    }

    private static void showProgress(Context context) {
        // A view's context can be a ContextWrapper, such as a theme wrapper around the activity.
        // The chain of base contexts is walked until an Activity is reached or the wrappers run
        // out.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // With no Activity in the chain, nothing is shown.
        if (context instanceof Activity) {
            PopupLoadInProgress.show((Activity) context);
        }
    }

    /** One line preview of a message, as the list shows it. */
    private static String lastMessageText(Context context, MtrxMessage message) {
        // Plain and replied text show the message text, with null shown as empty. Image, audio and
        // encrypted messages show fixed strings, and unknown types give an empty preview.
        switch (message.type) {
            case MtrxMessage.TYPE_TEXT:
            case MtrxMessage.TYPE_TEXT_REPLIED:
                return message.text == null ? "" : message.text;
            case MtrxMessage.TYPE_IMAGE:
                return context.getString(R.string.mxown_last_message_image);
            case MtrxMessage.TYPE_AUDIO:
                return context.getString(R.string.mxown_last_message_audio);
            case MtrxMessage.TYPE_FILE:
                // A file shows its file name when known, else the generic file string.
                return (message.fileDetail != null && message.fileDetail.fileName != null)
                        ? message.fileDetail.fileName : context.getString(R.string.mxown_last_message_file);
            case MtrxMessage.TYPE_ENCRYPTED:
                return context.getString(R.string.mxown_last_message_encrypted);
            case MtrxMessage.TYPE_SYSTEM:
                return systemText(context, message);
            default:
                return "";
        }
    }

    private static String systemText(Context context, MtrxMessage message) {
        // A sender without a display name gets the unknown-user string.
        String who = message.senderDisplayName != null ? message.senderDisplayName
                : context.getString(R.string.mtrx_room_messages_unknow_user_name);
        // A missing systemDetail is treated as MEMBER_NA, which maps to the generic string, as
        // does any member event not listed below.
        int what = message.systemDetail == null ? MtrxMessage.SystemDetail.MEMBER_NA : message.systemDetail.memberEvent;
        int res;
        switch (what) {
            case MtrxMessage.SystemDetail.MEMBER_INVITE:
                res = R.string.mtrx_system_member_invite;
                break;
            case MtrxMessage.SystemDetail.MEMBER_JOIN:
                res = R.string.mtrx_system_member_join_room;
                break;
            case MtrxMessage.SystemDetail.MEMBER_LEAVE:
                res = R.string.mtrx_system_member_leave_room;
                break;
            case MtrxMessage.SystemDetail.MEMBER_BAN:
                res = R.string.mtrx_system_member_ban_room;
                break;
            default:
                res = R.string.mtrx_system_member_na;
                break;
        }
        // Example: sender X with MEMBER_JOIN yields "X " followed by the join-room string. The
        // phrase is appended after a space, not formatted into the string.
        return who + " " + context.getString(res);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.header_title);
        }
    }

    /**
     * Holder for the footer, whose layout needs no binding.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by favorite and plain room rows.
     */
    static class RoomViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView lastMessage;
        final TextView time;
        final TextView unread;

        RoomViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.room_avatar);
            name = itemView.findViewById(R.id.room_name);
            lastMessage = itemView.findViewById(R.id.room_last_message);
            time = itemView.findViewById(R.id.room_time);
            unread = itemView.findViewById(R.id.room_unread);
        }
    }

    static class InvitationViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView from;
        final View accept;
        final View decline;

        InvitationViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.room_avatar);
            name = itemView.findViewById(R.id.room_name);
            from = itemView.findViewById(R.id.invitation_from);
            accept = itemView.findViewById(R.id.invitation_accept);
            decline = itemView.findViewById(R.id.invitation_decline);
        }
    }
}
