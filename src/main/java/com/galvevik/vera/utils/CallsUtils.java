package com.galvevik.vera.utils;

import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.calls.CallLocal;

import java.util.List;

/**
 * All the utils methods to handle call and interact with them
 * as well as some common UI behaviour
 */
public class CallsUtils {

    /**
     * Utility to display the call toHandle
     */
    public static class CallDisplay {
        /**
         * Immutable result of getCallToHandle.
         */
        public final Call callToHandle;
        public final boolean hasNewCallAllowed;
        public final boolean hasRedirectAllowed;
        public CallDisplay(Call callToHandle, boolean isNewCallAllowed, boolean isRedirectAllowed) {
            this.callToHandle = callToHandle;
            this.hasNewCallAllowed = isNewCallAllowed;
            this.hasRedirectAllowed = isRedirectAllowed;
        }

        public String toString() {
            return super.toString() + " callToHandle " + this.callToHandle +
                    " hasNewCallAllowed ? " + this.hasNewCallAllowed +
                    " hasRedirectAllowed ? " + this.hasRedirectAllowed;
        }
    }

    /**
     * Extract the calls to handle.
     * @param calls list of current calls
     * @return the index of the current call or -1 if no call.
     */
    public static int getActiveCallIndex(List<Call> calls) {

        // -1 is returned only for a null or empty list. Callers must check for it before indexing.
        if(calls == null || calls.size() == 0) {
            return -1;
        } else if (calls.size() == 1) {
            return 0;
        }

        // return the 2nd one if its call state is 2 or 1.
        if(calls.get(1).getCallState() == Call.STATE_RINGING ||
                calls.get(1).getCallState() == Call.STATE_CONNECTED){
            // Only the first two calls are examined, so a third call is never chosen.
            return 1;
        }

        return 0;
    }  
	
    /**
     * Extract the calls to handle.
     * @param calls list of current calls
     * @return the call object that we need to handle with the main button part
     */
    public static CallDisplay getCallToHandle(List<Call> calls) {

        // With two or more calls a new call is never allowed. Redirect depends on the chosen call
        // supporting action 406.
        if(calls == null || calls.size() == 0) {
            // With no call, a new call is allowed and there is nothing to redirect.
            return new CallDisplay(null, true, false);
        } else if (calls.size() == 1) {
            return new CallDisplay(calls.get(0), true, calls.get(0).isCallSupportAction(Call.ACTION_REDIRECT));
        }

        Call callToHandle = null;
        // there are 2 calls
        // find incoming call ringing
        if(calls.get(0).isIncoming && calls.get(0).getCallState() == Call.STATE_RINGING) {
            // An incoming call in state 2 wins, and index 0 wins if both calls match.
            callToHandle = calls.get(0);
        }
        else if(calls.get(1).isIncoming && calls.get(1).getCallState() == Call.STATE_RINGING) {
            callToHandle = calls.get(1);
        }

        // if not found, then check the first call is ongoing
        if(callToHandle == null) {
            // Otherwise state 1 at index 0, then state 1 at index 1, else index 0. For example,
            // states [3,1] give index 1 and [3,3] give index 0. Unlike getActiveCallIndex, states
            // [1,2] give index 0 here.
            if(calls.get(0).getCallState() == Call.STATE_CONNECTED) {
                callToHandle = calls.get(0);
            }
            // default
            else {
                callToHandle = (calls.get(1).getCallState() == Call.STATE_CONNECTED ? calls.get(1) : calls.get(0));
            }
        }
        // Only the first two calls are considered here as well.
        return new CallDisplay(callToHandle, false, callToHandle != null ? callToHandle.isCallSupportAction(Call.ACTION_REDIRECT) : false);
    }

