/*
 * Draws the app's five-tab bottom bar, marks the tab chosen by a styled attribute as pressed, and
 * sends taps on the other tabs to their screens. Window focus drives its lifecycle. On gaining
 * focus it paints the selected tab, attaches click handlers and registers with the default
 * EventBus; on losing focus it unregisters. While registered it gets sticky Log events, which
 * toggle the missed-call and chat badges. It also gets sticky CallState events, which fill in and
 * show an ongoing-call strip that opens the call-control screen when tapped.
 */
package com.galvevik.vera.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.OnBoardingHandler;
import com.galvevik.vera.utils.Ui;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppBottomView extends ConstraintLayout {
    /**
     * Tab positions. The value read from the styled attribute is matched against these, and
     * setButtonState and every click handler compare the stored index with them.
     */
    private static final int INDEX_MAIN = 0;
    private static final int INDEX_CONTACTS = 1;
    private static final int INDEX_CALLS = 2;
    private static final int INDEX_CHAT = 3;
    private static final int INDEX_MORE = 4;

    /**
     * The selected tab, assigned only by the two constructors that take attributes. A view built
     * with the context-only constructor keeps Java's default 0, which is INDEX_MAIN.
     */
    private int index;

    public AppBottomView(Context context) {
        super(context);
        inflate(context, R.layout.view_app_bottom, this);
    }

    public AppBottomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_app_bottom, this);
        initView(context, attrs);
    }

    public AppBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_app_bottom, this);
        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppBottomView);
        // Index 0 of the styled array is the first attribute declared for AppBottomView; when it
        // is absent the home tab is selected. Any integer is stored as is, so a value such as 7
        // highlights home through the default branch and suppresses no tab's click.
        setIndex(a.getInteger(0, INDEX_MAIN));
        // Returns the TypedArray once the value has been copied out; it must not be read after
        // this.
        a.recycle();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Setup runs on each focus gain rather than once on attach, so it is reapplied each time
        // the window regains focus, for example when the user returns from another activity.
        if (hasFocus) {
            setButtonState();
            setOnClickListener();
            // The check avoids a second register call on repeated focus gains, because EventBus
            // rejects registering a subscriber that is already registered.
            if (!EventBus.getDefault().isRegistered(this)) {
                // Because the subscribers are sticky, registering delivers the latest Log and
                // CallState at once, so the badges and the call strip fill in without waiting for
                // a new post.
                EventBus.getDefault().register(this);
            }
        } else {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Only the selected tab gets the pressed icon and the toolbar tint; the other tabs keep what
     * their layout defines.
     */
    private void setButtonState() {
        switch (getIndex()) {
            case INDEX_MAIN:
            // Sharing the INDEX_MAIN branch makes any unknown index render as home.
            default:
                ((ImageView) findViewById(R.id.icon_home)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_home_pressed));
                ((TextView) findViewById(R.id.label_home)).setTextColor(Ui.getThemeAttrColor(getContext(),R.attr.themeToolbarIconTint));
                break;
            case INDEX_CONTACTS:
                ((ImageView) findViewById(R.id.icon_contact)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_contacts_pressed));
                ((TextView) findViewById(R.id.label_contact)).setTextColor(Ui.getThemeAttrColor(getContext(),R.attr.themeToolbarIconTint));
                break;
            case INDEX_CALLS:
                ((ImageView) findViewById(R.id.icon_calls)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_calls_pressed));
                ((TextView) findViewById(R.id.label_calls)).setTextColor(Ui.getThemeAttrColor(getContext(),R.attr.themeToolbarIconTint));
                break;
            case INDEX_CHAT:
                ((ImageView) findViewById(R.id.icon_chat)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_chat_pressed));
                ((TextView) findViewById(R.id.label_chat)).setTextColor(Ui.getThemeAttrColor(getContext(),R.attr.themeToolbarIconTint));
                break;
            case INDEX_MORE:
                ((ImageView) findViewById(R.id.icon_more)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_more_pressed));
                ((TextView) findViewById(R.id.label_more)).setTextColor(Ui.getThemeAttrColor(getContext(),R.attr.themeToolbarIconTint));
                break;
        }
    }

    private void setOnClickListener() {
        // Each handler returns early when its tab is already the selected one, so no navigation
        // starts for the screen already shown.
        findViewById(R.id.layout_home).setOnClickListener(v -> {
            if (getIndex() == INDEX_MAIN) {
                return;
            }
            NavigateTo.mainActivity(v.getContext());
        });
        findViewById(R.id.layout_contact).setOnClickListener(v -> {
            if (getIndex() == INDEX_CONTACTS) {
                return;
            }
            NavigateTo.contactsActivity(v.getContext());
        });
        findViewById(R.id.layout_calls).setOnClickListener(v -> {
            if (getIndex() == INDEX_CALLS) {
                return;
            }
            NavigateTo.historyActivity(v.getContext());
        });
        findViewById(R.id.layout_chat).setOnClickListener(v -> {
            if (getIndex() == INDEX_CHAT) {
                return;
            }
            // Chat goes through onChatClicked because its destination depends on the current
            // profile.
            onChatClicked(v);
        });
        findViewById(R.id.layout_more).setOnClickListener(v -> {
            if (getIndex() == INDEX_MORE) {
                return;
            }
            NavigateTo.settingsActivity(v.getContext());
        });
        // The ongoing-call strip is always clickable; whether it can be seen is set by the
        // CallState subscriber.
        findViewById(R.id.onOngoingCallStatus).setOnClickListener(v ->
                NavigateTo.groupCallControlActivity(v.getContext())
        );
    }

    private int getIndex() {
        return index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    /**
     * Runs on the main thread because it changes view visibility. Being sticky, it also receives
     * the last posted Log when the view registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(Log log) {
        // The call badge shows if either count is positive. For example, 0 missed calls and 2
        // unread voicemails shows it.
        findViewById(R.id.calls_notification).setVisibility(log.unreadMissedCalls > 0 || log.unreadVoiceMails > 0 ? View.VISIBLE : View.GONE);

        UserProfile userProfile = UserProfile.getCurrent();
        // With no current profile the chat source is unknown, so the chat badge is hidden.
        if (userProfile == null) {
            findViewById(R.id.chat_notification).setVisibility(View.GONE);
        } else {
            // Matrix-capable profiles take their counts from Log's static invite and
            // unread-message accessors and ignore this event's unreadTextMessages; other profiles
            // use the event field.
            boolean newMessagesInTheProfile =
                    userProfile.isMatrixSupported ?
                            Log.getMtrxNewInvites() > 0 ||
                                    Log.getMrxUnreadMessages() > 0
                            :
                            log.unreadTextMessages > 0;
            findViewById(R.id.chat_notification).setVisibility(newMessagesInTheProfile ? View.VISIBLE : View.GONE);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(CallState callState) {
        List<Call> calls = callState.getCalls();
        // A negative position means no call in the list is active. The strip is hidden and nothing
        // else is updated.
        int callPosition = CallsUtils.getActiveCallIndex(calls);
        if (callPosition < 0) {
            findViewById(R.id.onOngoingCallStatus).setVisibility(View.GONE);
            return;
        }
        Call activeCall = calls.get(callPosition);
        if (activeCall == null) {
            findViewById(R.id.onOngoingCallStatus).setVisibility(View.GONE);
            return;
        }

        // Only the conference master gets the generic conference icon and label. Other conference
        // calls fall through to the branch that shows the remote party.
        if (activeCall.isConference() && activeCall.isConferenceMaster()) {
            ((ImageView) findViewById(R.id.call_in_progress_icon)).setImageDrawable(
                    getResources().getDrawable(R.drawable.conference_button_style, findViewById(R.id.call_in_progress_icon).getContext().getTheme()));
            ((TextView) findViewById(R.id.call_in_progress_text)).setText(
                    getResources().getString(R.string.callcontrol_text_conference));
        } else {
            // Without a photo, the icon keeps whatever it last showed.
            if (!TextUtils.isEmpty(activeCall.displayedPhoto)) {
                Ui.setImageView(getContext(), findViewById(R.id.call_in_progress_icon), activeCall.displayedPhoto);
            }
            // Falls back from the formatted label to the formatted number. If both are empty, the
            // text is set to an empty string.
            String stringToDisplay = Ui.formatDisplayCallRemoteLabel(activeCall,getContext());
            if (TextUtils.isEmpty(stringToDisplay)) {
                stringToDisplay = Ui.formatDisplayCallRemoteNumber(activeCall);
            }
            ((TextView) findViewById(R.id.call_in_progress_text)).setText(TextUtils.isEmpty(stringToDisplay) ? "" : stringToDisplay);
        }

        // -1 marks a call state that has no label text.
        int callTextId = -1;
        switch (activeCall.getCallState()) {
            case Call.STATE_DIALING:
                callTextId = R.string.callcontrol_text_dialing;
                break;
            case Call.STATE_RINGING:
                callTextId = R.string.callcontrol_text_ringing;
                break;
            case Call.STATE_CONNECTED:
                callTextId = R.string.main_activity_on_going_call;
                break;
            case Call.STATE_ON_HOLD:
                callTextId = R.string.label_on_hold;
                break;
            default:
                // Unlisted states are only logged, and callTextId stays -1.
                Logger.d("State not managed" + activeCall.getCallState());
        }

        // When no label was picked, the state text view is not touched, so it keeps its previous
        // text and visibility.
        if(callTextId != -1) {
            ((TextView) findViewById(R.id.call_state_text)).setText(callTextId);
            findViewById(R.id.call_state_text).setVisibility(View.VISIBLE);
        }
        // Reached only with a non-null active call, after the text fields have been filled.
        findViewById(R.id.onOngoingCallStatus).setVisibility(View.VISIBLE);
    }

    private void onChatClicked(View view){
        UserProfile userProfile = UserProfile.getCurrent();
        Logger.in();
        // With no profile yet, the user gets an info popup and no navigation happens.
        if (userProfile == null) {
            ErrorManager.showPopup(view.getContext(), R.string.istra_or_mtrx_chat_error_notready, "",
                    ErrorManager.ErrorLevel.INFO);
            Logger.w("Profile not ready yet! Unexpected. Cannot navigate to messages. ");
            return;
        }

        if(userProfile.isMatrixSupported) {
            //Show matrix onboarding
            if (OnBoardingHandler.shouldDisplay(view.getContext(), 4)) {
                // The onboarding screen gets the same page value that shouldDisplay checked, under
                // the "onBoardingPages" key. In this branch the Matrix chat screen is not opened.
                int[] onBoardingPages = { 4 };
                Bundle params = new Bundle();
                params.putIntArray("onBoardingPages", onBoardingPages);
                NavigateTo.onBoardingActivity(view.getContext(), params);
            }else{
                NavigateTo.mtrxMainActivity(view.getContext());
            }
        } else{
            // Profiles without Matrix support open the other chat screen instead.
            NavigateTo.istraChatActivity(view.getContext());
        }
    }
}
