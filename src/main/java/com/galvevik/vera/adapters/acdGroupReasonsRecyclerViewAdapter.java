/*
 * Shows each ACD pause reason as a button in a RecyclerView; tapping a button passes that reason's
 * ID to setPause on the hosting AcdAgentActivity.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.AcdAgentActivity;
import com.galvevik.vera.models.ACDPauseReasons;

import java.util.Arrays;

public class acdGroupReasonsRecyclerViewAdapter extends RecyclerView.Adapter<acdGroupReasonsRecyclerViewAdapter.AcdReasonsHolder> {

    private Context mContext;
    private ACDPauseReasons.PauseReason[] reasons;

    public acdGroupReasonsRecyclerViewAdapter(Context context, ACDPauseReasons.PauseReason[] reasons) {
        this.mContext = context;
        // Keeps its own copy of the array, so later changes to the caller's array do not alter the
        // list; null becomes an empty array, giving an item count of 0.
        this.reasons = reasons != null ? Arrays.copyOf(reasons, reasons.length) : new ACDPauseReasons.PauseReason[0];
    }

    @Override
    public AcdReasonsHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_acd_group_reason_item, parent, false);
        return new AcdReasonsHolder(view);
    }

    @Override
    public void onBindViewHolder(AcdReasonsHolder holder, final int position) {

        final ACDPauseReasons.PauseReason item = this.reasons[position];
        holder.buttonReason.setText(item.text);

        // The context given to the constructor must be an AcdAgentActivity, or the cast in this
        // handler throws ClassCastException on the first tap.
        holder.buttonReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AcdAgentActivity)mContext).setPause(item.acdPauseReasonID);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.reasons.length;
    }

    public class AcdReasonsHolder extends RecyclerView.ViewHolder {
        Button buttonReason;

        AcdReasonsHolder(View view) {
            super(view);
            buttonReason = view.findViewById(R.id.button_reason);
        }
    }
}
