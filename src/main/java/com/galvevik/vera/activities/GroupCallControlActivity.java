package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvevik.vera.R;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.fragments.CallOptionsFragment;
import com.galvevik.vera.fragments.ConferenceMembersFragment;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * In-call screen. Its call control view shows the current call (and the other one when there are
 * two) with answer, hang up, options and conference members. Options (CallOptionsFragment) and
 * members (ConferenceMembersFragment) replace that view until back. Started with the pick keys of
 * ContactsActivity (from the floating call menu), it hands them to the contacts screen to choose
 * the target of a new call, a redirect or an added party.
 */
public class GroupCallControlActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "callControlFragment";

    private static boolean isCallControlInForeground = false;

    private List<Call> mCalls = null;
    /**
     * Call chosen by the user among two; null follows CallsUtils.getActiveCallIndex.
     */
    private String mSelectedCallId = null;

    private final FragmentManager.FragmentLifecycleCallbacks mFragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
            if (f instanceof CallOptionsFragment)
                wireCallOptions(v);
        }

        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            // the shown screen gets the status at once, not only at the next call-state change
            updateShownFragment();
        }
    };

    public static boolean isIsCallControlInForeground() {
        return isCallControlInForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_call_control);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.call_control_title);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mFragmentCallbacks, false);

        findViewById(R.id.call_answer).setOnClickListener(v -> {
            Call call = getCurrentCall();
            if (call != null)
                PhoneControls.getInstance().answer(call);
            Ui.blockButtonInputTemporarily(v);
        });
        findViewById(R.id.call_drop).setOnClickListener(v -> {
            Call call = getCurrentCall();
            if (call != null)
                PhoneControls.getInstance().drop(call);
            Ui.blockButtonInputTemporarily(v);
        });
        findViewById(R.id.call_options).setOnClickListener(v -> showFragment(new CallOptionsFragment()));
        findViewById(R.id.call_members).setOnClickListener(v -> showFragment(new ConferenceMembersFragment()));
        findViewById(R.id.other_call_layout).setOnClickListener(v -> {
            Call other = getInactiveCall();
            if (other != null) {
                mSelectedCallId = other.getCallId();
                updateCallControlView();
            }
        });

        forwardPickBundle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        forwardPickBundle(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fragment stopped with the activity gave the view back; it is shown again now.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            showCallControlView(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isCallControlInForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isCallControlInForeground = false;
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mFragmentCallbacks);
        super.onDestroy();
    }

    /**
     * Pick mode: the contacts screen chooses the number for the pick action on the call.
     */
    private void forwardPickBundle(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.getBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, false))
            return;
        Intent pick = new Intent(this, ContactsActivity.class);
        pick.putExtras(extras);
        startActivity(pick);
        // Consumed: coming back here shows the call.
        intent.removeExtra(ContactsActivity.PICKABLE_CONTACT_TAG);
    }

    private void startPick(String action, String display) {
        Call call = getCurrentCall();
        if (call == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, true);
        bundle.putString(ContactsActivity.PICKABLE_ACTION_TAG, action);
        bundle.putString(ContactsActivity.PICKABLE_DISPLAY_TAG, display);
        bundle.putString(ContactsActivity.PICKABLE_CALLID_TAG, call.getCallId());
        Intent pick = new Intent(this, ContactsActivity.class);
        pick.putExtras(bundle);
        startActivity(pick);
    }

    private String callLabel(Call call) {
        String label = Ui.formatDisplayCallRemoteLabel(call, this);
        return TextUtils.isEmpty(label) ? Ui.formatDisplayCallRemoteNumber(call) : label;
    }

    /**
     * The action buttons of the options screen.
     */
    private void wireCallOptions(View view) {
        final PhoneControls controls = PhoneControls.getInstance();
        view.findViewById(R.id.button_answer).setOnClickListener(v -> runOnCurrentCall(controls::answer));
        view.findViewById(R.id.button_drop).setOnClickListener(v -> runOnCurrentCall(controls::drop));
        view.findViewById(R.id.button_hold).setOnClickListener(v -> runOnCurrentCall(controls::hold));
        view.findViewById(R.id.button_unhold).setOnClickListener(v -> runOnCurrentCall(controls::unhold));
        view.findViewById(R.id.button_start_record).setOnClickListener(v -> runOnCurrentCall(controls::startRecording));
        view.findViewById(R.id.button_stop_record).setOnClickListener(v -> runOnCurrentCall(controls::stopRecording));
        view.findViewById(R.id.button_switch_voip).setOnClickListener(v -> runOnCurrentCall(controls::switchCall));
        view.findViewById(R.id.button_merge).setOnClickListener(v -> {
            controls.merge(getCurrentCall(), getInactiveCall());
            getSupportFragmentManager().popBackStack();
        });
        view.findViewById(R.id.button_transfer).setOnClickListener(v -> {
            controls.transfer(getCurrentCall(), getInactiveCall());
            getSupportFragmentManager().popBackStack();
        });
        view.findViewById(R.id.button_redirect).setOnClickListener(v -> {
            Call call = getCurrentCall();
            if (call != null)
                startPick(ContactsActivity.PICKABLE_ACTION_REDIRECT,
                        String.format(getString(R.string.contact_title_selectionfor_redirect), callLabel(call)));
        });
        view.findViewById(R.id.button_addParty).setOnClickListener(v -> {
            Call call = getCurrentCall();
            if (call != null)
                startPick(ContactsActivity.PICKABLE_ACTION_ADD_PARTY,
                        String.format(getString(R.string.contact_title_selectionfor_addParty), callLabel(call)));
        });
        view.findViewById(R.id.button_new_call).setOnClickListener(v ->
                startPick(ContactsActivity.PICKABLE_ACTION_NEW_CALL, getString(R.string.contact_title_selectionfor_new_call)));
    }

    private interface CallAction {
        void run(Call call);
    }

    /**
     * Runs the action on the current call, then goes back to the call control view, which follows
     * the new call state.
     */
    private void runOnCurrentCall(CallAction action) {
        Call call = getCurrentCall();
        if (call == null) {
            Logger.w("No call to act on.");
            return;
        }
        action.run(call);
        getSupportFragmentManager().popBackStack();
    }

    private void showFragment(Fragment fragment) {
        if (getCurrentCall() == null)
            return;
        showCallControlView(false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.call_control_fragment, fragment, FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * show: the call control view, else the fragment container over it.
     */
    public void showCallControlView(boolean show) {
        findViewById(R.id.call_control_view).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_control_fragment).setVisibility(show ? View.GONE : View.VISIBLE);
        if (show)
            Ui.setToolbarTitle(this, R.string.call_control_title);
    }

    /**
     * The call the screen acts on: the one the user chose, else the active one.
     */
    public Call getCurrentCall() {
        if (mCalls == null || mCalls.isEmpty())
            return null;
        if (mSelectedCallId != null) {
            for (Call call : mCalls) {
                if (mSelectedCallId.equals(call.getCallId()))
                    return call;
            }
        }
        int index = CallsUtils.getActiveCallIndex(mCalls);
        return index < 0 ? null : mCalls.get(index);
    }

    /**
     * With two calls, the one that is not current.
     */
    public Call getInactiveCall() {
        Call current = getCurrentCall();
        if (current == null || mCalls.size() < 2)
            return null;
        for (int i = 0; i < 2; i++) {
            if (mCalls.get(i) != current)
                return mCalls.get(i);
        }
        return null;
    }

    /**
     * Label of a call state (0 when none).
     */
    public static int getCallStateText(int callState) {
        switch (callState) {
            case Call.STATE_CONNECTED:
                return R.string.main_activity_on_going_call;
            case Call.STATE_RINGING:
                return R.string.callcontrol_text_ringing;
            case Call.STATE_DISCONNECTED:
                return R.string.call_control_ended;
            case Call.STATE_ON_HOLD:
                return R.string.label_on_hold;
            case Call.STATE_DIALING:
                return R.string.callcontrol_text_dialing;
            default:
                return 0;
        }
    }

    private String stateText(Call call) {
        int res = getCallStateText(call.getCallState());
        return res == 0 ? "" : getString(res);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        mCalls = callState.getCalls();
        if (mCalls.isEmpty()) {
            // Nothing left to control.
            finish();
            return;
        }
        updateCallControlView();
        updateShownFragment();
    }

    /**
     * The status and members of the options or members screen, when one shows.
     */
    private void updateShownFragment() {
        Call current = getCurrentCall();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (current != null && fragment instanceof CallOptionsFragment && fragment.isResumed()) {
            ((CallOptionsFragment) fragment).setCallStatusText(current.getCallId(), stateText(current));
            ((CallOptionsFragment) fragment).updateMembers();
        } else if (current != null && fragment instanceof ConferenceMembersFragment && fragment.isResumed()) {
            ((ConferenceMembersFragment) fragment).setCallStatusText(stateText(current));
            ((ConferenceMembersFragment) fragment).updateMembers();
        }
    }

    private void updateCallControlView() {
        Call call = getCurrentCall();
        if (call == null)
            return;
        boolean isConference = call.isConference() && call.isConferenceMaster();
        ImageView photo = findViewById(R.id.call_photo);
        TextView name = findViewById(R.id.call_name);
        TextView number = findViewById(R.id.call_number);
        TextView status = findViewById(R.id.call_status);

        if (isConference) {
            Call.Party[] parties = call.getConferencesParties();
            name.setText(R.string.callcontrol_text_conference);
            number.setText(parties != null && parties.length > 0
                    ? getString(R.string.callcontrol_text_conference_number_members, parties.length) : "");
            photo.setImageResource(R.drawable.conference_button_style);
        } else {
            name.setText(callLabel(call));
            number.setText(Ui.formatDisplayCallRemoteNumber(call));
            if (!TextUtils.isEmpty(call.displayedPhoto))
                Ui.setImageView(this, photo, call.displayedPhoto);
            else
                photo.setImageResource(R.drawable.profile_placeholder);
        }
        status.setText(stateText(call));
        status.setTextColor(CallStateToColorConverter.getColorResource(this, call.getCallState(), call.isIncoming));

        findViewById(R.id.call_answer).setVisibility(call.isCallSupportAction(Call.ACTION_ANSWER) ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_members).setVisibility(isConference ? View.VISIBLE : View.GONE);

        Call other = getInactiveCall();
        findViewById(R.id.other_call_layout).setVisibility(other == null ? View.GONE : View.VISIBLE);
        if (other != null) {
            ((TextView) findViewById(R.id.other_call_name)).setText(callLabel(other));
            TextView otherStatus = findViewById(R.id.other_call_status);
            otherStatus.setText(stateText(other));
            otherStatus.setTextColor(CallStateToColorConverter.getColorResource(this, other.getCallState(), other.isIncoming));
        }
    }
}
