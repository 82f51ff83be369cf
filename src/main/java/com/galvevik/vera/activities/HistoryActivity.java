package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.CallLogsFragment;
import com.galvevik.vera.fragments.VoiceMailsFragment;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * History screen of the bottom bar: call logs (page 0) and voicemails (page 1). The "initPage"
 * extra chooses the page shown first (notifications open the missed calls or the voicemails).
 */
public class HistoryActivity extends BaseActivity {

    public static final String INIT_PAGE = "initPage";
    public static final int PAGE_CALL_LOGS = 0;
    public static final int PAGE_VOICEMAILS = 1;

    private static final int[] TAB_IDS = {R.id.tab_calls, R.id.tab_voicemails};

    /**
     * Page opened first. CallLogsFragment fetches its first batch on start only when it is 0;
     * otherwise the batch comes when its page is selected.
     */
    public int mInitPage = PAGE_CALL_LOGS;

    /**
     * Asks CallLogsFragment to fetch its batch again.
     */
    public static class CallLogRefresh {
    }

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setupToolBarBackArrowVisible(this, false);
        Ui.setToolbarTitle(this, R.string.history_callhistory_title);

        mInitPage = getIntent().getIntExtra(INIT_PAGE, PAGE_CALL_LOGS);

        mPager = findViewById(R.id.history_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return position == PAGE_CALL_LOGS ? new CallLogsFragment() : VoiceMailsFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (position == PAGE_CALL_LOGS)
                    EventBus.getDefault().post(new CallLogRefresh());
            }
        });
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int position = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> mPager.setCurrentItem(position));
        }
        showPage(mInitPage);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(INIT_PAGE))
            showPage(intent.getIntExtra(INIT_PAGE, PAGE_CALL_LOGS));
    }

    private void showPage(int page) {
        int position = (page == PAGE_VOICEMAILS) ? PAGE_VOICEMAILS : PAGE_CALL_LOGS;
        mPager.setCurrentItem(position, false);
        selectTab(position);
    }

    private void selectTab(int position) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = findViewById(TAB_IDS[i]);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
        invalidateOptionsMenu();
    }

    /**
     * The calls page's toolbar action opens the call history to select and delete entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        menu.findItem(R.id.edit_call_logs).setVisible(mPager.getCurrentItem() == PAGE_CALL_LOGS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_call_logs) {
            NavigateTo.callLogsActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * New history counters (a call was missed, a log was added): the call logs are fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        EventBus.getDefault().post(new CallLogRefresh());
    }
}
