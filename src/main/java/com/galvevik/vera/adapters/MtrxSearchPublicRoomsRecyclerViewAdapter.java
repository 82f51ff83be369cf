/*
 * Shows public rooms from a search as rows with a name and a topic. The owner fills the list
 * through clearItem and addItem, and a row tap posts MtrxRooms.RoomSelected with the room id and
 * the shown name on the default EventBus.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.mtrx.CommunityRooms;
import com.galvevik.vera.models.mtrx.MtrxRooms;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Public rooms found by the search; a tap posts RoomSelected, which the search screen confirms.
 */
public class MtrxSearchPublicRoomsRecyclerViewAdapter extends RecyclerView.Adapter<MtrxSearchPublicRoomsRecyclerViewAdapter.PublicRoomViewHolder> {

    private final List<CommunityRooms.CommunityRoom> rooms;

    public MtrxSearchPublicRoomsRecyclerViewAdapter(Context context, List<CommunityRooms.CommunityRoom> rooms) {
        // The caller's list is kept by reference, so clearItem and addItem change that same list.
        // The context argument is not kept.
        this.rooms = rooms;
    }

    /**
     * Neither clearItem nor addItem notifies the adapter; the owner must notify after changing the
     * items for the rows to update.
     */
    public void clearItem() {
        rooms.clear();
    }

    public void addItem(CommunityRooms.CommunityRoom room) {
        rooms.add(room);
    }

    @Override
    public PublicRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PublicRoomViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mxown_item_public_room, parent, false));
    }

    @Override
    public void onBindViewHolder(PublicRoomViewHolder holder, int position) {
        final CommunityRooms.CommunityRoom room = rooms.get(position);
        // A room without a name is shown, and sent in RoomSelected, under its room id.
        final String name = TextUtils.isEmpty(room.name) ? room.matrixRoomID : room.name;
        holder.name.setText(name);
        holder.topic.setText(room.topic);
        // An empty or null topic hides the topic line.
        holder.topic.setVisibility(TextUtils.isEmpty(room.topic) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new MtrxRooms.RoomSelected(room.matrixRoomID, name)));
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    static class PublicRoomViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView topic;

        PublicRoomViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.room_name);
            topic = itemView.findViewById(R.id.room_topic);
        }
    }
}
