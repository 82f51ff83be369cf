/*
 * Shows one list of directory contacts and does its paging. The first page replaces the rows and
 * mCurrentContacts remembers it. When scrolling nears the end, the scroll listener asks for the
 * next page, and updateContactList appends it. When scrolling stops, the realtime window moves to
 * the page in view. A refresh rewrites rows in place. The search list also merges device contacts,
 * found through the host activity's finder.
 */
package com.galvevik.vera.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.adapters.ContactRecyclerViewAdapter;
import com.galvevik.vera.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.core.LocalContactsFinder;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.utils.Logger;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One list of directory contacts: a page of ContactsPagerFragment (all, favourites, VIP) or, built
 * with the no-arg constructor, the search results shown over the pager by ContactsActivity.
 * Results reach it through ContactsActivity, which receives the Contacts events.
 */
public class ContactsFragment extends EventBusSubscriberFragment {

    /**
     * Bundle key holding the request type.
     */
    private static final String ARG_TYPE = "typeRequest";

    /**
     * Used when there are no arguments, as with the no-arg search instance.
     */
    private int mTypeRequest = Contacts.TYPE_SEARCH_ONALL;
    private ContactRecyclerViewAdapter mAdapter;
    private UpdatingRangeRecyclerViewScrollListener mScrollListener;
    private LinearLayoutManager mLayoutManager;
    private View mNoResult;

    /**
     * Last page received (its next link drives paging). Null until the first page.
     */
    private Contacts mCurrentContacts = null;
    /**
     * Stored for the host activity; this class only keeps it.
     */
    private Contacts.EventRealtimeActive mLastRealtimeActive = null;
    /**
     * Last text sent to the device contacts search, so the same text is not searched twice; reset
     * by clearAdapter.
     */
    private String mLocalSearchText = "";
    /**
     * Start index of the page that realtime currently follows; it is set back to 0 on each first
     * page.
     */
    private int mRealtimeOffset = 0;
    /**
     * Limits the permission request to once per fragment instance.
     */
    private boolean mContactsPermissionAsked = false;

    public ContactsFragment() {
    }

