/*
 * Shows the call-log history as a paged RecyclerView that loads LOG_RESULT_NR_OF_VALUES entries
 * per request. CallLogs.fetch only starts a request, and results come back later as sticky
 * CallLogs events on the main thread, which the adapter merges in at their offset. The scroll
 * listener asks for a new batch only when a visible range ends past mSavedRangeEnd, and it moves
 * the saved range forward when it does. onStart and the refresh event both fetch again from
 * mSavedRangeStart.
 */
package com.galvevik.vera.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.HistoryActivity;
import com.galvevik.vera.adapters.CallLogsRecyclerViewAdapter;
import com.galvevik.vera.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.models.CallLog;
import com.galvevik.vera.models.CallLogs;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogsFragment extends EventBusSubscriberFragment {

    // Number of values to be fetched for each batch made
    static final int LOG_RESULT_NR_OF_VALUES = 50;

    // Range of call logs requested so far
    int mSavedRangeStart = 0;
    /**
     * Starts one batch wide because the first batch comes from onStart or a refresh, so the
     * listener only fetches for ranges that end past 50.
     */
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

    LinearLayoutManager mLayoutManager;
    CallLogsRecyclerViewAdapter mAdapter;
    RecyclerView mRecyclerView;

    public CallLogsFragment() {
    }

    /*************** OVERRIDES ****************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calllog_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        mLayoutManager = new LinearLayoutManager(context);
        // The root of fragment_calllog_list must itself be a RecyclerView, or this cast throws.
        mRecyclerView = (RecyclerView) view;
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The same listener is passed to the adapter and added to the list below, so the adapter
        // and the scrolling share one range tracker.
        UpdatingRangeRecyclerViewScrollListener scrollListener = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, LOG_RESULT_NR_OF_VALUES, 0, 10, 0, false) {
            @Override
            public void onLoadRange(final UpdatingRangeRecyclerViewScrollListener.Range range) {
                // Example: with the saved range at 0..50, a range of 50..100 passes (50 < 100),
                // saves 50..100 and fetches 50 rows from offset 50. A later range that also ends
                // at 100 fails the test, so each end index is fetched at most once.
                if (mSavedRangeEnd < range.endIndex)
                {
                    mSavedRangeStart = range.startIndex;
                    mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;

                    CallLogs.fetch(CallLogsFragment.this.getContext(), LOG_RESULT_NR_OF_VALUES, range.startIndex);
                }
            }
        };

        mAdapter = new CallLogsRecyclerViewAdapter(
                scrollListener,
                new CallLog(),
                false
        );

        // attach the adapter and the scroll listener to the list
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.in();

        // Assumes the host is a HistoryActivity, and the cast throws otherwise. The fetch runs
        // only when mInitPage is 0, and it starts at mSavedRangeStart, so a restarted fragment
        // asks again for the last batch it requested.
        if ((getActivity() != null) && (((HistoryActivity) getActivity()).mInitPage == 0))
            CallLogs.fetch(getContext(), LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
    }


    /*************************************************
     * Event bus related events subscribing methods
     ************************************************/
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs rxResult)
    {
        // A failed fetch leaves the adapter's content unchanged.
        if (rxResult.failedFetch)
            return;

        // Because the subscription is sticky, the latest result is also delivered when the
        // fragment registers. The items array is copied into a new ArrayList, and count and offset
        // tell the adapter where the rows belong.
        mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(rxResult.items)), rxResult.count, rxResult.offset);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HistoryActivity.CallLogRefresh cLRefresh) {
        // A refresh fetches again from the saved range start and does not reset it to 0.
        CallLogs.fetch(getContext(), LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
    }

}