    /**
     * Make a redirection for a given call and a given number.
     * @param v view
     * @param c call
     * @param redirectedTo Target number for the redirection
     */
    public static void makeRedirect(View v, Call c, String redirectedTo) {
        // The popup is shown and the redirect is sent without waiting for its result.
        FirebaseHandler.logAnalytics(v.getContext(), "redirects");
        ErrorManager.showPopup(
            v.getContext(),
            R.string.callcontrol_text_call_options_redirect,
            v.getContext().getResources().getString(R.string.callcontrol_text_call_options_redirect_dialog),
            ErrorManager.ErrorLevel.INFO,
            true
        );
        PhoneControls.getInstance().redirect(
            c,
            redirectedTo
        );
        Ui.blockButtonInputTemporarily(v);
    }

    /**
     * Generate add party for a given call and a target number.
     * @param v view
     * @param c call
     * @param redirectedTo destination number to add to conference with given call
     */
    public static void makeAddParty(View v, Call c, String redirectedTo) {
        FirebaseHandler.logAnalytics(v.getContext(), "AddParties");
        ErrorManager.showPopup(
            v.getContext(),
            R.string.callcontrol_text_call_options_addParty,
            v.getContext().getResources().getString(R.string.callcontrol_text_call_options_addParty_dialog),
            ErrorManager.ErrorLevel.INFO,
            true
        );
        PhoneControls.getInstance().addParty(
            c,
            redirectedTo
        );
        Ui.blockButtonInputTemporarily(v);
    }

    /**
     * Help to perform the call.
     * When you use this helper you don't need to handle the blocking action.
     * It is done behind the scene by the helper
     * @param v View to help you to block the UI of the view.
     * @param number Target number to dial.
     * @param to Contact of the dialed number (can be null)
     * @param videoAllowed if calls is allowed to be done as a video call.
     */
    public static void makeCall(View v, String number, Contact to, boolean videoAllowed) {
        // 511 is passed through unchanged to CallLocal.
        CallLocal callSync = CallLocal.createOutgoingCall(number, 511, to, videoAllowed);
        CallMaker.getInstance().makeCall(callSync);
        Ui.blockButtonInputTemporarily(v);
    }

    public static TelephonicStateProperties getLayoutTelephonicState(String state) {

        // A switch on a null String throws, so null is mapped to "NA".
        if (state == null) {
            state = "NA";
        }

        switch (state) {
            case "available":
                return new TelephonicStateProperties(
                    R.drawable.call_button_style,
                    R.string.telephonic_state_available,
                    R.color.green,
                    R.color.text
                );

            case "forwarded":
                return new TelephonicStateProperties(
                        R.drawable.forwarded_button_style,
                        R.string.telephonic_state_forwarded,
                        R.color.purple,
                        R.color.text
                );

            case "unavailable":
            case "dnd":
                // "unavailable" and "dnd" share this display. -1 is not a resource id and marks
                // states with no tint.
                return new TelephonicStateProperties(
                        R.drawable.unavailable_button_style,
                        R.string.telephonic_state_unavailable,
                        -1,
                        R.color.text
                );

            case "ringing":
                return new TelephonicStateProperties(
                        R.drawable.ringing_button_style,
                        R.string.telephonic_state_ringing,
                        R.color.red,
                        R.color.text
                );

            case "busy":
                return new TelephonicStateProperties(
                        R.drawable.busy_button_style,
                        R.string.telephonic_state_busy,
                        R.color.red,
                        R.color.text
                );

            case "NA":
            // Unknown states display the same as "NA": an empty label and no tint.
            default:
                return new TelephonicStateProperties(
                        R.drawable.call_button_style,
                        R.string.empty,
                        -1,
                        R.color.text
                );
        }
    }

    /**
     * Components needed by the layout to manage the telephonic state
     */
    public static class TelephonicStateProperties {
        public int drawableId;
        public int stringId;
        public int colorTint;
        public int colorText;
        /**
         * Package-private, so only code in this package creates these.
         */
        TelephonicStateProperties(int drawableId, int strRess, int colorTint, int colorText) {
            this.drawableId = drawableId;
            this.stringId = strRess;
            this.colorTint = colorTint;
            this.colorText = colorText;
        }
    }
}
