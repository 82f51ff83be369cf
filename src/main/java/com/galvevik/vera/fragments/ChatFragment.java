/*
 * Shows one chat thread as a reversed, bottom-anchored list and loads older messages in pages of
 * forty. init starts the first fetch, and results arrive as sticky ChatMessages events; these
 * either replace the content when the total count changed or append the next page, and are then
 * removed from the sticky cache. The scroll listener keeps requesting pages until the total is
 * reached. Loaded messages, remotes, offset and total are written to the saved-state bundle as
 * JSON and read back when the view is recreated, while a layout listener shifts the list when the
 * soft keyboard opens.
 */
package com.galvevik.vera.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.ChatRecyclerViewAdapter;
import com.galvevik.vera.adapters.EndlessRecyclerViewScrollListener;
import com.galvevik.vera.models.ChatMessage;
import com.galvevik.vera.models.ChatMessages;
import com.galvevik.vera.models.TextMessage;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatFragment extends EventBusSubscriberFragment {
	/**
	 * Bundle key under which savePosition stores the SavedState JSON.
	 */
	public final static String CACHED_MESSAGES = "cashedMessages";

	/**
	 * Page size for every fetch; also the divisor that turns a saved offset back into a page
	 * number.
	 */
	public final static int CHAT_RESULT_NR_OF_VALUES = 40;

	RecyclerView mRecyclerView;
	LinearLayoutManager mLayoutManager;
	ChatRecyclerViewAdapter mAdapter;

	String mThreadId;
	/**
	 * Last total reported by the server; a change marks a new chat, and the scroll listener stops
	 * fetching once page offsets reach it.
	 */
	int mTotalNumberOfMessages = 0;
	int mOffset = 0;
	/**
	 * Layout-manager snapshot taken when the keyboard opens or state is saved; restoreListPosition
	 * applies it once and clears it.
	 */
	private Parcelable recyclerViewState;
	private ViewTreeObserver.OnGlobalLayoutListener mKeypadListener;
	private boolean mKeypadOpen = false;

	SavedState mSavedState;

	/**
	 * Serialized with Gson into the bundle, so every field must be convertible to and from JSON.
	 */
	private static class SavedState implements Serializable{
		ArrayList<ChatMessage> messages;
		TextMessage.Remote[] remotes;

		int offset = 0;
		int totalNumberOfMessages = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
		Logger.in();

		// Set the adapter
		Context context = view.getContext();
		mRecyclerView = (RecyclerView) view;
		mLayoutManager = new LinearLayoutManager(context);
		mRecyclerView.setLayoutManager(mLayoutManager);

		EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager, 30) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Page 2 gives offset 80; with a total of 75 nothing is fetched and the adapter is
				// told no more content will come.
				int offset = page * CHAT_RESULT_NR_OF_VALUES;

				if (mTotalNumberOfMessages > offset) {
					ChatMessages.fetchThread(getContext(), mThreadId, CHAT_RESULT_NR_OF_VALUES, offset);
				} else {
					mAdapter.dontAddContent();
				}
			}
		};

		mAdapter = new ChatRecyclerViewAdapter(endlessRecyclerViewScrollListener);

		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

		// Reverse layout with stack-from-end puts position 0, the newest message, at the bottom,
		// so older pages appear above it.
		mLayoutManager.setStackFromEnd(true);
		mLayoutManager.setReverseLayout(true);

		if(savedInstanceState != null){
			String mCachedJson = savedInstanceState.getString(CACHED_MESSAGES, "");
			if(mCachedJson.length() > 0) {
				Gson gson = new Gson();
				mSavedState = gson.fromJson(mCachedJson, SavedState.class);
				if(mSavedState != null) {
					// The page count is derived from the offset, for example 80 / 40 = 2 pages
					// already loaded.
					mAdapter.setCachedContent(mSavedState.messages, mSavedState.offset / CHAT_RESULT_NR_OF_VALUES);
					mTotalNumberOfMessages = mSavedState.totalNumberOfMessages;
					mOffset = mSavedState.offset;
					mAdapter.setRemotes(mSavedState.remotes);
				}

				restoreListPosition();
			}
		} else {
			scrollToBottom();
		}

		// Register keyboard state change listener
		mKeypadListener =
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						view.getWindowVisibleDisplayFrame(r);
						int screenHeight = view.getRootView().getHeight();
						int keypadHeight = screenHeight - r.bottom;

						Logger.d("keypadHeight = " + keypadHeight);

						// The keyboard counts as open when the hidden part of the window exceeds
						// 15% of the root height; with a root height of 2000 and a visible bottom
						// of 1200, 800 > 300, so it is open.
						if (keypadHeight > screenHeight * 0.15) {
							// Runs only on the closed-to-open transition, so the position is saved
							// once before the list is scrolled by the keyboard height.
							if (!mKeypadOpen) {
								mKeypadOpen = true;
								saveRecycleViewState();

								mRecyclerView.scrollBy(0, keypadHeight);
							}

						} else {
							// Runs on every layout pass while the keyboard is closed, but only the
							// first one restores, because restoreListPosition clears the snapshot.
							mKeypadOpen = false;
							restoreListPosition();
						}
					}
				};
		view.getViewTreeObserver().addOnGlobalLayoutListener(mKeypadListener);

		return view;
	}

    // ------------------------ eventbus -----------------------------------

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final ChatMessages chatMessages) {
		if(!chatMessages.failedFetch) {
			// determine if this is a new chat or afetching older messages
			if (chatMessages.count != mTotalNumberOfMessages){
				// new chat
				mAdapter.setContent(chatMessages);
				mOffset = chatMessages.offset;

				resetPosition();
			} else {
				// we should not load not continoous content
				if(mSavedState != null && mSavedState.offset > chatMessages.offset) {
					mAdapter.dontAddContent();
				} else {
					mAdapter.addContent(chatMessages);
					mOffset = chatMessages.offset;
				}
			}

			mAdapter.setRemotes(chatMessages.remotes);
			mTotalNumberOfMessages = chatMessages.count;

			// Removed after handling so a later registration does not replay the same page.
			EventBus.getDefault().removeStickyEvent(chatMessages);
		} else {
			mAdapter.dontAddContent();
		}

	}

	// ------------------------ public -----------------------------------

	public void init(final String threadId) {
		mThreadId = threadId;
		// The first page always starts at offset 0.
		ChatMessages.fetchThread(getContext(), mThreadId, CHAT_RESULT_NR_OF_VALUES, 0);
	}

	public void scrollToBottom() {
		mRecyclerView.scrollToPosition(0);
	}

	// ------------------------ lifecylce -----------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		savePosition(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Detached here because the listener captures the view being destroyed.
		if (getView() != null && mKeypadListener != null) {
			getView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeypadListener);
		}
		mKeypadListener = null;
		mKeypadOpen = false;
		super.onDestroyView();
	}

	// ------------------------ helpers -------------------------------------

	public void resetPosition() {
		recyclerViewState = null;
		scrollToBottom();
	}

	public void savePosition(Bundle outState) {
		// Skipped when the view was never created, so no bundle entry is written.
		if(mRecyclerView != null){
			saveRecycleViewState();
			mSavedState = new SavedState();
			mSavedState.messages = mAdapter.getMessages();
			mSavedState.totalNumberOfMessages = mTotalNumberOfMessages;
			mSavedState.offset = mOffset;
			mSavedState.remotes = mAdapter.getRemotes();
			Gson gson = new Gson();
			String json = gson.toJson(mSavedState);

			outState.putString(CACHED_MESSAGES, json);
		}
	}

	private void saveRecycleViewState() {
		recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
	}

	private void restoreListPosition() {
		if (recyclerViewState != null) {
			mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
			recyclerViewState = null;
		}
	}

}
