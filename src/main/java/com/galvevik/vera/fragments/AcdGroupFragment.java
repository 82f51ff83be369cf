/*
 * Shows a home card that stays hidden until the sticky UserProfile says the user is an ACD agent.
 * For agents it asks Groups.fetch, and the sticky Groups event then fills in the status text and
 * background. A tap posts the fragment itself on the bus.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Groups;
import com.galvevik.vera.models.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home card of an ACD agent: in how many of the ACD groups the user is logged in. Shown only for
 * ACD agents; a tap posts this fragment on the bus and MainActivity opens the ACD screen.
 */
public class AcdGroupFragment extends EventBusSubscriberFragment {

    private View mRoot;
    private TextView mStatus;

    public AcdGroupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_acd_group, container, false);
        mStatus = mRoot.findViewById(R.id.acd_group_status);
        mRoot.setOnClickListener(v -> EventBus.getDefault().post(AcdGroupFragment.this));
        // Hidden by default, so a non-agent never sees the card even for a moment; the sticky
        // UserProfile replayed on subscription then decides.
        mRoot.setVisibility(View.GONE);
        return mRoot;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        // Sticky events can arrive before the view exists or after the fragment is detached.
        if (mRoot == null || getContext() == null)
            return;
        boolean agent = userProfile.isACDAgent();
        mRoot.setVisibility(agent ? View.VISIBLE : View.GONE);
        if (agent)
            Groups.fetch(getContext(), false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Groups groups) {
        if (mStatus == null || getContext() == null)
            return;
        // A null results array counts as zero groups. For example, 2 active of 5 results passes 2
        // and 5 to the string and turns the border green; 0 active restores the plain background.
        int total = groups.results == null ? 0 : groups.results.length;
        mStatus.setText(getString(R.string.acd_groups_logged, groups.countGroupsActive, total));
        mRoot.setBackgroundResource(groups.countGroupsActive > 0 ? R.drawable.layout_background_green_border_style
                : R.drawable.layout_background_style);
    }
}
