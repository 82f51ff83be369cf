/*
 * Builds the options screen for the host GroupCallControlActivity's current call. It shows a
 * header with the caller or conference details and status, and it shows or hides each action
 * button according to the actions the call supports and two optional capabilities. onViewCreated
 * binds the views and reads the capability flags before it sets the buttons and builds the
 * information dialog, and both of those depend on the flags. The host calls setCallStatusText and
 * updateMembers later to refresh the header, and onStop tells the host to show its call control
 * view again.
 */
package com.galvevik.vera.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallOptionsFragment extends EventBusSubscriberFragment {

    /**
     * The header views stay null until onViewCreated gets past its early returns, so the public
     * update methods check them for null.
     */
    private CircleImageView profileImage;
    private TextView callerName;
    private TextView callerNumber;
    private TextView callerStatus;
    /**
     * These flags are false until onViewCreated reads them, and they affect both button visibility
     * and the text of the information dialog.
     */
    private boolean isAddPartySupported = false;
    private boolean isToggleSupported = false;

    /*************** OVERRIDES ****************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_call_options, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.in();
        // The host must be a GroupCallControlActivity, or this cast throws.
        final GroupCallControlActivity activity = (GroupCallControlActivity)getActivity();
        if (activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        // On either early return below, no views are bound and no buttons are configured, so the
        // layout's default visibility stays in place.
        final Call call = activity.getCurrentCall();
        // call state 3: disconnected
        if (call == null || Call.STATE_DISCONNECTED == call.getCallState()) {
            Logger.w("Call is null or disconnected.!! ");
            return;
        }

        // Read the supported optional features
        final ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(view.getContext());
        // The capabilities must be read before handleCallActions, which uses both flags.
        isAddPartySupported = applicationCapabilities.isCallPartiesNotificationSupported();
        isToggleSupported = applicationCapabilities.isCallToggleSupported();
        Ui.setToolbarTitle(activity, R.string.callcontrol_text_call_options_title);

        // check call type
        final boolean isConference = call.isConference() && call.isConferenceMaster();

        //init views
        profileImage= view.findViewById(R.id.profile_image);
        callerName = view.findViewById(R.id.caller_name);
        callerNumber = view.findViewById(R.id.caller_number);
        callerStatus = view.findViewById(R.id.caller_status);
        // A conference shows the conference drawable without a circular crop, while a single party
        // keeps the round profile picture.
        profileImage.setDisableCircularTransformation(isConference);

        if (isConference){
            Call.Party[] parties = call.getConferencesParties();
            callerName.setText(getResources().getString(R.string.callcontrol_text_conference));
            // The member count is set only when there is at least one party, and otherwise
            // callerNumber keeps the text from the layout.
            if (parties != null && parties.length > 0)
            callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.conference_button_style, profileImage.getContext().getTheme()));
        } else {
            callerName.setText(Ui.formatDisplayCallRemoteLabel(call, activity));
            callerNumber.setText(Ui.formatDisplayCallRemoteNumber(call));

            if (call.displayedPhoto != null) {
                Ui.setImageView(activity, profileImage, call.displayedPhoto);
            }
            else {
                // The placeholder is used when the call has no photo to display.
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_placeholder, profileImage.getContext().getTheme()));
            }
        }

        handleCallActions(view, call);
        handleCallInformations(view);

        // call state 4: on hold
        if (call.getCallState() == Call.STATE_ON_HOLD) {
            // Only the on-hold state sets a status text here, and other states get theirs from
            // setCallStatusText.
            callerStatus.setText(R.string.label_on_hold);
        }
    }

    /**
     * Each button is set to GONE rather than INVISIBLE, so hidden actions take up no space in the
     * layout.
     */
    private void handleCallActions(View view, Call call) {
        boolean visible = call.isCallSupportAction(Call.ACTION_ANSWER);
        view.findViewById(R.id.button_answer).setVisibility(visible ? View.VISIBLE : View.GONE);

        visible = true;
        view.findViewById(R.id.button_drop).setVisibility(visible ? View.VISIBLE : View.GONE);

        GroupCallControlActivity activity = ((GroupCallControlActivity)getActivity());
        if (null == activity) {
            Logger.w("Unexpected. Group call control is null");
            return;
        }
        // Two calls are available only when the activity has both a current and an inactive call.
        boolean isTwoCallsAvailable = false;
        if (activity.getCurrentCall()!=null &&activity.getInactiveCall()!=null)
        {
            isTwoCallsAvailable = true;
        }
        boolean isBothGsmCallOrVoipcall =false;
        // This is true when both calls are GSM or when neither is. For example, a GSM call and a
        // non-GSM call give false, and so does having only one call.
        if ( isTwoCallsAvailable && activity.getCurrentCall().isGSMCall() ==  activity.getInactiveCall().isGSMCall())
        {
            isBothGsmCallOrVoipcall = true;
        }

        // Hold and unhold depend on the on-hold state in opposite ways, so at most one of them is
        // shown.
        visible = call.isCallSupportAction(Call.ACTION_HOLD) && call.getCallState() != Call.STATE_ON_HOLD;
        view.findViewById(R.id.button_hold).setVisibility(visible ? View.VISIBLE : View.GONE);

        visible = call.isCallSupportAction(Call.ACTION_UNHOLD) && call.getCallState() == Call.STATE_ON_HOLD;
        view.findViewById(R.id.button_unhold).setVisibility(visible ? View.VISIBLE : View.GONE);

        // Merge and transfer also need a second call.
        visible = call.isCallSupportAction(Call.ACTION_MERGE) && isTwoCallsAvailable ;
        view.findViewById(R.id.button_merge).setVisibility(visible ? View.VISIBLE : View.GONE);

        visible = isTwoCallsAvailable & call.isCallSupportAction(Call.ACTION_TRANSFER);
        view.findViewById(R.id.button_transfer).setVisibility(visible ? View.VISIBLE : View.GONE);

        visible = call.isCallSupportAction(Call.ACTION_REDIRECT);
        view.findViewById(R.id.button_redirect).setVisibility(visible ? View.VISIBLE : View.GONE);

        // Add-party needs both the capability and the call's own support for the action.
        visible = isAddPartySupported && call.isCallSupportAction(Call.ACTION_ADD_PARTY);
        view.findViewById(R.id.button_addParty).setVisibility(visible ? View.VISIBLE : View.GONE);
        
        // The start and stop recording buttons are chosen by isRecording, so at most one of them
        // shows.
        visible = call.isCallSupportAction(410) && !call.isRecording;
        view.findViewById(R.id.button_start_record).setVisibility(visible ? View.VISIBLE : View.GONE);

        visible = call.isCallSupportAction(411) && call.isRecording;
        view.findViewById(R.id.button_stop_record).setVisibility(visible ? View.VISIBLE : View.GONE);

        // The switch button shows only when the capability is on, the two calls are not of the
        // same kind, and the call supports either action. Its label takes its direction from
        // isGSMCall, so a GSM call offers the switch to VoIP.
        if (isToggleSupported && !isBothGsmCallOrVoipcall && (call.isCallSupportAction(412) || call.isCallSupportAction(413))){
            ((Button) view.findViewById(R.id.button_switch_voip)).setText(call.isGSMCall() ? R.string.callcontrol_text_call_options_toggle_GSMtoVoIP
                    : R.string.callcontrol_text_call_options_toggle_VoIPtoGSM);

            view.findViewById(R.id.button_switch_voip).setVisibility(View.VISIBLE);
        } else
            view.findViewById(R.id.button_switch_voip).setVisibility(View.GONE);

        // Starting a new call is offered only with a single call that is not secured.
        visible = !isTwoCallsAvailable && !call.isSecuredCall();
        view.findViewById(R.id.button_new_call).setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * The dialog text is built on each click and joins the entries with blank lines. The add-party
     * entry is included only when it is supported, and the switch entry is added after a separator
     * so the text never ends in blank lines.
     */
    public void handleCallInformations(View view) {
        view.findViewById(R.id.information_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_answer));
                stringBuilder.append("\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_drop));
                stringBuilder.append("\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_hold));
                stringBuilder.append("\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_merge));
                stringBuilder.append("\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_transfer));
                stringBuilder.append("\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_new_call));
                stringBuilder.append("\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_redirect));
                stringBuilder.append("\n\n");

                if (isAddPartySupported)
                {
                    stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_addParty));
                    stringBuilder.append("\n\n");
                }
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_recording));

                if (isToggleSupported) {
                    stringBuilder.append("\n\n");
                    stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_switch_voip));
                }

                String message = stringBuilder.toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext()).setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Ignores updates for any call other than the current one, and callId must not be null. The
     * text colour comes from the call's state and direction, and nothing is set if the view was
     * never bound.
     */
    public void setCallStatusText(String callId, String text)
    {
        GroupCallControlActivity activity = (GroupCallControlActivity)getActivity();
        if (activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        Call call = activity.getCurrentCall();
        if (call == null || !callId.equals(call.getCallId())){
            Logger.d("WT? call should be same");
            return;
        }
        int status = call.getCallState();
        boolean isIncoming = call.isIncoming;
        if (callerStatus != null) {
            int color = CallStateToColorConverter.getColorResource(activity, status, isIncoming);
            callerStatus.setTextColor(color);
            callerStatus.setText(text);
        }
    }

    /**
     * Refreshes only the member count of a conference the device leads, and a null party list
     * shows 0 members.
     */
    public void updateMembers(){
        GroupCallControlActivity activity = (GroupCallControlActivity)getActivity();
        if (activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        Call call = activity.getCurrentCall();
        if (call == null || Call.STATE_DISCONNECTED == call.getCallState()) {
            Logger.w("Call is null or disconnected.!! ");
            return;
        }
        final boolean isConference = call.isConference() && call.isConferenceMaster();
        if (isConference){
            Call.Party[] parties = call.getConferencesParties();
            if (callerNumber != null)
                callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties != null ? parties.length : 0));
        }
    }
    /**
     * Tells the host to show its call control view again when this options screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.in();

        GroupCallControlActivity activity = (GroupCallControlActivity)getActivity();
        if (activity != null)
            activity.showCallControlView(true);
    }

}
