/*
 * Paged list of text messages backed by a RecyclerView. Its scroll listener requests ranges of
 * history through TextMessages.fetchHistory. Event-bus handlers merge each arriving TextMessages
 * page into the adapter at its offset. A saved window, centred on the visible rows, is recomputed
 * whenever a range is requested. A sticky Log event refetches that same window.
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
import com.galvevik.vera.adapters.TextMessageRecyclerViewAdapter;
import com.galvevik.vera.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.TextMessage;
import com.galvevik.vera.models.TextMessages;
import com.galvevik.vera.utils.ErrorManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment representing a list of Items.
 */
public class TextMessagesFragment extends EventBusSubscriberFragment {

  /**
   * Size of every fetched window and of the saved window.
   */
  final static int LOG_RESULT_NR_OF_VALUES = 50;

  public static TextMessagesFragment newInstance() {

    return new TextMessagesFragment();
  }

  TextMessageRecyclerViewAdapter mAdapter;
  LinearLayoutManager mLayoutManager;
  int mSavedRangeStart = 0;
  int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

  boolean isDeprecated = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Centres a 50-item window on the visible rows. Example: first visible 100, last 110, middle
   * 105, start 80, end 130. With no rows both positions are -1, the middle is -1 and the start
   * clamps to 0.
   */
  private void setSavedRange() {
    int firstItem = mLayoutManager.findFirstVisibleItemPosition();
    int middleItem = firstItem + (mLayoutManager.findLastVisibleItemPosition() - firstItem) / 2;
    mSavedRangeStart = Math.max(middleItem - LOG_RESULT_NR_OF_VALUES / 2, 0);
    mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_textmessage_list, container, false);

    // Set the adapter
    Context context = view.getContext();
    // The layout's root view must itself be a RecyclerView, or this cast throws.
    RecyclerView recyclerView = (RecyclerView) view;
    mLayoutManager = new LinearLayoutManager(context);
    recyclerView.setLayoutManager(mLayoutManager);


    UpdatingRangeRecyclerViewScrollListener listener =
        new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, LOG_RESULT_NR_OF_VALUES, 0,
            16,
            0,
            false
        ) {
          @Override
          public void onLoadRange(Range range) {
            // The saved window follows what is on screen, not the range being requested.
            setSavedRange();
            TextMessages.fetchHistory(
                TextMessagesFragment.this.getContext(),
                range.endIndex - range.startIndex,
                range.startIndex);
          }
        };

    // The same listener is given to the adapter and registered for scrolling, so both share one
    // range state.
    mAdapter = new TextMessageRecyclerViewAdapter(listener, new TextMessage());
    recyclerView.setAdapter(mAdapter);
    recyclerView.addOnScrollListener(listener);

    return view;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageRecieved(TextMessages textMessages) {
    // Items are copied into a mutable list and placed at the page's offset, with the total count.
    // A failed fetch shows a warning popup instead.
    if (!textMessages.failedFetch)
      mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(textMessages.items)),
          textMessages.count, textMessages.offset);
    else
      ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Log voicemailMessage) {
    TextMessages.fetchHistory(getContext(), mSavedRangeEnd - mSavedRangeStart, mSavedRangeStart);
  }
}
