package com.galvevik.vera.adapters;

import android.os.SystemClock;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the window of items around the visible rows when some of them are not loaded yet.
 * The window is rangeSize wide and centred on the middle visible row, clamped at startIndex; for
 * example rows 30 to 40 with a range size of 50 give the window 10..60.
 * <p>
 * With a history adapter (placeholders for rows not yet fetched) a window is asked for whenever a
 * row within visibleThreshold of the visible ones is still a placeholder. With any other adapter
 * the list only grows at its end: a window is asked for when the last visible row comes within
 * visibleThreshold of the end and the list has grown since the previous request.
 * While a request is running no other is made; onLoadingDone ends it (a request with no answer
 * expires after LOADING_TIMEOUT_MS).
 */
public abstract class UpdatingRangeRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final long LOADING_TIMEOUT_MS = 3000;

    public static class Range {
        public int startIndex;
        public int endIndex;

        public Range(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    private final LinearLayoutManager mLayoutManager;
    private final int mRangeSize;
    private final int mStartIndex;
    private final int mVisibleThreshold;
    private final int mInitialItemCount;
    private final boolean mInitialLoading;

    private int mPreviousItemCount;
    private boolean mLoading;
    private long mLoadingSince;

    public UpdatingRangeRecyclerViewScrollListener(LinearLayoutManager layoutManager, int rangeSize, int startIndex,
                                                   int visibleThreshold, int previousItemCount, boolean loading) {
        mLayoutManager = layoutManager;
        mRangeSize = rangeSize;
        mStartIndex = startIndex;
        mVisibleThreshold = visibleThreshold;
        mInitialItemCount = previousItemCount;
        mInitialLoading = loading;
        reset();
    }

    /**
     * Called with the window to load. The receiver fetches it and the adapter calls onLoadingDone
     * once the answer is placed.
     */
    public abstract void onLoadRange(Range range);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Also called with 0/0 after a layout that changed the visible rows.
        int first = mLayoutManager.findFirstVisibleItemPosition();
        int last = mLayoutManager.findLastVisibleItemPosition();
        int total = mLayoutManager.getItemCount();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION || total == 0)
            return;

        if (mLoading) {
            if (SystemClock.elapsedRealtime() - mLoadingSince < LOADING_TIMEOUT_MS)
                return;
            mLoading = false;
        }

        boolean needed;
        boolean atEnd = true;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof BaseHistoryRecyclerViewAdapter) {
            BaseHistoryRecyclerViewAdapter<?, ?> history = (BaseHistoryRecyclerViewAdapter<?, ?>) adapter;
            needed = false;
            int from = Math.max(0, first - mVisibleThreshold);
            int to = Math.min(total - 1, last + mVisibleThreshold);
            for (int i = from; i <= to && !needed; i++) {
                needed = !history.isLoaded(i);
            }
            atEnd = !needed;
            // The end of the loaded list is near and the server may hold more.
            if (!needed && last + mVisibleThreshold >= total && history.hasMore())
                needed = total > mPreviousItemCount;
        } else {
            needed = last + mVisibleThreshold >= total && total > mPreviousItemCount;
        }
        if (!needed)
            return;

        if (atEnd)
            mPreviousItemCount = total;
        int middle = first + (last - first) / 2;
        int start = Math.max(middle - mRangeSize / 2, mStartIndex);
        mLoading = true;
        mLoadingSince = SystemClock.elapsedRealtime();
        onLoadRange(new Range(start, start + mRangeSize));
    }

    /**
     * The asked window has been placed; loadedCount is the number of rows the adapter received.
     */
    public void onLoadingDone(int loadedCount) {
        mLoading = false;
    }

    /**
     * Back to the state of construction, for a list that starts again from nothing.
     */
    public void reset() {
        mPreviousItemCount = mInitialItemCount;
        mLoading = mInitialLoading;
        mLoadingSince = SystemClock.elapsedRealtime();
    }
}
