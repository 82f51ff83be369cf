/*
 * Holds the search field, three tabs and a pager of ContactsFragment pages. Page i shows request
 * type PAGE_TYPES[i], which equals i, so a Contacts result goes to mPages[typeRequest]. mPages is
 * filled as the pager instantiates its pages. Switching tabs or starting the screen fetches the
 * current page again. Search mode starts at the first non-empty text, and every later change goes
 * to ContactsActivity.searchQuery until closeSearch collapses the search.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Directory screen content: a search field, then tabs (all, favourites, VIP) over a pager of
 * ContactsFragment. Typing in the search field opens ContactsActivity's search fragment over the
 * tabs; clearing it closes the search.
 */
public class ContactsPagerFragment extends EventBusSubscriberFragment {

    /**
     * Page positions equal the Contacts request types they show.
     */
    private static final int[] PAGE_TYPES = {Contacts.TYPE_REQUEST_ALL, Contacts.TYPE_REQUEST_FAVORITES, Contacts.TYPE_REQUEST_VIP};
    /**
     * Same order as PAGE_TYPES: tab i selects page i.
     */
    private static final int[] TAB_IDS = {R.id.tab_all, R.id.tab_favorites, R.id.tab_vip};

    private ViewPager mPager;
    private EditText mSearchField;
    private View mRootView;
    /**
     * An entry stays null until the pager has created that page.
     */
    private final ContactsFragment[] mPages = new ContactsFragment[PAGE_TYPES.length];
    /**
     * True from the first non-empty query until closeSearch.
     */
    private boolean mSearching = false;

    public ContactsPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_contacts_pager, container, false);
        mPager = mRootView.findViewById(R.id.pager);
        mSearchField = mRootView.findViewById(R.id.search_field);

        // Only the visible page is resumed; the other pages stop at started.
        mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Called only for pages the manager does not already hold.
                return ContactsFragment.newInstance(PAGE_TYPES[position]);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also called for pages the manager restores, so the references stay right.
                ContactsFragment fragment = (ContactsFragment) super.instantiateItem(container, position);
                mPages[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGE_TYPES.length;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                // A tab change fetches the first page of the new tab again.
                refreshCurrentFragment();
            }
        });

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int position = i;
            mRootView.findViewById(TAB_IDS[i]).setOnClickListener(v -> mPager.setCurrentItem(position));
        }
        // Highlights the page the pager starts on: 0, or the restored item.
        selectTab(mPager.getCurrentItem());

        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ContactsActivity activity = (ContactsActivity) getActivity();
                if (activity == null)
                    return;
                String query = s.toString().trim();
                // Text made only of spaces trims to empty and does not open the search.
                if (!mSearching && query.length() > 0) {
                    mSearching = true;
                    activity.searchActionExpand();
                }
                // Once searching, every change, including one that trims to empty, is forwarded;
                // the search stays open until closeSearch.
                if (mSearching)
                    activity.searchQuery(query);
            }
        });
        mRootView.findViewById(R.id.search_clear).setOnClickListener(v -> closeSearch());
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the page in view (and moves the realtime window onto it).
        if (!mSearching)
            mPager.post(this::refreshCurrentFragment);
    }

    private void closeSearch() {
        // This fires afterTextChanged while mSearching is still true, so an empty query is sent
        // before the search collapses.
        mSearchField.setText("");
        ContactsActivity activity = (ContactsActivity) getActivity();
        if (mSearching && activity != null) {
            mSearching = false;
            activity.searchActionCollapse();
        }
        Ui.hideSoftKeyboard(mSearchField);
    }

    private void selectTab(int position) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = mRootView.findViewById(TAB_IDS[i]);
            tab.setSelected(i == position);
            // Unselected tabs are drawn at half opacity.
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
    }

    public String getQuery() {
        // Trimmed, like the queries sent to the activity.
        return mSearchField == null ? "" : mSearchField.getText().toString().trim();
    }

    public void getSearchFocus() {
        if (mSearchField != null)
            mSearchField.requestFocus();
    }

    public void refreshCurrentFragment() {
        ContactsFragment current = getCurrentFragment();
        if (current != null)
            current.fetch();
    }

    /**
     * A page of results goes to the tab of its request type.
     */
    public void updateContactList(Contacts contacts) {
        // Works only because page positions equal the request types; any other type is dropped.
        if (contacts.typeRequest < 0 || contacts.typeRequest >= mPages.length)
            return;
        // A page that is not created yet drops the result.
        ContactsFragment page = mPages[contacts.typeRequest];
        if (page != null)
            page.updateContactList(contacts);
    }

    public void setLastRealTimeActive(Contacts.EventRealtimeActive eventRealtimeActive) {
        // Only the page in view keeps the realtime state.
        ContactsFragment current = getCurrentFragment();
        if (current != null)
            current.setLastRealTimeActive(eventRealtimeActive);
    }

    public ContactsFragment getCurrentFragment() {
        if (mPager == null)
            return null;
        // Null when the page at the current position has not been created yet.
        return mPages[mPager.getCurrentItem()];
    }

    /**
     * Pick mode ends when its call is gone.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        // Runs on every CallState, including the sticky one replayed at subscription, so pick mode
        // is checked as soon as the screen listens.
        ContactsActivity activity = (ContactsActivity) getActivity();
        if (activity != null)
            activity.checkPickableBundle(R.string.title_fragment_contacts);
    }
}
