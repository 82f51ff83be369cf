/*
 * Shows the user's Matrix rooms as one list of an invitations header and invitations, a favorites
 * header and favorite rooms, a rooms header and other rooms, then a footer, with a search bar that
 * hides and reappears as the list scrolls. Loading is a two-step EventBus chain: fetchRooms
 * requests invitations, the InvitationList handler stores them and requests rooms, and the
 * RoomsList handler merges both and rebuilds the adapter. Typed text goes to
 * MtrxRooms.fetchSearch. Scroll position is kept in a field, saved on scroll-state changes and on
 * save, and reapplied after every rebuild.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.MtrxMainActivity;
import com.galvevik.vera.adapters.MtrxRoomsRecyclerViewAdapter;
import com.galvevik.vera.models.mtrx.MtrxInvitation;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.MtrxRoomsDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomsFragment extends EventBusSubscriberFragment
{
    /**
     * Scroll distance, in the same units as onScrolled's dy, that must build up before the search
     * bar toggles.
     */
    private static final float SCROLL_FILTER_OFFSET = 25;

    private List<MtrxRoomsFragment.CompositeItem> mtrxRoomList;
    private List<MtrxInvitation> mtrxInvitationList;
    private MtrxRoomsRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView emptyRoomMessage;
    /**
     * Signed accumulator: kept at zero or above while the filter is visible, and at zero or below
     * while it is hidden.
     */
    private int scrollFilterDistance = 0;
    private boolean isFilterVisible = true;
    /**
     * Held only in this field, never written to the Bundle, so it lasts only as long as this
     * fragment instance.
     */
    private Parcelable recyclerViewState;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_mtrx_rooms, container, false);
        EditText searchText = v.findViewById(R.id.search_src_text);
        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh clears the search and reloads; the spinner is stopped at the end of the
        // RoomsList handler.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Fetch rooms
            removeFocus(v, true);
            fetchRooms();
        });

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = v.findViewById(R.id.rooms_list);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // While the search bar is shown, a touch drops focus but keeps the text. With text
        // present, the filter is marked hidden without hiding its container, so the next toggle in
        // onScrolled is the reappear branch.
        recyclerView.setOnTouchListener((v1, event) -> {
            // Lose focus
            if (v.findViewById(R.id.container_search_text).getVisibility() == View.VISIBLE) {
                removeFocus(v, false);
                if (!TextUtils.isEmpty(searchText.getText().toString())) {
                    scrollFilterDistance = 0;
                    isFilterVisible = false;
                }
            }
            return false;
        });
       recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
           @Override
           public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
               super.onScrollStateChanged(recyclerView, newState);
               saveState();
           }

           @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Example: visible with distance 10 and dy 20 gives 30 > 25, so the bar hides and
                // the distance resets to 0. Once hidden, dy +40 clamps to 0, while dy -30 gives
                // -30 < -25 and the bar shows again.
                scrollFilterDistance = isFilterVisible ? Math.max(0, scrollFilterDistance + dy) : Math.min(0, scrollFilterDistance + dy);

                if (isFilterVisible && scrollFilterDistance > SCROLL_FILTER_OFFSET) {
                    isFilterVisible = false;
                    scrollFilterDistance = 0;
                    v.findViewById(R.id.close_search).setVisibility(View.GONE);
                    v.findViewById(R.id.container_search_text).setVisibility(View.GONE);
                } else if (!isFilterVisible && scrollFilterDistance < (SCROLL_FILTER_OFFSET*-1)) {
                    isFilterVisible = true;
                    scrollFilterDistance = 0;
                    // Only the container returns here; close_search is shown again by the focus
                    // listener.
                    v.findViewById(R.id.container_search_text).setVisibility(View.VISIBLE);
                }

            }
        });

        if (getActivity() != null) {
            mtrxRoomList = new ArrayList<>();
            adapter = new MtrxRoomsRecyclerViewAdapter(mtrxRoomList);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new MtrxRoomsDividerItemDecoration(v.getContext()));
        }

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String toSearch = s.toString();

                // Only non-empty text is searched; clearing the field fetches nothing, and the
                // full list returns through the close button, refresh or onResume.
                if (!TextUtils.isEmpty(toSearch)) {
                    searchRoom(toSearch);
                }
            }
        });

        // The search action is consumed even when the text is empty, so the keyboard does nothing
        // further.
        searchText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String toSearch = searchText.getText().toString();

                if (!TextUtils.isEmpty(toSearch)) {
                    searchRoom(toSearch);
                }
                return true;
            }

            return false;
        });

        // Any focus change treats the bar as visible with zero distance. Gaining focus posts
        // FabAction codes 0 and 2, and losing it posts 1; their meaning is defined in
        // MtrxMainActivity.
        searchText.setOnFocusChangeListener((view, hasFocus) -> {
            scrollFilterDistance = 0;
            isFilterVisible = true;
            if (hasFocus) {
                v.findViewById(R.id.close_search).setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(0));
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(2));
            }
            else {
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(1));
            }
        });

        // Clears the text and restarts the invitation-then-rooms chain to show the full list
        // again.
        v.findViewById(R.id.close_search).setOnClickListener(closeSearchView -> {
            // Remove focus
            removeFocus(v, true);

            // Reset list
            MtrxRooms.fetchInvitations();
        });

        emptyRoomMessage = v.findViewById(R.id.empty_room_list);
        return v;
    }

    /**
     * The view passed in is the fragment root; clearSearchText also hides the close button, while
     * false only drops focus and the keyboard.
     */
    private void removeFocus(View view, boolean clearSearchText) {
        EditText searchText = view.findViewById(R.id.search_src_text);

        if (clearSearchText) {
            searchText.setText("");
            view.findViewById(R.id.close_search).setVisibility(View.GONE);
        }

        searchText.clearFocus();
        Ui.hideSoftKeyboard(searchText);
    }

    private void searchRoom(String toSearch) {
        if (!TextUtils.isEmpty(toSearch)) {
            MtrxRooms.fetchSearch(toSearch);
        }
    }

    /**
     * Every return to the screen clears the search and reloads, so the full list is shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Remove focus
        View view = getView();
        if (view != null) {
            removeFocus(view, true);
        }

        // Fetch invitations
        MtrxRooms.fetchInvitations();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // With saved state, only the scroll position is reapplied; onResume, which runs next,
        // still starts a fetch.
        if (savedInstanceState != null) {
            // Get state
            restoreState();
        } else {
            // Fetch rooms
            fetchRooms();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
    }

    /**
     * Left unchanged until both the RecyclerView and its layout manager exist.
     */
    private void saveState() {
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }
    }

    /**
     * Does nothing until saveState has stored a state at least once.
     */
    private void restoreState() {
        if (recyclerViewState != null) {
            if (recyclerView.getLayoutManager() != null) {
                // Restore state
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            }
        }
    }

    /**
     * Invitations are requested first; rooms are requested only once the invitation list arrives,
     * so the RoomsList handler sees fresh invitations.
     */
    private void fetchRooms() {
        // Get invitation request
        MtrxRooms.fetchInvitations();
    }

    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RefreshRoomsList event)
    {
        fetchRooms();
    }

    // Invitation list have been received
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.InvitationList event)
    {
        Logger.d("RCV InvitationList");

        // A null event yields an empty list; the copy keeps later changes to the event out of this
        // list.
        mtrxInvitationList = event != null ? new ArrayList<>(event) : new ArrayList<>(0);

        MtrxRooms.fetch(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxInvitation.MtrxInvitationEvent event) {
        Logger.d("RCV MtrxInvitationEvent");

        PopupLoadInProgress.hide();

        // On success, an accept opens that room's messages, and any other outcome reloads
        // invitations; a failure shows a warning popup.
        if (!event.hasError) {
            if (event.isAboutAccept) {
                NavigateTo.roomMessagesActivity(App.getAppContext(), event.roomId);
            } else {
                // Fetch new invitations list
                MtrxRooms.fetchInvitations();
            }
        } else {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }


    // Group invitations, favorites and rooms and set data to adapter
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RoomsList event)
    {
        Logger.d("RCV RoomsList");

        // The list is rebuilt from scratch. loopCount always equals the list size, so each
        // add(loopCount, ...) appends.
        mtrxRoomList.clear();
        int loopCount = 0;

        // Adds invitations to list
        if (mtrxInvitationList != null && mtrxInvitationList.size() > 0) {
            // Set header
            mtrxRoomList.add(0, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_HEADER_INVITE, null, null));
            loopCount++;

            // Add item
            for (MtrxInvitation mtrxInvitation : mtrxInvitationList) {
                mtrxRoomList.add(loopCount, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_INVITE, null, mtrxInvitation));
                loopCount++;
            }

            // Invitations are used once; a later RoomsList with no new InvitationList shows no
            // invitation section.
            mtrxInvitationList.clear();
        }

        boolean addHeaderFavorite = true;

        // Get favorites
        for (MtrxRoom mtrxRoom : event) {
            if (mtrxRoom.isFavorite) {
                if (addHeaderFavorite) {
                    // Set header
                    mtrxRoomList.add(loopCount, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_HEADER_FAVORITE, null, null));
                    loopCount++;
                    addHeaderFavorite = false;
                }

                mtrxRoomList.add(loopCount, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_FAVORITE, mtrxRoom, null));
                loopCount++;
            }
        }

        boolean addHeaderRoom = true;

        // Get rooms
        for (MtrxRoom mtrxRoom : event) {
            if (!mtrxRoom.isFavorite) {
                if (addHeaderRoom) {
                    // Set header
                    mtrxRoomList.add(loopCount, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_HEADER_ROOM, null, null));
                    loopCount++;
                    addHeaderRoom = false;
                }

                mtrxRoomList.add(loopCount, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_ROOM, mtrxRoom, null));
                loopCount++;
            }
        }

        // Checked before the footer is added, so the footer alone never counts as content.
        emptyRoomMessage.setVisibility(mtrxRoomList.size() > 0 ? View.GONE : View.VISIBLE);

        if (getActivity() != null)
        {
            // Set footer
            mtrxRoomList.add(loopCount, new MtrxRoomsFragment.CompositeItem(MtrxRoomsFragment.CompositeItem.TYPE_FOOTER, null, null));

            adapter = new MtrxRoomsRecyclerViewAdapter(mtrxRoomList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Reapplies the saved scroll position, which a freshly set adapter would otherwise
            // reset to the top.
            restoreState();
        }

        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * One row of the list. Invite rows carry an invitation, favorite and room rows carry a room,
     * and headers and the footer carry neither. It is an inner class, so each instance needs a
     * fragment instance.
     */
    public class CompositeItem {
        public static final int TYPE_INVITE = 0;
        public static final int TYPE_FAVORITE = 1;
        public static final int TYPE_ROOM = 2;
        public static final int TYPE_HEADER_INVITE = 3;
        public static final int TYPE_HEADER_FAVORITE = 4;
        public static final int TYPE_HEADER_ROOM = 5;
        public static final int TYPE_FOOTER = 6;

        public int type;
        public MtrxRoom mtrxRoom;
        public MtrxInvitation mtrxInvitation;

        CompositeItem(int type, MtrxRoom room, MtrxInvitation invitation) {
            this.type = type;
            this.mtrxRoom = room;
            this.mtrxInvitation = invitation;
        }
    }
}
