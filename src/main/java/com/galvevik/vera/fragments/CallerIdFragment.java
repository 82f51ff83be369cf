/*
 * Shows the identity the user presents on outgoing calls and SMS, built from each UserProfile
 * event. When the call and SMS numbers are equal and the number is not hidden, one simple block is
 * shown; otherwise a detailed block is shown. In the detailed block, the SMS part appears only
 * when isCamel is set, and a hidden number replaces the name with a notice and gives the frame a
 * red border. Clicking the root view posts the fragment itself on the default EventBus.
 */
package com.galvevik.vera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.CallerId;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdFragment extends EventBusSubscriberFragment {

    /**
     * This is the frame whose background changes between the normal and red-border styles.
     */
    ConstraintLayout caller_id_fragment;

    /*************** OVERRIDES ****************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.in();
        View view = inflater.inflate(R.layout.fragment_caller_id, container, false);
        caller_id_fragment = view.findViewById(R.id.caller_id_fragment);
        // The posted event is the fragment instance itself, so subscribers receive this object.
        view.setOnClickListener((view1) -> EventBus.getDefault().post(CallerIdFragment.this));
        return view;
    }


    /*************************************************
     * Event bus related events subscribing methods
     ************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile)
    {
        // A profile that arrives before the view exists or after it is gone gets a warning popup
        // and no update.
        View view = getView();
        if (view == null) {
            Logger.d("View is empty. Unexpected error");
            ErrorManager.showPopup(App.getAppContext(),R.string.error_dialog_500,"",ErrorManager.ErrorLevel.WARNING);
            return;
        }

        if (userProfile.customCallerIDs == null) {
            Logger.d("customCallerIDs is null. Unexpected error");
            ErrorManager.showPopup(App.getAppContext(),R.string.error_dialog_500,"",ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // The background is reset on each event, so a red border left by an earlier hidden-number
        // profile is cleared.
        caller_id_fragment.setBackgroundResource(R.drawable.layout_background_style);

        String phoneUserName = "", phoneNumber = "";
        boolean phoneNumberHidden = false;
        // With no call section, the name and number stay empty and the number counts as not
        // hidden.
        CallerId.Call call = userProfile.customCallerIDs.call;
        //Make sure to have proper userName ID
        if (call != null) {
            if (userProfile.customCallerIDs.call.label != null) {
                if (userProfile.customCallerIDs.call.label.equals(userProfile.userName)) {
                    phoneUserName = userProfile.userName;
                } else {
                    phoneUserName = userProfile.customCallerIDs.call.label;
                }
            }
            // callerID is preferred over pstnNumber, and the number stays empty when both are
            // null.
            if (userProfile.customCallerIDs.call.callerID != null) {
                phoneNumber = userProfile.customCallerIDs.call.callerID;
            } else if (userProfile.customCallerIDs.call.pstnNumber != null) {
                phoneNumber = userProfile.customCallerIDs.call.pstnNumber;
            }
            phoneNumberHidden = userProfile.customCallerIDs.call.hideCallerID;
        }

        String smsUserName = "", smsNumber = "";
        if (userProfile.customCallerIDs.sms != null) {
            if (userProfile.customCallerIDs.sms.label != null) {
                smsUserName = userProfile.customCallerIDs.sms.label;
            }
            if (userProfile.customCallerIDs.sms.pstnNumber != null) {
                smsNumber = userProfile.customCallerIDs.sms.pstnNumber;
            }
        }

        // Example: a call number and an SMS number that are equal and not hidden give the simple
        // layout. If both sections are missing, both strings are empty and equal, so the simple
        // layout shows empty text. A hidden number always gives the detailed layout.
        boolean simpleLayout = (phoneNumber.equals(smsNumber) && !phoneNumberHidden);
        view.findViewById(R.id.simple_layout).setVisibility(simpleLayout ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.detail_layout).setVisibility(simpleLayout ? View.GONE : View.VISIBLE);
        if (simpleLayout) {
            ((TextView) view.findViewById(R.id.simple_username)).setText(phoneUserName);
            ((TextView) view.findViewById(R.id.simple_phone_number)).setText(phoneNumber);
            return;
        }

        view.findViewById(R.id.sms_label).setVisibility(userProfile.isCamel ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the username's space in the layout, whereas the label and number are
        // removed with GONE.
        view.findViewById(R.id.sms_username).setVisibility(userProfile.isCamel ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.sms_number).setVisibility(userProfile.isCamel ? View.VISIBLE : View.GONE);

        if (userProfile.isCamel) {
            ((TextView) view.findViewById(R.id.sms_username)).setText(smsUserName);
            ((TextView) view.findViewById(R.id.sms_number)).setText(smsNumber);
        }

        // A hidden number removes the number line, and the username line shows the hidden-number
        // notice instead.
        view.findViewById(R.id.phone_number).setVisibility(phoneNumberHidden ? View.GONE : View.VISIBLE);
        //Border color is changed if number is hidden.
        if (phoneNumberHidden){
            ((TextView) view.findViewById(R.id.phone_username)).setText(getString(R.string.number_hidden));
            caller_id_fragment.setBackgroundResource(R.drawable.layout_background_red_border_style);
        } else {
            ((TextView) view.findViewById(R.id.phone_username)).setText(phoneUserName);
            ((TextView) view.findViewById(R.id.phone_number)).setText(phoneNumber);
        }
    }
}
