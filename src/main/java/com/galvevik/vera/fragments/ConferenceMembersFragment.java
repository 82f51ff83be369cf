/*
 * Lists the parties of the current conference call held by the hosting GroupCallControlActivity,
 * which getActivity() is cast to, with a member count and a status line. onViewCreated reads the
 * parties and builds the adapter; updateMembers re-reads them and replaces the adapter;
 * setCallStatusText sets the status line. When the fragment stops, it asks the activity to show
 * its call control view again.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.adapters.ConferenceMembersRecyclerViewAdapter;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class ConferenceMembersFragment extends EventBusSubscriberFragment {
    private Call.Party[] parties;
    private  TextView conferenceNumberMembers;
    private TextView conferenceStatus;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ConferenceMembersRecyclerViewAdapter mAdapter;


    public ConferenceMembersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conference_members, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast throws if the fragment is hosted by any other activity; a null activity only
        // logs a warning and leaves the views unset.
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if(activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }

        Ui.setToolbarTitle(activity, R.string.callcontrol_text_conference_members_title);

        conferenceNumberMembers = view.findViewById(R.id.conference_number_members);
        conferenceStatus = view.findViewById(R.id.conference_status);

        // Parties are null when the activity has no current call.
        parties = (activity.getCurrentCall() == null) ? null : activity.getCurrentCall().getConferencesParties();

        // With no parties, the count keeps the layout's text here, whereas updateMembers shows 0.
        if (parties != null && parties.length > 0) {
            conferenceNumberMembers.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
        }

        mRecyclerView = view.findViewById(R.id.conference_list_members);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ConferenceMembersRecyclerViewAdapter(getContext(), parties);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setCallStatusText(String status) {
        // Needs onViewCreated to have completed; before that conferenceStatus is null.
        conferenceStatus.setText(status);
    }

    public void updateMembers() {
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if(activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }

        parties = (activity.getCurrentCall() == null) ? null : activity.getCurrentCall().getConferencesParties();

        if (parties != null && parties.length > 0) {
            conferenceNumberMembers.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
        } else {
            conferenceNumberMembers.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, 0));
        }

        // A new adapter is built on each update instead of changing the existing one's data.
        mAdapter = new ConferenceMembersRecyclerViewAdapter(getContext(), parties);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        GroupCallControlActivity callControlActivity = (GroupCallControlActivity) getActivity();
        if (callControlActivity != null) {
            // Lets the activity bring back its call control view once this list is no longer
            // shown.
            callControlActivity.showCallControlView(true);
        }
    }
}
