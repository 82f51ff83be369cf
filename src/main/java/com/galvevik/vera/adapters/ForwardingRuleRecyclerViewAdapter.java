/*
 * Binds forwarding rules to rows, one holder per row of layout fragment_forwardingrule_item.
 * setValues replaces the whole list and redraws; each bind fills the label and destination, sets
 * the switch from the rule, and wires the switch to change the rule and a row tap to open the
 * rule's detail screen.
 */
package com.galvevik.vera.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.ForwardingRule;
import com.galvevik.vera.models.ForwardingRules;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.NavigateTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of forwarding rules: name, destination, and a switch that enables the rule when the rule
 * allows it. Tapping a row opens the rule.
 */
public class ForwardingRuleRecyclerViewAdapter extends RecyclerView.Adapter<ForwardingRuleRecyclerViewAdapter.ViewHolder> {

    private List<ForwardingRule> mValues = new ArrayList<>();

    public ForwardingRuleRecyclerViewAdapter() {
    }

    public void setValues(ForwardingRules rules) {
        // A null rules object or a null results array gives an empty list. Otherwise the array is
        // copied into a new list, so later changes to the array do not reach the adapter.
        mValues = (rules == null || rules.results == null) ? new ArrayList<ForwardingRule>() : new ArrayList<>(Arrays.asList(rules.results));
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_forwardingrule_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ForwardingRule rule = mValues.get(position);
        holder.mItem = rule;
        holder.mLabel.setText(rule.displayLabel);
        // An empty or null destination hides the destination line instead of showing a blank one.
        if (!TextUtils.isEmpty(rule.destination)) {
            holder.mDestination.setText(ForwardingRuleConverter.getForwardingDestinationLabel(holder.itemView.getContext(), rule.destination));
            holder.mDestination.setVisibility(View.VISIBLE);
        } else {
            holder.mDestination.setVisibility(View.GONE);
        }

        // The listener is removed while the state is set, so binding sends no request.
        holder.mSwitch.setOnCheckedChangeListener(null);
        holder.mSwitch.setChecked(rule.activated);
        // The switch still shows the rule's state when isEnableAllowed is false, but the user
        // cannot toggle it.
        holder.mSwitch.setEnabled(rule.isEnableAllowed());
        holder.mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The rule's activated field is updated before enable is called, so a later rebind of
            // this row shows the state the user chose.
            rule.activated = isChecked;
            rule.enable(isChecked);
        });

        // The click reads holder.mItem at tap time, so a recycled holder opens the rule it
        // currently shows.
        holder.itemView.setOnClickListener(v -> NavigateTo.forwardingRuleDetailActivity(v.getContext(), holder.mItem));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mLabel;
        final TextView mDestination;
        final SwitchCompat mSwitch;
        ForwardingRule mItem;

        public ViewHolder(View view) {
            super(view);
            mLabel = view.findViewById(R.id.forwarding_label);
            mDestination = view.findViewById(R.id.forwarding_destination);
            mSwitch = view.findViewById(R.id.forwarding_switch);
        }
    }
}
