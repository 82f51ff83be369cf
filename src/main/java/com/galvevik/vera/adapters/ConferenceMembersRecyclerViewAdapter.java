/*
 * Shows the parties of a conference call from the array given at construction, which the adapter
 * never edits, so the list size is its length. Each bind clears the recycled image, then sets the
 * name, the number line, the call-state text and colour, and the photo from the party's fields.
 * State text comes from GroupCallControlActivity.getCallStateText and its colour from
 * CallStateToColorConverter.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.Ui;

/**
 * One row per conference member: photo, name, number and call state.
 */
public class ConferenceMembersRecyclerViewAdapter extends RecyclerView.Adapter<ConferenceMembersRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final Call.Party[] mParties;

    public ConferenceMembersRecyclerViewAdapter(Context context, Call.Party[] parties) {
        mContext = context;
        // A null array becomes an empty one, so getItemCount returns 0 instead of throwing.
        mParties = parties == null ? new Call.Party[0] : parties;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conference_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Call.Party party = mParties[position];
        Context context = holder.itemView.getContext();
        // Clearing any pending Glide load keeps a photo meant for this view's previous party from
        // landing on it.
        Glide.with(context).clear(holder.mImage);

        boolean hasLabel = !TextUtils.isEmpty(party.displayedLabel);
        // The name falls back from label to number, and to the number_hidden string when both are
        // empty.
        holder.mName.setText(hasLabel ? party.displayedLabel
                : TextUtils.isEmpty(party.displayedNumber) ? context.getString(R.string.number_hidden) : party.displayedNumber);
        holder.mNumber.setText(party.displayedNumber);
        // The number line shows only when a label took the name slot and there is also a number to
        // add.
        holder.mNumber.setVisibility(hasLabel && !TextUtils.isEmpty(party.displayedNumber) ? View.VISIBLE : View.GONE);

        int stateText = GroupCallControlActivity.getCallStateText(party.callState);
        // A zero resource id means there is no text for that state, so the view is blanked rather
        // than calling getString(0).
        holder.mState.setText(stateText == 0 ? "" : context.getString(stateText));
        holder.mState.setTextColor(CallStateToColorConverter.getColorResource(context, party.callState, false));

        if (!TextUtils.isEmpty(party.displayedPhoto)) {
            // The photo is loaded with the context given at construction, not the row's own
            // context.
            Ui.setImageView(mContext, holder.mImage, party.displayedPhoto);
        } else {
            holder.mImage.setImageResource(R.drawable.profile_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return mParties.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImage;
        final TextView mName;
        final TextView mNumber;
        final TextView mState;

        ViewHolder(View view) {
            super(view);
            mImage = view.findViewById(R.id.profile_image);
            mName = view.findViewById(R.id.name);
            mNumber = view.findViewById(R.id.phone_number);
            mState = view.findViewById(R.id.call_state_text);
        }
    }
}
