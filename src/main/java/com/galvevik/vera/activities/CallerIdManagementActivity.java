/*
 * Lets the user change which caller id is presented and whether it is shown. When a caller id is
 * clicked, the selected URI is read from the fragment and a CallerId.update is queued in a
 * RequestBlockBuffer. The queued call reads the show/hide switch and sends the update with the
 * user id. The user id comes from a sticky UserProfile event. The buffer is unblocked when a
 * CallerId event arrives and when the activity pauses.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.galvevik.vera.R;
import com.galvevik.vera.core.RequestBlockBuffer;
import com.galvevik.vera.fragments.CallerIdManagementFragment;
import com.galvevik.vera.models.CallerId;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdManagementActivity extends BaseActivity {

    /**
     * Shared by the click handler, the CallerId subscriber and onPause.
     */
    RequestBlockBuffer requestBlockBuffer;
    /**
     * Null until the sticky UserProfile event arrives after EventBus registration in onStart.
     * Until then an update is sent with a null id.
     */
    private String userId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_caller_id);

        Toolbar toolbar = findViewById(R.id.toolbar_subpage);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Ui.setToolbarTitle(this, R.string.toolbar_title_set_CLI);
        requestBlockBuffer = new RequestBlockBuffer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unblocked on pause as well as on each CallerId event.
        requestBlockBuffer.unBlock();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UserProfile userProfile) {
        this.userId = userProfile.userId;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallerId event) {
        // Any CallerId event unblocks the buffer, including a sticky one delivered when the
        // activity registers.
        requestBlockBuffer.unBlock();
    }

    public void onCallerIdClicked(View view) {

        final CallerIdManagementFragment fragment = (CallerIdManagementFragment)getSupportFragmentManager().findFragmentById(R.id.caller_id_management_fragment);
        // The URI is read at click time, outside the queued call. The switch state, by contrast,
        // is read only when the queued call runs.
        final String restUri = fragment.getSelectedCallerIdUri();

        requestBlockBuffer.queueRequest(new RequestBlockBuffer.Call() {
            @Override
            public void call() {

                final View fragmentView = fragment.getView();
                // Without a fragment view, the call sends neither the analytics event nor the
                // update.
                if(null != fragmentView) {
                    FirebaseHandler.logAnalytics(CallerIdManagementActivity.this, "cli_changes");
                    CallerId.update(getBaseContext(),
                            restUri,
                            userId, ((SwitchCompat) fragmentView.findViewById(R.id.button_show_hide_caller_id)).isChecked()
                    );
                    Logger.out();
                }
            }
        });
    }

}
