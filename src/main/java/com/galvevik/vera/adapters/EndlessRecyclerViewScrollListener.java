package com.galvevik.vera.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within visibleThreshold rows of the end
 * of the list (with a reversed layout, the oldest rows). Page 0 is the one loaded first by the
 * owner, so the first call asks for page 1.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager mLayoutManager;
    private final int mVisibleThreshold;

    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = false;
    private boolean mNoMorePages = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        mLayoutManager = layoutManager;
        mVisibleThreshold = visibleThreshold;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisible = mLayoutManager.findLastVisibleItemPosition();
        if (totalItemCount == 0 || lastVisible == RecyclerView.NO_POSITION)
            return;

        // The list grew: the page asked for has arrived.
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        if (!mLoading && !mNoMorePages && lastVisible + mVisibleThreshold >= totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            mPreviousTotalItemCount = totalItemCount;
            onLoadMore(mCurrentPage, totalItemCount);
        }
    }

    /**
     * A fresh list: only page 0 is shown.
     */
    public void resetState() {
        setLastPageLoaded(0);
    }

    /**
     * Pages 0..lastPage are in the list, so the next call asks for page lastPage + 1.
     */
    public void setLastPageLoaded(int lastPage) {
        mCurrentPage = Math.max(lastPage, 0);
        mPreviousTotalItemCount = 0;
        mLoading = false;
        mNoMorePages = false;
    }

    /**
     * The page asked for was appended.
     */
    public void pageAdded(int totalItemsCount) {
        mLoading = false;
        mPreviousTotalItemCount = totalItemsCount;
    }

    /**
     * No page is coming for the last request (none left, or the fetch failed): stop asking.
     */
    public void noMorePages() {
        mLoading = false;
        mNoMorePages = true;
    }
}
