package com.galvevik.vera.adapters;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.HistoryItemInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the paged history lists (call logs, voicemails, chat threads). Pages arrive with the
 * server's total count and their offset; mValues holds the rows loaded so far from index 0, and
 * the prototype fills any hole left before a page placed further down.
 */
public abstract class BaseHistoryRecyclerViewAdapter<VH extends BaseHistoryRecyclerViewAdapter.BaseHistoryViewHolder<T>, T extends HistoryItemInterface>
        extends RecyclerView.Adapter<VH> {

    protected List<T> mValues = new ArrayList<>();
    protected final T mPrototype;
    protected final UpdatingRangeRecyclerViewScrollListener mListener;
    /**
     * Total number of entries on the server, from the last page.
     */
    protected int mCount = 0;

    public BaseHistoryRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, T prototype) {
        mListener = listener;
        mPrototype = prototype;
    }

    /**
     * Places items from offset on, keeps the list no longer than count and redraws.
     */
    public void addContentToRange(ArrayList<T> items, int count, int offset) {
        mCount = count;
        if (offset < 0)
            offset = 0;
        for (int i = 0; i < items.size(); i++) {
            int position = offset + i;
            while (mValues.size() < position)
                mValues.add(mPrototype);
            if (position < mValues.size())
                mValues.set(position, items.get(i));
            else
                mValues.add(items.get(i));
        }
        while (mValues.size() > count && mValues.size() > 0)
            mValues.remove(mValues.size() - 1);

        notifyDataSetChanged();
        if (mListener != null)
            mListener.onLoadingDone(items.size());
    }

    public boolean isLoaded(int position) {
        return position >= 0 && position < mValues.size() && mValues.get(position) != mPrototype;
    }

    /**
     * The server holds entries beyond the loaded ones.
     */
    public boolean hasMore() {
        return mValues.size() < mCount;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Common part of every row: the read marker shows whether the entry has been read.
     */
    public void initBaseHolder(VH holder) {
        if (holder.mReadMarker == null || holder.mItem == null)
            return;
        holder.mReadMarker.setBackgroundColor(ContextCompat.getColor(holder.mReadMarker.getContext(),
                holder.mItem.getRead() ? R.color.history_item_base_color : R.color.history_item_unread_color));
    }

    public static class BaseHistoryViewHolder<T> extends RecyclerView.ViewHolder {
        public T mItem;
        public final View mReadMarker;

        public BaseHistoryViewHolder(View view) {
            super(view);
            mReadMarker = view.findViewById(R.id.read_marker);
        }
    }
}