    /**
     * The type goes into the arguments so that a fragment recreated by the system keeps it.
     */
    public static ContactsFragment newInstance(int typeRequest) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, typeRequest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mTypeRequest = getArguments().getInt(ARG_TYPE, Contacts.TYPE_SEARCH_ONALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        mNoResult = view.findViewById(R.id.no_result);
        RecyclerView recyclerView = view.findViewById(R.id.contacts_list);
        mLayoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        // The same listener is handed to the adapter and registered on the list, so the adapter
        // and the scroll events share one range state.
        mScrollListener = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, Contacts.LENGTH, 0, 10, 0, false) {
            @Override
            public void onLoadRange(Range range) {
                // The end of the list is near: the next page, if the server announced one.
                if (Contacts.hasNext(mCurrentContacts) && getContext() != null) {
                    Contacts.getNext(getContext(), mCurrentContacts);
                } else {
                    onLoadingDone(0);
                }
            }
        };
        mAdapter = new ContactRecyclerViewAdapter(mScrollListener);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(mScrollListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Once scrolling stops, realtime follows the page of contacts in view.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || mCurrentContacts == null || getContext() == null)
                    return;
                int first = mLayoutManager.findFirstVisibleItemPosition();
                if (first < 0)
                    return;
                // Integer division rounds down to a page start. For example, first = 2·LENGTH + 7
                // gives offset 2·LENGTH.
                int offset = (first / Contacts.LENGTH) * Contacts.LENGTH;
                // Only a change of page sends a new realtime range, not every stop of the scroll.
                if (offset != mRealtimeOffset) {
                    mRealtimeOffset = offset;
                    Contacts.setRealtimeOnRange(getContext(), mCurrentContacts, offset);
                }
            }
        });

        // Only the search list merges device contacts, so only it needs the permission.
        if (mTypeRequest == Contacts.TYPE_SEARCH_ONALL)
            askContactsPermission();
        return view;
    }

    /**
     * Device contacts are searched too, which needs READ_CONTACTS (request code 5470; the answer
     * reaches ContactsActivity.onRequestPermissionsResult).
     */
    private void askContactsPermission() {
        Activity activity = getActivity();
        // Asked only when the permission is missing and has not yet been asked by this instance.
        if (activity != null && !mContactsPermissionAsked && !Permission.checkContactsPermission(activity)) {
            mContactsPermissionAsked = true;
            Permission.requestContactsPermissions(activity);
        }
    }

    /**
     * First page of this list, fetched again (also registers the realtime window on it).
     */
    public void fetch() {
        if (getContext() == null)
            return;
        switch (mTypeRequest) {
            case Contacts.TYPE_REQUEST_ALL:
                Contacts.fetchAll(getContext());
                break;
            case Contacts.TYPE_REQUEST_FAVORITES:
                Contacts.fetchFavorites(getContext());
                break;
            case Contacts.TYPE_REQUEST_VIP:
                Contacts.fetchVip(getContext());
                break;
            default:
                // Search results are asked by ContactsActivity.searchQuery.
                break;
        }
    }

    /**
     * Resets the paging page, the device search memory and the realtime window, so the next result
     * starts from scratch.
     */
    public void clearAdapter() {
        mCurrentContacts = null;
        mLocalSearchText = "";
        mRealtimeOffset = 0;
        if (mAdapter != null)
            mAdapter.clear();
    }

    public void showNoResultMessage() {
        if (mAdapter != null && mAdapter.getItemCount() > 0)
            mAdapter.clear();
        if (mNoResult != null)
            mNoResult.setVisibility(View.VISIBLE);
    }

    private void hideNoResultMessage() {
        if (mNoResult != null)
            mNoResult.setVisibility(View.GONE);
    }

    /**
     * A first page replaces the list, a next page is appended; a refresh rewrites rows in place.
     */
    public void updateContactList(Contacts contacts) {
        if (mAdapter == null)
            return;
        // Refreshes leave mCurrentContacts and the paging state untouched.
        if (contacts.isRefresh) {
            refreshContacts(contacts);
            return;
        }
        hideNoResultMessage();
        // The newest page's next link is what onLoadRange follows.
        mCurrentContacts = contacts;
        if (contacts.isInitialRequest) {
            mRealtimeOffset = 0;
            // The scroll listener starts counting again for the new list.
            mScrollListener.reset();
            mAdapter.setContacts(contacts);
        } else {
            mAdapter.addContacts(contacts);
        }
    }

    /**
     * The rows of the refreshed window (its offset query, 0 without one) are replaced by the new
     * ones.
     */
    public void refreshContacts(Contacts contacts) {
        if (mAdapter == null || contacts.items == null)
            return;
        // With no rows yet, a refresh acts as a first page.
        if (mAdapter.getItemCount() == 0) {
            mCurrentContacts = contacts;
            mAdapter.setContacts(contacts);
            return;
        }
        int offset = 0;
        if (contacts.queries != null && contacts.queries.get("offset") != null) {
            try {
                offset = Integer.parseInt(contacts.queries.get("offset"));
            } catch (NumberFormatException e) {
                Logger.w("Refresh offset invalid " + contacts.queries.get("offset"));
            }
        }
        List<Contact> list = mAdapter.getmValues();
        // For example, with offset 40, 20 items and 50 rows, positions 40 to 49 are replaced and
        // 10 rows are appended as 50 to 59.
        for (int i = 0; i < contacts.items.length; i++) {
            int position = offset + i;
            if (position < list.size())
                list.set(position, contacts.items[i]);
            else
                list.add(contacts.items[i]);
        }
        mAdapter.setmValues(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Highlights the searched words in the rows and looks the same text up in the device
     * contacts (once per text).
     */
    public void setSearchText(String text) {
        if (mAdapter == null)
            return;
        // Highlighting is updated for every text, including empty or repeated text.
        mAdapter.setSearchText(text);
        mAdapter.notifyDataSetChanged();

        if (TextUtils.isEmpty(text) || text.equals(mLocalSearchText))
            return;
        // The host must be ContactsActivity, because the device search lives there.
        ContactsActivity activity = (ContactsActivity) getActivity();
        if (activity != null && activity.mLocalContactsFinder != null) {
            // The text is remembered only when the finder exists, so a later call with the same
            // text still searches.
            mLocalSearchText = text;
            activity.mLocalContactsFinder.fetchSearchLocalContacts(text);
        }
    }

    public void setLastRealTimeActive(Contacts.EventRealtimeActive eventRealtimeActive) {
        mLastRealtimeActive = eventRealtimeActive;
    }

    public Contacts.EventRealtimeActive getLastRealtimeActive() {
        return mLastRealtimeActive;
    }

    public boolean hasItem() {
        return mAdapter != null && mAdapter.getItemCount() > 0;
    }

    public void addLocalContacts(LocalContactsFinder.LocalContactsList localContacts) {
        if (mAdapter == null)
            return;
        // An empty device result leaves the no-result message as it was.
        if (localContacts.size() > 0)
            hideNoResultMessage();
        mAdapter.addLocalContacts(localContacts);
    }

    public Contacts getCurrentContacts() {
        return mCurrentContacts;
    }

    /**
     * Call buttons follow the ongoing calls.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        // The sticky CallState is replayed on subscription; before onCreateView there is no
        // adapter, and the event is ignored.
        if (mAdapter != null)
            mAdapter.setCallOngoing(callState.getCalls());
    }
}
