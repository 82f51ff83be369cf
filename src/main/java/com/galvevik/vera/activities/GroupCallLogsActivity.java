package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.GroupCallLogsFragment;
import com.galvevik.vera.models.groupcalls.GroupCalls;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * History of the calls to the user's groups, in two tabs of GroupCallLogsFragment: the summary
 * per caller (TYPE_HEADER, with a button to call back as the group) and every call (TYPE_LOGS).
 * Each tab receives its list as a sticky SummaryTabs event carrying its position.
 */
public class GroupCallLogsActivity extends BaseActivity {

    private static final int[] TAB_IDS = {R.id.tab_group_summary, R.id.tab_group_logs};

    /**
     * The content of one tab.
     */
    public static class SummaryTabs {
        public final int position;
        public final List<Object> list;
        public final boolean showIcon;

        public SummaryTabs(int position, List<Object> list, boolean showIcon) {
            this.position = position;
            this.list = list;
            this.showIcon = showIcon;
        }
    }

    private ViewPager mPager;
    private GroupCalls mGroupCalls = null;

    private final FragmentManager.FragmentLifecycleCallbacks mTabStarted = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
            // A tab subscribing late only gets the last sticky SummaryTabs, which may be the
            // other tab's: its own is posted again now that it listens.
            if (f instanceof GroupCallLogsFragment && mGroupCalls != null) {
                Bundle args = f.getArguments();
                int position = args != null ? args.getInt("position", GroupCallLogsFragment.TYPE_LOGS) : GroupCallLogsFragment.TYPE_LOGS;
                EventBus.getDefault().postSticky(buildTab(position));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_call_logs);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.group_calls_title);

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mTabStarted, false);

        mPager = findViewById(R.id.group_call_logs_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                GroupCallLogsFragment fragment = new GroupCallLogsFragment();
                Bundle args = new Bundle();
                args.putInt("position", position);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TAB_IDS.length;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int position = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> mPager.setCurrentItem(position));
        }
        selectTab(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationShower.removeNotification(this, NotificationShower.ID_GROUP_MISSED_CALLS);
        GroupCalls.fetch(this);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mTabStarted);
        super.onDestroy();
    }

    private void selectTab(int position) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = findViewById(TAB_IDS[i]);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
    }

    private SummaryTabs buildTab(int position) {
        if (position == GroupCallLogsFragment.TYPE_HEADER)
            return new SummaryTabs(position, new ArrayList<Object>(Arrays.asList(mGroupCalls.results)), true);
        return new SummaryTabs(position, new ArrayList<Object>(Arrays.asList(mGroupCalls.details)), false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCalls groupCalls) {
        // A failed fetch keeps what the tabs show.
        if (groupCalls.failedFetch)
            return;
        mGroupCalls = groupCalls;
        findViewById(R.id.group_call_logs_loader).setVisibility(View.GONE);
        EventBus.getDefault().postSticky(buildTab(GroupCallLogsFragment.TYPE_HEADER));
        EventBus.getDefault().postSticky(buildTab(GroupCallLogsFragment.TYPE_LOGS));
    }

    /**
     * The group call counters changed (a call missed, handled or ongoing): the history is fetched
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotificationsDispatcher.EventGroupCallsHistoryChanged event) {
        GroupCalls.fetch(this);
    }
}
