package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.acdGroupReasonsRecyclerViewAdapter;
import com.galvevik.vera.models.ACDPauseReasons;
import com.galvevik.vera.models.Groups;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ACD agent screen: the ACD groups of the user, each with a switch to log in or out as operator,
 * and the pause reasons; choosing a reason puts the agent in pause until the pause is ended.
 */
public class AcdAgentActivity extends BaseActivity {

    private static final String URL_PAUSE = ConstsRest.V2_BASE_SERVICE.concat("ACDAgent/pause");
    /**
     * Time left to the login/logout request before the groups are fetched again.
     */
    private static final long GROUPS_REFRESH_DELAY_MS = 1000;

    private ACDPauseReasons.PauseReason[] mReasons = new ACDPauseReasons.PauseReason[0];
    /**
     * Reason of the pause in force, null when not in pause.
     */
    private String mPauseReasonID;
    private GroupsAdapter mGroupsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acd_agent);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.acd_agent_title);

        RecyclerView groups = findViewById(R.id.acd_groups_list);
        groups.setLayoutManager(new LinearLayoutManager(this));
        mGroupsAdapter = new GroupsAdapter();
        groups.setAdapter(mGroupsAdapter);

        RecyclerView reasons = findViewById(R.id.acd_pause_reasons);
        reasons.setLayoutManager(new LinearLayoutManager(this));
        reasons.setAdapter(new acdGroupReasonsRecyclerViewAdapter(this, mReasons));

        findViewById(R.id.acd_end_pause).setOnClickListener(v -> endPause(v));
        showPause(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Groups.fetch(this, true);
        ACDPauseReasons.fetch(this);
        fetchPause();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Groups groups) {
        mGroupsAdapter.setGroups(groups.results);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ACDPauseReasons pauseReasons) {
        if (pauseReasons.failedFetch)
            return;
        mReasons = pauseReasons.reasons;
        ((RecyclerView) findViewById(R.id.acd_pause_reasons)).setAdapter(new acdGroupReasonsRecyclerViewAdapter(this, mReasons));
        if (mPauseReasonID != null)
            showPause(getReasonText(mPauseReasonID));
    }

    /**
     * Reads the pause in force; the server answers an error when the agent is not in pause.
     */
    private void fetchPause() {
        RestClient.getInstance().executeGet(this, URL_PAUSE, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                ACDPauseReasons.PauseReason pause = new Gson().fromJson(response, ACDPauseReasons.PauseReason.class);
                Ui.runOnUiThread(AcdAgentActivity.this, () -> {
                    mPauseReasonID = pause == null ? null : pause.acdPauseReasonID;
                    showPause(mPauseReasonID == null ? null : getReasonText(mPauseReasonID));
                });
            }

            @Override
            public void onError(Exception exception) {
                Logger.w("Pause not read. " + exception.getMessage());
            }
        });
    }

    /**
     * Puts the agent in pause for the given reason.
     */
    public void setPause(final String acdPauseReasonID) {
        String body = new Gson().toJson(Collections.singletonMap("acdPauseReasonID", acdPauseReasonID));
        RestClient.getInstance().executePost(this, URL_PAUSE, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Ui.runOnUiThread(AcdAgentActivity.this, () -> {
                    mPauseReasonID = acdPauseReasonID;
                    showPause(getReasonText(acdPauseReasonID));
                    Groups.fetch(AcdAgentActivity.this, true);
                });
            }

            @Override
            public void onError(Exception exception) {
                Logger.w("Pause not set. " + exception.getMessage());
            }
        });
    }

    private void endPause(View v) {
        Ui.blockButtonInputTemporarily(v);
        RestClient.getInstance().executeDelete(this, URL_PAUSE, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Ui.runOnUiThread(AcdAgentActivity.this, () -> {
                    mPauseReasonID = null;
                    showPause(null);
                    Groups.fetch(AcdAgentActivity.this, true);
                });
            }

            @Override
            public void onError(Exception exception) {
                Logger.w("Pause not ended. " + exception.getMessage());
            }
        });
    }

    private String getReasonText(String acdPauseReasonID) {
        for (ACDPauseReasons.PauseReason reason : mReasons) {
            if (reason.acdPauseReasonID != null && reason.acdPauseReasonID.equals(acdPauseReasonID))
                return reason.text;
        }
        return "";
    }

    /**
     * reason null: not in pause.
     */
    private void showPause(String reason) {
        TextView status = findViewById(R.id.acd_pause_status);
        if (reason == null) {
            status.setText(R.string.acd_agent_not_in_pause);
            findViewById(R.id.acd_end_pause).setVisibility(View.GONE);
        } else {
            status.setText(getString(R.string.acd_agent_in_pause, reason));
            findViewById(R.id.acd_end_pause).setVisibility(View.VISIBLE);
        }
    }

    private void switchLogin(Groups.GroupSummary group) {
        group.switchLoginOperator(this);
        Ui.runOnUiThread(this, () -> Groups.fetch(AcdAgentActivity.this, true), GROUPS_REFRESH_DELAY_MS);
    }

    private class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.Holder> {
        private Groups.GroupSummary[] mGroups = new Groups.GroupSummary[0];

        void setGroups(Groups.GroupSummary[] groups) {
            mGroups = groups == null ? new Groups.GroupSummary[0] : groups;
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_acd_group, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final Groups.GroupSummary group = mGroups[position];
            holder.label.setText(group.label);
            holder.details.setText(getString(R.string.acd_group_details, group.nbLoggedOperators, group.nbOperators,
                    group.nbInPauseOperators, group.nbClientsInQueue));
            holder.login.setOnCheckedChangeListener(null);
            holder.login.setChecked(group.activeMember);
            holder.login.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked != group.activeMember)
                    switchLogin(group);
            });
        }

        @Override
        public int getItemCount() {
            return mGroups.length;
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView label;
            final TextView details;
            final SwitchCompat login;

            Holder(View view) {
                super(view);
                label = view.findViewById(R.id.acd_group_label);
                details = view.findViewById(R.id.acd_group_details);
                login = view.findViewById(R.id.acd_group_login);
            }
        }
    }
}
