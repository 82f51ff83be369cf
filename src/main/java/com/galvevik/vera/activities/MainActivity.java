/*
 * Home screen. Each onResume fetches the call log and user profile and posts a "PCSSync"
 * PhoneControls event. The sticky UserProfile event fills in the picture, name, status text, ACD
 * and group-history entries and the forwarding cards, and adjusts the secure-call preferences.
 * Fragment instances posted on EventBus act as signals that open other screens, avatar changes
 * trigger another profile fetch, and permission and activity results go to AvatarUtils. userId and
 * restUriContact hold values from the latest profile for the caller id and profile handlers.
 */
package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.fragments.AcdGroupFragment;
import com.galvevik.vera.fragments.AvailabilityFragment;
import com.galvevik.vera.fragments.CallerIdFragment;
import com.galvevik.vera.models.CallerId;
import com.galvevik.vera.models.CallerIdsAllowed;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.services.PopupPromotingPrecallService;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.QualarooHandler;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationShower;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AvatarActivity {

    /**
     * Both fields are null until the first UserProfile event; the handlers below use whatever
     * value is held at that moment.
     */
    private String restUriContact;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.in();
        // Short-circuit order: the precall promotion is tried only when displayUpdate returns
        // false, and the survey only when both return false.
        if (!AppUpdateService.displayUpdate(this) && !PopupPromotingPrecallService.display(this)) {
            QualarooHandler.showSurvey(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.in();

        // Clears the presence-state notification whenever the screen leaves view.
        NotificationShower.removeNotification(this, NotificationShower.ID_NEW_PRESENCE_STATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the update prompt that onStart may have opened through displayUpdate.
        AppUpdateService.dismissUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so data changed on screens opened from here is shown on return.
        fetchData();
    }

    private void fetchData() {
        Log.fetch(this, true);
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSSync", null));
        UserProfile.fetch(this, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before normal dispatch so the keyboard helper sees every touch.
        Ui.hideKeyboardDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles event {@code AvatarUtils.AvatarUpdated}
     *
     * @param avatarUpdatedEvent the avatar update notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvatarUtils.AvatarUpdated avatarUpdatedEvent) {
        Logger.d("Avatar updated. Reload");
        // The new avatar url arrives through a fresh UserProfile event handled below.
        UserProfile.fetch(this, true);
    }

    /**
     * The posted fragment's type alone selects this handler. Both caller id lists are requested
     * for the current userId before the management screen opens.
     */
    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallerIdFragment callerIdFragment) {
        CallerIdsAllowed.fetch(this, userId);
        CallerId.fetch(this, userId, true);
        NavigateTo.callerIdManagement(this);
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvailabilityFragment availabilityFragment) {
        NavigateTo.presenceStateActivity(this);
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AcdGroupFragment acdGroupFragment) {
        NavigateTo.acdGroupActivity(this);
    }

    /**
     * Handles event {@code UserProfile}
     *
     * @param userProfile the fetched user profile.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        // With no extension or no photo url the value is empty, and the picture already shown is
        // left unchanged.
        final String urlPhoto = userProfile.extension != null && userProfile.extension.urlPhoto != null ? userProfile.extension.urlPhoto : "";

        // The first profile stores isSoftphoneSecureAllowed as the default. After that a saved
        // choice is kept unless the profile disallows secure calls, which forces it off. For
        // example, saved true with the profile disallowing becomes false, while saved false with
        // the profile allowing stays false. The Wi-Fi setting below follows the same rule.
        if (!Settings.doesSecureCall4gExist(this.getApplicationContext())) {
            Settings.setPreferredSecureCallsOn4G(this.getApplicationContext(), userProfile.isSoftphoneSecureAllowed);
        } else if (!userProfile.isSoftphoneSecureAllowed) {
            // revoke
            Settings.setPreferredSecureCallsOn4G(this.getApplicationContext(), false);
        }

        if (!Settings.doesSecureCallWifiExist(this.getApplicationContext())) {
            Settings.setPreferredSecureCallsOnWifi(this.getApplicationContext(), userProfile.isSoftphoneSecureAllowed);
        } else if (!userProfile.isSoftphoneSecureAllowed) {
            Settings.setPreferredSecureCallsOnWifi(this.getApplicationContext(), false);
        }

        userId = userProfile.userId;
        restUriContact = userProfile.restUriContact;
        if (!TextUtils.isEmpty(urlPhoto)) {
            Ui.setImageView(this, findViewById(R.id.main_profile_pic), urlPhoto);
        }

        ((TextView) findViewById(R.id.main_profile_name)).setText(userProfile.userName);

        findViewById(R.id.label_acdGroupFragment).setVisibility(userProfile.isACDAgent() ? View.VISIBLE : View.GONE);
        // The group history entry needs both an extension and its isSmartGroupHistory flag. The
        // status text below falls back to label_add_additional_text when the user or the custom
        // state is missing or empty.
        findViewById(R.id.label_acdGroupHistoryFragment).setVisibility(userProfile.extension != null && userProfile.extension.isSmartGroupHistory ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.status_message_text)).setText(userProfile.user == null || userProfile.user.customPresenceState == null || TextUtils.isEmpty(userProfile.user.customPresenceState) ?
                getResources().getString(R.string.label_add_additional_text) :
                userProfile.user.customPresenceState);
        // Exactly one forwarding card and its label are shown. For example, one permanent rule
        // shows the active card with a red border and hides the plain one, while null or no rules
        // do the opposite.
        final UserProfile.Forwarding[] forwardings = userProfile.getPermanentForwardingRules();
        final boolean activeCallForwarding =
                forwardings != null && forwardings.length > 0;

        findViewById(R.id.active_callForwadingFragment).setBackgroundResource(R.drawable.layout_background_red_border_style);
        findViewById(R.id.callForwadingFragment).setBackgroundResource(R.drawable.layout_background_style);

        findViewById(R.id.label_active_callForwadingFragment).setVisibility(activeCallForwarding ? View.VISIBLE : View.GONE);
        findViewById(R.id.active_callForwadingFragment).setVisibility(activeCallForwarding ? View.VISIBLE : View.GONE);

        findViewById(R.id.label_callForwadingFragment).setVisibility(activeCallForwarding ? View.GONE : View.VISIBLE);
        findViewById(R.id.callForwadingFragment).setVisibility(activeCallForwarding ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the forwarding rules screen.
     *
     * @param view the clicked view.
     */
    @SuppressWarnings("UnusedParameters")
    public void onForwardingRulesClicked(View view) {
        NavigateTo.forwardingRulesActivity(this);
    }

    /**
     * Opens the history of the calls to the user's groups.
     *
     * @param view the clicked view.
     */
    @SuppressWarnings("UnusedParameters")
    public void onGroupCallHistoryClicked(View view) {
        NavigateTo.groupCallLogsActivity(this);
    }

    /**
     * Opens the user's profile screen.
     *
     * @param view the clicked view.
     */
    @SuppressWarnings("UnusedParameters")
    public void onProfilePicClicked(View view) {
        // restUriContact is null if no UserProfile event has arrived yet.
        NavigateTo.profileActivity(this, restUriContact);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base class handles the result first, then AvatarUtils gets the same codes.
        AvatarUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AvatarUtils.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onDialClicked(View view) {
        NavigateTo.dialActivity(this, null);
    }
}
