/*
 * Lets the user search contacts and pick them either to invite into an existing room or to start a
 * one-to-one chat, depending on the fragment arguments read in onCreate. Each change to the search
 * field passes lowercased text to the queue of a ContactSearchHandler. Results come back as
 * Contacts.SearchResult events on the main thread through EventBus, which is registered in onStart
 * and unregistered in onStop. Each result set is filtered against the room and its membership,
 * then shown through a newly built adapter. That adapter is constructed with this fragment, and
 * the public methods at the end open a room-name dialog or start a one-to-one room for code
 * holding such a reference.
 */
package com.galvevik.vera.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.adapters.MtrxInviteMembersRecyclerViewAdapter;
import com.galvevik.vera.core.ContactSearchHandler;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// -------------------------------------------------------------------------------------------------
// FRAGMENT
// -------------------------------------------------------------------------------------------------
public class MtrxInviteMemberFragment extends Fragment
{
    /**
     * To pass parameter to fragment
     */
    public final static String ROOM_ID = "ROOM_ID";

    /**
     * Stays null in direct-chat mode, or when there are no arguments or no ROOM_ID; it is passed
     * to every adapter built here.
     */
    String roomId = null;
    /**
     * Room in witch member is to be invited.
     */
    MtrxRoom room;
    /**
     * When true, room and roomId are forced to null, so the membership filter in onMessageEvent
     * lets every allowed contact through.
     */
    boolean createDirectChat = false;

