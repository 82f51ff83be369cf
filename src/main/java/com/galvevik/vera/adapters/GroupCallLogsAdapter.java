/*
 * Shows group call history rows from a mixed list that must hold only GroupCalls.Summary and
 * GroupCallsDetail items, because any other type fails the cast in onBindViewHolder. Binding first
 * reduces either kind to the same six values (label, number, group, time, info text and alert
 * flag), then fills the views from them in one place, with red info text when alert is set. When
 * showIcon is set, the call button passes the original item to OpenNumber.fetchCallAsGroup.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.OpenNumber;
import com.galvevik.vera.models.groupcalls.GroupCalls;
import com.galvevik.vera.models.groupcalls.GroupCallsDetail;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the group call history: either summaries per caller and group (GroupCalls.Summary) or
 * single calls (GroupCallsDetail). With showIcon, each row has a button that calls the remote
 * party back on behalf of the group.
 */
public class GroupCallLogsAdapter extends RecyclerView.Adapter<GroupCallLogsAdapter.ViewHolder> {

    private final List<?> mValues;
    private final boolean mShowIcon;

    public GroupCallLogsAdapter(List<?> list, boolean showIcon) {
        // A non-null list is kept as given, not copied, so the caller's later changes show up
        // after a notify. A null list becomes an empty one.
        mValues = list == null ? new ArrayList<>() : list;
        mShowIcon = showIcon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_call_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Object item = mValues.get(position);
        Context context = holder.itemView.getContext();
        String label;
        String number;
        String group;
        String time;
        String info;
        boolean alert;

        if (item instanceof GroupCalls.Summary) {
            GroupCalls.Summary summary = (GroupCalls.Summary) item;
            label = summary.remoteLabel;
            number = summary.remoteNumber;
            // The group name falls back to the group's address number when no label is set.
            group = summary.groupLabel != null ? summary.groupLabel : summary.groupAddressNumber;
            time = summary.lastTimestamp;
            if (summary.ongoing) {
                info = context.getString(R.string.group_calls_ongoing);
            } else {
                // A finished summary shows its call count and missed count. Alert is raised when
                // at least one call was missed, even while the summary is ongoing.
                info = context.getString(R.string.group_calls_summary_count, summary.callsCount, summary.missedCallsCount);
            }
            alert = summary.missedCallsCount > 0;
        } else {
            GroupCallsDetail detail = (GroupCallsDetail) item;
            label = detail.remoteLabel;
            number = detail.remoteNumber;
            group = detail.groupLabel != null ? detail.groupLabel : detail.groupAddressNumber;
            time = detail.timestamp;
            if (detail.missed) {
                info = context.getString(R.string.group_calls_missed);
            } else if (!TextUtils.isEmpty(detail.answeredBy)) {
                info = context.getString(R.string.group_calls_answered_by, detail.answeredBy)
                        + (detail.durationSecond > 0 ? " " + Date.getDuration(context, detail.durationSecond) : "");
            } else {
                // When the call was not missed and nobody is named as answering, only a positive
                // duration is shown; otherwise the info line is empty.
                info = detail.durationSecond > 0 ? Date.getDuration(context, detail.durationSecond) : "";
            }
            alert = detail.missed;
        }

        // The name falls back to the number. The number line is shown only when both label and
        // number exist, so the number never appears twice in a row.
        holder.mName.setText(!TextUtils.isEmpty(label) ? label : number);
        holder.mNumber.setText(number);
        holder.mNumber.setVisibility(!TextUtils.isEmpty(label) && !TextUtils.isEmpty(number) ? View.VISIBLE : View.GONE);
        holder.mGroup.setText(group == null ? "" : group);
        holder.mDate.setText(TextUtils.isEmpty(time) ? "" : Date.getDateTimeWithDayShortTime(context, time));
        holder.mInfo.setText(info);
        holder.mInfo.setTextColor(ContextCompat.getColor(context, alert ? R.color.red : R.color.text));

        holder.mCallButton.setVisibility(mShowIcon ? View.VISIBLE : View.GONE);
        // With showIcon off, no listener is set. With it on, the item's type is checked again
        // inside the click because the item is held as Object.
        holder.mCallButton.setOnClickListener(!mShowIcon ? null : v -> {
            if (item instanceof GroupCalls.Summary)
                OpenNumber.fetchCallAsGroup(v.getContext(), (GroupCalls.Summary) item);
            else
                OpenNumber.fetchCallAsGroup(v.getContext(), (GroupCallsDetail) item);
            Ui.blockButtonInputTemporarily(v);
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mNumber;
        final TextView mGroup;
        final TextView mDate;
        final TextView mInfo;
        final ImageButton mCallButton;

        ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mNumber = view.findViewById(R.id.phone_number);
            mGroup = view.findViewById(R.id.group_label);
            mDate = view.findViewById(R.id.date);
            mInfo = view.findViewById(R.id.call_info);
            mCallButton = view.findViewById(R.id.call_button);
        }
    }
}
