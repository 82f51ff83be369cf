/*
 * Shows forwarding rules in a vertical list. onCreateView builds the RecyclerView and its adapter,
 * and the sticky EventBus subscriber passes each ForwardingRules object it receives to that
 * adapter. The view has to be created before an event is applied, because the handler writes
 * through mAdapter.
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
import com.galvevik.vera.adapters.ForwardingRuleRecyclerViewAdapter;
import com.galvevik.vera.models.ForwardingRules;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment representing a list of forwarding rules.
 */
public class ForwardingRulesFragment extends EventBusSubscriberFragment {

    /**
     * Created in onCreateView and created again whenever the view is rebuilt; the event handler
     * pushes rules into it.
     */
    ForwardingRuleRecyclerViewAdapter mAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ForwardingRulesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forwardingrule_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        // The inflated layout's root is cast directly, so that root element has to be a
        // RecyclerView or this throws ClassCastException.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new ForwardingRuleRecyclerViewAdapter();
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ForwardingRules forwardingRules) {
        // A failed fetch leaves the rules already shown in place instead of clearing the list.
        if (forwardingRules.failedFetch)
            return;
        mAdapter.setValues(forwardingRules);
    }
}
