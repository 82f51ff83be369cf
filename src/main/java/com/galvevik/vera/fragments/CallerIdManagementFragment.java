/*
 * Shows the caller IDs the user may present on calls, the caller ID used for SMS and a switch that
 * hides the caller ID. The data comes from three sticky EventBus events delivered on the main
 * thread: the allowed list, the user profile and the current caller ID. The list and
 * current-caller-ID handlers store their payload and call updateViews, which waits until both have
 * arrived and the view exists, then rebuilds the radio buttons, SMS text and switch. Picking a
 * radio button only records the choice in memory; flipping the switch sends the update with the
 * chosen URI, the user ID and the switch state.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.models.CallerId;
import com.galvevik.vera.models.CallerIdsAllowed;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdManagementFragment extends EventBusSubscriberFragment {

    /**
     * Stays null until a UserProfile event arrives; the switch listener passes it to
     * CallerId.update as it is at that moment.
     */
    private String userId = null;
    /**
     * Starts as an empty array so updateViews can loop before any list event; it is replaced by
     * the event's items, and if those are null updateViews stops early.
     */
    private CallerIdsAllowed.CallerID[] callerIds = new CallerIdsAllowed.CallerID[0];
    /**
     * When true, updateViews shows the too-many notice and builds neither radio buttons nor SMS
     * text.
     */
    private boolean hasTooMuchCallerIDs = false;

    /**
     * Assigned only by the radio group listener, from the checked button's tag; when set it takes
     * precedence over currentCallerId in getSelectedCallerIdUri.
     */
    private CallerIdsAllowed.CallerID selectedCallerId;
    private CallerId currentCallerId;
    /**
     * Kept in a field so updateViews can detach it while setting the switch from data and reattach
     * it afterwards.
     */
    private CompoundButton.OnCheckedChangeListener hideIdSwitchListener;

    public CallerIdManagementFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_caller_id_management, container, false);
        ((RadioGroup)root.findViewById(R.id.group_caller_cli)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked view's tag is the CallerID object that updateViews attached when it
                // built the button.
                if (getView() != null) {
                    selectedCallerId = (CallerIdsAllowed.CallerID) getView().findViewById(checkedId).getTag();

                }
            }
        });

        SwitchCompat button = root.findViewById(R.id.button_show_hide_caller_id);
        hideIdSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Inverts the cached flag instead of copying isChecked; because updateViews sets
                // the switch from this flag with the listener detached, each user flip moves flag
                // and switch together.
                if (currentCallerId != null && currentCallerId.call != null) {
                    currentCallerId.call.hideCallerID = !currentCallerId.call.hideCallerID;
                }


                // Falls back from the user's radio selection to the current call caller ID, then
                // to an empty string.
                String restUri = getSelectedCallerIdUri();
                FirebaseHandler.logAnalytics(getActivity(), "cli_changes");
                // Sends the switch state as read from the view, not the cached flag toggled above.
                CallerId.update(getContext(),
                        restUri,
                        userId,
                        ((SwitchCompat) getView().findViewById(R.id.button_show_hide_caller_id)).isChecked());

            }
        };
        button.setOnCheckedChangeListener(hideIdSwitchListener);

        return root;
    }


    public void updateSmsView(UserProfile userProfile) {
        // SMS header and text are hidden unless isCamel is true; nothing here makes them visible
        // again, and INVISIBLE keeps their layout space.
        if (!userProfile.isCamel) {
            View view = getView();
            if (view == null) {
                return;
            }
            view.findViewById(R.id.header_sms_cli).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.sms_caller_id_text).setVisibility(View.INVISIBLE);
        }
    }

    // ------------------------ EventBus ------------------------

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallerIdsAllowed callerIdsAllowed) {
        Logger.in(" callerIdsAllowed "+ callerIdsAllowed.hasTooMuch);

        hasTooMuchCallerIDs = callerIdsAllowed.hasTooMuch;
        this.callerIds = callerIdsAllowed.items;
        updateViews();
        Logger.out();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UserProfile userProfile) {
        this.userId = userProfile.userId;
        updateSmsView(userProfile);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallerId _currentCallerId) {
        this.currentCallerId = _currentCallerId;
        updateViews();
    }

    // ------------------------ views ------------------------

    private void updateViews(){

        // The events are sticky and may arrive in either order, so the screen is built only once
        // both the current caller ID and the list are known.
        if (currentCallerId == null) {
            return;
        }

        if (callerIds == null) {
            return;
        }

        View view = getView();
        if(view == null){
            return;
        }

        CallerId.Call call = currentCallerId.call;

        RadioGroup groupCallerCli = view.findViewById(R.id.group_caller_cli);
        // Cleared first so each repeated event rebuilds the list instead of appending duplicate
        // buttons.
        groupCallerCli.removeAllViews();
        View containerCallerIdTooMuch = view.findViewById(R.id.container_callerid_too_much);
        if(hasTooMuchCallerIDs) {

            containerCallerIdTooMuch.setVisibility(View.VISIBLE);
        } else {
            containerCallerIdTooMuch.setVisibility(View.GONE);

            for(CallerIdsAllowed.CallerID cli : callerIds){
                // Each allowed caller ID becomes one radio button tagged with its CallerID, so the
                // group listener can map the checked view back to it.
                View newRadio = getLayoutInflater(null).inflate(R.layout.item_cli, groupCallerCli, false);
                groupCallerCli.addView(newRadio);
                RadioButton radioButton = (RadioButton) newRadio;
                radioButton.setText(cli.displayNumber+" "+cli.label);
                newRadio.setTag(cli);

                // The entry whose restUri matches the call caller ID is pre-checked; if none
                // matches, no button is checked.
                if(cli.restUri.equals(call.restUri)){
                    radioButton.setChecked(true);
                }
            }

            TextView smsCallerIdText = view.findViewById(R.id.sms_caller_id_text);
            // Defaults to the "same as above" text. A customized SMS caller ID shows its number
            // and label, each replaced by a space if null or the literal text "null". Otherwise
            // the SMS PSTN number is shown only when it differs from the call's: call A and SMS B
            // gives B, both A keeps the default.
            String displaySms = getString(R.string.cli_same_as_above);
            if (currentCallerId.sms != null){
                if (currentCallerId.sms.isSmsCLICustomized){
                    String displayUri = currentCallerId.sms.smsCallerID != null && !currentCallerId.sms.smsCallerID.equals("null") ? currentCallerId.sms.smsCallerID : " ";
                    String displayLabel = currentCallerId.sms.label != null && !currentCallerId.sms.label.equals("null") ? currentCallerId.sms.label : " ";
                    displaySms = displayUri + " " + displayLabel;
                } else if (currentCallerId.sms.pstnNumber != null && !currentCallerId.sms.pstnNumber.equals("null") && currentCallerId.call != null && !currentCallerId.call.pstnNumber.equals(currentCallerId.sms.pstnNumber)){
                    displaySms = currentCallerId.sms.pstnNumber;
                }
            }
            smsCallerIdText.setText(displaySms);
        }

        SwitchCompat button = view.findViewById(R.id.button_show_hide_caller_id);
        // Detached so setting the state from data neither toggles the cached flag nor sends an
        // update.
        button.setOnCheckedChangeListener(null);
        button.setChecked(currentCallerId.call.hideCallerID);
        button.setOnCheckedChangeListener(hideIdSwitchListener);


    }

    /**
     * Same fallback order as the switch listener uses: radio selection, then the current call's
     * URI, then an empty string.
     */
    public String getSelectedCallerIdUri() {
        if (selectedCallerId != null) {
            return selectedCallerId.restUri;
        }

        if (currentCallerId != null) {
            return currentCallerId.call.restUri;
        }

        return "";
    }

}
