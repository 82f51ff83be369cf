/*
 * Lists public community rooms that the user has not joined yet, lets them search the list, and
 * joins a room after they confirm. Every request goes through CommunityRooms.fetch. That happens
 * on resume, on each change to the search text and on pull-to-refresh. The room list is rebuilt on
 * the main thread whenever a CommunityRooms event is delivered. Choosing a room raises a
 * confirmation dialog and then an invite request. The EventInvitation handler closes the progress
 * popup and opens the room if the request succeeded.
 */
package com.galvevik.vera.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.MtrxSearchPublicRoomsRecyclerViewAdapter;
import com.galvevik.vera.models.mtrx.CommunityRooms;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxSearchPublicRoomActivity extends BaseActivity {

    RecyclerView                                        recyclerView;
    MtrxSearchPublicRoomsRecyclerViewAdapter            adapter;
    /**
     * Backing list handed to the adapter at construction; after that, rows are changed only
     * through the adapter's clearItem and addItem.
     */
    List<CommunityRooms.CommunityRoom>                  CommunityRoomList;
    LinearLayoutManager                                 mLinearLayoutManager;
    SwipeRefreshLayout                                  mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_search_public_room);
        Ui.setupToolBar(this,R.id.toolbar_subpage_mtrx);
        Ui.setToolbarTitle(this, R.string.mtrx_main_search_public_menu_item);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView = findViewById(R.id.rooms_list);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Touching the list hides the soft keyboard opened by the search field. Returning false
        // lets scrolling and row taps carry on as usual.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null){
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        CommunityRoomList = new ArrayList<>();
        adapter = new MtrxSearchPublicRoomsRecyclerViewAdapter(this, CommunityRoomList);
        recyclerView.setAdapter(adapter);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The spinner shows from the start and is turned off by the first CommunityRooms event
        // that arrives.
        mSwipeRefreshLayout.setRefreshing(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume with an empty query, whatever text is in the search field, so
        // coming back to the screen reloads the unfiltered list.
        CommunityRooms.fetch("");
    }





    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityRooms event) {
        Logger.d("RCV Mtrx CommunityRooms");

        try {
            // The list is cleared first, so each event fully replaces the previous results. Rooms
            // the user already belongs to are dropped. For example, results A, B and C, with B
            // already joined, show A and C.
            adapter.clearItem();
            for (CommunityRooms.CommunityRoom o : event.results){
                if (!MtrxRooms.isMyselfMember(o.matrixRoomID)) {
                    adapter.addItem(o);
                }
            }
            // The spinner is turned off even when every result was filtered out and the list is
            // empty.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            Logger.w("Error : " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_mtrx_search_public_room, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(true);
        // Both a submitted query and every keystroke start a new fetch. Each reply then replaces
        // the list, whichever query it answered.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return searchRoom(query);

            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return searchRoom(newText);
            }

        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // On expand, the search text is recolored with the toolbar text color from the
                // theme. Both callbacks return true so the expand and the collapse actually
                // happen.
                EditText searchInput = searchView.findViewById(androidx.appcompat.R.id.search_src_text);// Get search text field
                searchInput.setTextColor(Ui.getThemeAttrColor(searchView.getContext(), R.attr.themeToolbarTextColor));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        // Registered here because it needs the SearchView. A pull-to-refresh fetches again with
        // the query currently typed, not the empty one used on resume.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        CommunityRooms.fetch(searchView.getQuery().toString());
                    }
                }
        );
        return true;
    }

    private boolean searchRoom(String name) {
        CommunityRooms.fetch(name);
        // Returning false leaves SearchView's own handling of the query in place.
        return false;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityRooms.EventInvitation event) {
        // Hides the popup shown when the user confirmed a join. On failure, nothing else happens
        // and the user stays on this screen.
        PopupLoadInProgress.hide();
        if (event.isOK){
            NavigateTo.roomMessagesActivity(this, event.roomId);
        }
    }

    /**
     * Asks the user to confirm before joining the chosen room. OK shows the progress popup and
     * sends the invite request. The EventInvitation handler above takes over from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RoomSelected event) {
        Logger.d("RCV RoomSelected");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mtrx_confirm_join_room_dialog, event.roomName));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                PopupLoadInProgress.show(MtrxSearchPublicRoomActivity.this);
                CommunityRooms.inviteMe(event.roomId);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }


}
