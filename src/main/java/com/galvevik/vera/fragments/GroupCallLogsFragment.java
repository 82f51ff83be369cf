/*
 * Shows one tab of group call logs. Each instance reads the tab it serves from its "position"
 * argument and reacts only to SummaryTabs events posted for that tab. On a matching event it
 * switches between the list and an empty-state text and builds a new adapter from the event's
 * list. It keeps the scroll position across the adapter swap by saving the layout manager state
 * before the swap and restoring it after.
 */
package com.galvevik.vera.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.GroupCallLogsActivity;
import com.galvevik.vera.adapters.GroupCallLogsAdapter;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupCallLogsFragment extends EventBusSubscriberFragment {

    /**
     * Tab indices compared with SummaryTabs.position; TYPE_LOGS is 1 and is the default when no
     * argument is given.
     */
    public final static int TYPE_HEADER = 0;
    public final static int TYPE_LOGS = TYPE_HEADER + 1;

    int position;
    GroupCallLogsAdapter adapter;
    RecyclerView recyclerView;
    TextView emptyText;
    Parcelable recyclerViewState;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GroupCallLogsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        Bundle bundle = this.getArguments();
        // Both missing arguments and a missing "position" key fall back to TYPE_LOGS.
        position = (bundle != null) ? bundle.getInt("position", TYPE_LOGS) : TYPE_LOGS;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_call_log_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = view.findViewById(R.id.group_call_logs_list);
        recyclerView.setLayoutManager(linearLayoutManager);
        emptyText = view.findViewById(R.id.group_call_logs_empty);

        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCallLogsActivity.SummaryTabs s) {
        // Every tab instance receives every SummaryTabs event, so events for other tabs are
        // dropped here.
        if (s.position != position) return;
        // An empty list hides the RecyclerView and shows the empty-state text; any other size does
        // the reverse.
        recyclerView.setVisibility((s.list.size() == 0)?View.GONE:View.VISIBLE);
        emptyText.setVisibility((s.list.size() == 0)?View.VISIBLE:View.GONE);
        // Setting a new adapter resets the scroll offset, so the state captured here is put back
        // by restoreState once the new adapter is in place.
        saveState();
        adapter = new GroupCallLogsAdapter(s.list, s.showIcon);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        restoreState();
    }

    private void saveState() {
        if(recyclerView != null && recyclerView.getLayoutManager() != null)
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    private void restoreState() {
        if(recyclerViewState != null && recyclerView.getLayoutManager() != null)
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
    }
}
