/*
 * Binds each call-log row of the paged history: remote name and number, direction with duration,
 * date and photo, then either the selection check box or the call-back button, depending on the
 * mode fixed at construction. The set of callHistoryIds to delete is shared between the check box
 * listeners and getCallLogsToDeleteList, so the caller reads the user's choices from it.
 * Placeholder rows are the base class's prototype; they are left out of getItems and cannot be
 * checked.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.models.CallLog;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the call history: remote party, direction (missed calls in red), time and duration.
 * In selection mode each row has a check box that adds its callHistoryId to the entries to
 * delete; otherwise a call button calls the remote party back.
 */
public class CallLogsRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<CallLogsRecyclerViewAdapter.ViewHolder, CallLog> {

    private final boolean mSelectionMode;
    /**
     * The check boxes change this set in place, and the getter returns the live set, not a copy.
     */
    private Set<String> mCallLogsToDelete = new HashSet<>();

    public CallLogsRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, CallLog prototype, boolean selectionMode) {
        super(listener, prototype);
        mSelectionMode = selectionMode;
    }

    /**
     * The entries loaded so far.
     */
    public List<CallLog> getItems() {
        // Placeholder holes are skipped by identity, so the result can be shorter than
        // getItemCount.
        List<CallLog> items = new ArrayList<>();
        for (CallLog log : mValues) {
            if (log != mPrototype)
                items.add(log);
        }
        return items;
    }

    public void setCallLogsToDeleteList(Set<String> callHistoryIds) {
        // The ids are copied, so the adapter's edits never touch the caller's set, and the redraw
        // makes the check boxes reflect it.
        mCallLogsToDelete = callHistoryIds == null ? new HashSet<String>() : new HashSet<>(callHistoryIds);
        notifyDataSetChanged();
    }

    public Set<String> getCallLogsToDeleteList() {
        return mCallLogsToDelete;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_calllog_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Clearing any pending Glide load on the recycled image first means a photo requested for
        // the row's previous item cannot land on this one.
        Glide.with(holder.mImage.getContext()).clear(holder.mImage);
        holder.bind(mValues.get(position));
        // Runs after bind, which sets mItem, the entry whose read state initBaseHolder colours.
        initBaseHolder(holder);
    }

    public class ViewHolder extends BaseHistoryRecyclerViewAdapter.BaseHistoryViewHolder<CallLog> {
        final ImageView mImage;
        final TextView mName;
        final TextView mNumber;
        final TextView mDirection;
        final TextView mDate;
        final CheckBox mSelect;
        final ImageButton mCallButton;

        ViewHolder(View view) {
            super(view);
            mImage = view.findViewById(R.id.profile_image);
            mName = view.findViewById(R.id.name);
            mNumber = view.findViewById(R.id.phone_number);
            mDirection = view.findViewById(R.id.direction);
            mDate = view.findViewById(R.id.date);
            mSelect = view.findViewById(R.id.select_item);
            mCallButton = view.findViewById(R.id.call_button);
        }

        void bind(final CallLog item) {
            mItem = item;
            Context context = itemView.getContext();
            // An empty number or "anonymous", in any case, counts as no number.
            boolean hasNumber = !TextUtils.isEmpty(item.remoteNumber) && !"anonymous".equalsIgnoreCase(item.remoteNumber);

            // The name slot shows the label, else a usable number, else nothing.
            mName.setText(!TextUtils.isEmpty(item.remoteLabel) ? item.remoteLabel : hasNumber ? item.remoteNumber : "");
            mNumber.setText(item.remoteNumber);
            // The number line appears only under a non-empty label that differs from it; with no
            // label the number already sits in the name slot, so the line is hidden.
            mNumber.setVisibility(hasNumber && !item.remoteNumber.equals(item.remoteLabel) && !TextUtils.isEmpty(item.remoteLabel)
                    ? View.VISIBLE : View.GONE);

            // Missed wins over direction; "O" reads as outgoing, and any other value, null
            // included, reads as incoming.
            int directionText = item.missed ? R.string.call_log_missed
                    : "O".equals(item.direction) ? R.string.call_log_outgoing : R.string.call_log_incoming;
            String direction = context.getString(directionText);
            // The duration is added only for calls not missed with a positive length; a
            // zero-second outgoing call shows the direction alone.
            if (!item.missed && item.durationSecond > 0)
                direction = direction + " " + Date.getDuration(context, item.durationSecond);
            mDirection.setText(direction);
            mDirection.setTextColor(ContextCompat.getColor(context, item.missed ? R.color.red : R.color.text));
            mDate.setText(TextUtils.isEmpty(item.timestamp) ? "" : Date.getDateTimeWithDayShortTime(context, item.timestamp));

            if (!TextUtils.isEmpty(item.remoteUrlPhoto)) {
                Ui.setImageView(context, mImage, item.remoteUrlPhoto);
            } else {
                mImage.setImageResource(R.drawable.profile_placeholder);
            }

            if (mSelectionMode) {
                mSelect.setVisibility(View.VISIBLE);
                mCallButton.setVisibility(View.GONE);
                // The old listener is removed before setChecked, so restoring the state on a
                // recycled row cannot add or remove ids through the previous item's listener.
                mSelect.setOnCheckedChangeListener(null);
                mSelect.setChecked(mCallLogsToDelete.contains(item.callHistoryId));
                // Prototype rows are disabled, and the row click checks isEnabled, so a
                // placeholder can never be selected by either route.
                mSelect.setEnabled(item != mPrototype);
                mSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked)
                        mCallLogsToDelete.add(item.callHistoryId);
                    else
                        mCallLogsToDelete.remove(item.callHistoryId);
                });
                itemView.setOnClickListener(v -> {
                    if (mSelect.isEnabled())
                        mSelect.toggle();
                });
            } else {
                mSelect.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
                // The call-back number is preferred over the remote number; with no usable number
                // the button is INVISIBLE, which keeps its space in the layout, and has no click
                // listener.
                final String callback = !TextUtils.isEmpty(item.callbackNumber) ? item.callbackNumber : item.remoteNumber;
                boolean canCall = !TextUtils.isEmpty(callback) && !"anonymous".equalsIgnoreCase(callback);
                mCallButton.setVisibility(canCall ? View.VISIBLE : View.INVISIBLE);
                mCallButton.setOnClickListener(canCall ? v -> CallsUtils.makeCall(v, callback, null, false) : null);
            }
        }
    }
}