    RecyclerView recyclerView;
    MtrxInviteMembersRecyclerViewAdapter adapter;
    /**
     * The same list instance is cleared and refilled in place, so each new adapter wraps this one
     * object.
     */
    List<Contact> contactList;
    LinearLayoutManager mLinearLayoutManager;
    EditText searchText;
    ContactSearchHandler mSearchHandler;
    /**
     * Used both as the result count given to ContactSearchHandler and as the item view cache size,
     * so a full page of results can stay cached without rebinding.
     */
    static final int SEARCH_RESULT_NR_OF_VALUES = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.in();
        super.onCreate(savedInstanceState);
        // Built before the view exists because the text watcher in onCreateView uses it.
        mSearchHandler = new ContactSearchHandler(getActivity(), SEARCH_RESULT_NR_OF_VALUES);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // With no bundle, both modes stay off and room stays null, so results are filtered as
            // in direct-chat mode but without that mode's hint text.
            boolean isDirectChat = bundle.getBoolean("DIRECT_CHAT", false);
            if (isDirectChat) {
                createDirectChat = true;
                room = null;
                roomId = null;
            } else {
                roomId = bundle.getString(ROOM_ID);
                if (roomId != null) {
                    // May remain null if MtrxRooms.getRoom finds no room; the result filter then
                    // treats the screen as having no room.
                    room = MtrxRooms.getRoom(roomId);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup view, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_mtrx_invite_member , view, false);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = v.findViewById(R.id.members_list);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        contactList = new ArrayList<>();
        adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(SEARCH_RESULT_NR_OF_VALUES);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Returning false leaves scrolling to the RecyclerView, while any touch still hides the
        // keyboard.
        recyclerView.setOnTouchListener((v1, event) -> {
            Ui.hideSoftKeyboard(v1);
            return false;
        });

        searchText = v.findViewById(R.id.search_members);
        // Auto show keyboard with delayed
        new Handler().postDelayed(() -> {
            searchText.requestFocus();
            Ui.showSoftKeyboard(getActivity());
        }, 300);
        // Enter in create room invite
        if (createDirectChat) {
            ((TextView) v.findViewById(R.id.no_result)).setText(R.string.mtrx_room_members_search_chat_explanation);
            v.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            searchText.setHint(R.string.mtrx_room_members_search_direct_chat_hint);
        }
        else if (room != null) {
            ((TextView) v.findViewById(R.id.no_result)).setText(
                v.getContext().getString(R.string.mtrx_room_members_search_invite_explanation, room.name));
            v.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Clear search text button
        ImageView buttonClearSearchText = v.findViewById(R.id.button_clear_search_members);

        searchText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the field rather than s and lowercases it with the default locale, so
                    // a change in case alone is not a new filter.
                    String text = searchText.getText().toString().toLowerCase(Locale.getDefault());
                    // Work is done only when the filter actually changes: typing "Ab" after "ab"
                    // lowercases to "ab" again, so nothing is queued.
                    if (!mSearchHandler.getFilterText().equals(text)) {
                        mSearchHandler.setFilterText(text);
                        if (text.length() > 0) {
                            // The search is queued, not run; the queue is released in
                            // onMessageEvent through stopWaiting and doNextSearch(true).
                            mSearchHandler.getQueue().setNextSearch(text);
                        }
                        else {
                            buttonClearSearchText.setVisibility(View.INVISIBLE);
                            clearRecycleView();
                        }
                    }

                    // Kept outside the change check so the clear button reappears even when the
                    // filter text did not change.
                    if (text.length() > 0) {
                        buttonClearSearchText.setVisibility(View.VISIBLE);
                    }
                }
            }
        );

        // Clear search text button
        buttonClearSearchText.setOnClickListener(v12 -> searchText.setText(""));

        return v;
    }

    @Override
    public void onResume()
    {
        Logger.in();
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        if (getView() != null) {
            Ui.hideSoftKeyboard(getView());
        }
    }


    /**
     * Runs for every event, even null, empty or failed ones. It starts by releasing the search
     * queue and ends by asking it for the next search, so typed text that was queued while waiting
     * is still searched. A result with zero items, a failed fetch, or null items clears the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts.SearchResult event) {
        mSearchHandler.getQueue().stopWaiting();
        if (event != null && event.contacts != null) {
            // A failed fetch or null items take the else branch and clear the list, as does an
            // empty array.
            if (!event.contacts.failedFetch && event.contacts.items != null) {
                if (event.contacts.items.length > 0) {
                    contactList.clear();
                    for (Contact o : event.contacts.items) {
                        boolean addSearchResult = false;

                        // Contacts not allowed on Matrix, and the user's own contact, are never
                        // offered.
                        if (o.isMatrixAllowed() &&
                            !UserProfile.isMyself(o.contactId)) {

                            Contact.Matrix matrix = o.externalServices.Matrix;
                            // No room keeps the contact. An encrypted room needs
                            // isMatrixSecureAllowed and non-membership, and an unencrypted one
                            // needs a non-null userType and non-membership. For example, a
                            // secure-allowed contact already in an encrypted room's member list is
                            // skipped.
                            if (room == null || (room.isEncrytped ?
                                (o.isMatrixSecureAllowed() && !room.isInMemberList(matrix.userID)) :
                                (matrix.userType != null && !room.isInMemberList(matrix.userID)))) {
                                addSearchResult = true;
                            }
                        }
                        if (addSearchResult) {
                            contactList.add(o);
                        }
                    }

                    // The adapter is given the field's current lowercased text, which may be newer
                    // than the text that produced these results.
                    adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
                    String searchText = this.searchText.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.setSearchText(searchText);

                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // This path runs even if every contact was filtered out; the list is then
                    // shown empty and no_result stays hidden.
                    recyclerView.setVisibility(View.VISIBLE);
                    // getView() may return null once the view is destroyed, hence the check.
                    View view = getView();
                    if (view != null) {
                        view.findViewById(R.id.no_result).setVisibility(View.GONE);
                    }
                } else {
                    clearRecycleView();
                }
            } else {
                clearRecycleView();
            }
        }

        // Runs for null events too, so a search typed meanwhile is always started.
        mSearchHandler.getQueue().doNextSearch(true);
    }

    /**
     * Shows no_result over an empty adapter but leaves the RecyclerView's own visibility
     * unchanged.
     */
    private void clearRecycleView() {
        contactList.clear();
        adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. OK creates the room with the typed
     * name, an empty second text argument, the given users and the encryption flag. Cancel pops
     * the back stack, leaving this screen.
     */
    public void inviteAndCreateRoom(Context context, String mXid, List<String> users, boolean encrypted) {
        View customLayout = LayoutInflater.from(context).inflate(R.layout.mtrx_modal_create_room, null);
        EditText roomName = customLayout.findViewById(R.id.room_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(customLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // This is a second check behind the watcher below, which hides OK for blank names;
            // unlike the watcher, it does not trim.
            if (!TextUtils.isEmpty(roomName.getText().toString())) {
                dialog.dismiss();
                PopupLoadInProgress.show(getActivity());
                MtrxRooms.createRoom(context, roomName.getText().toString(), "", users, encrypted);
            } else {
                ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_room_name_invalid, "", ErrorManager.ErrorLevel.INFO);
            }
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only after show(), which is why this follows dialog.show().
        final Button createRoomButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        roomName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0) {
                    createRoomButton.setEnabled(true);
                    createRoomButton.setVisibility(View.VISIBLE);
                } else {
                    createRoomButton.setVisibility(View.GONE);
                    createRoomButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Setting "" fires onTextChanged with empty text, so OK starts hidden and disabled until a
        // non-blank name is typed.
        roomName.setText("");
    }

    public boolean isCreateDirectChat() {
        return createDirectChat;
    }

    /**
     * Does nothing when the contact has no Matrix entry or userID; otherwise it shows a progress
     * popup and requests the room.
     */
    public void createDirectChatRoom(Contact contact) {
        Contact.Matrix matrix = (contact.externalServices != null ? contact.externalServices.Matrix : null);
        if (matrix != null && matrix.userID != null) {
            PopupLoadInProgress.show(getActivity());
            MtrxRooms.createOneToOneRoom(matrix.userID);
        }
    }
}
