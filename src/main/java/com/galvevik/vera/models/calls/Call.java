package com.galvevik.vera.models.calls;

import com.galvevik.vera.models.Contact;

import java.io.Serializable;

/**
 * A call line as the platform's call control reports it (Gson, field names as the JSON carries
 * them), or a softphone call of this device (see CallLocal). The UI reads the call state (1..5)
 * and the codes of the actions the call supports (402..414).
 */
public class Call implements Serializable {

    public static final int STATE_CONNECTED = 1;
    public static final int STATE_RINGING = 2;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_ON_HOLD = 4;
    public static final int STATE_DIALING = 5;

    public static final int ACTION_ANSWER = 402;
    public static final int ACTION_HOLD = 404;
    public static final int ACTION_UNHOLD = 405;
    public static final int ACTION_REDIRECT = 406;
    public static final int ACTION_TRANSFER = 408;
    public static final int ACTION_MERGE = 409;
    public static final int ACTION_ADD_PARTY = 414;

    /** A member of a conference call. */
    public static class Party implements Serializable {
        public String displayedNumber = "";
        public String displayedLabel;
        public String displayedPhoto;
        public int callState;
    }

    public String callId;
    public int callState;
    public int[] supportedActions;
    public boolean isIncoming;
    public boolean isRecording;
    public String displayedNumber = "";
    public String displayedLabel;
    public String displayedPhoto;
    public boolean isConference;
    public boolean isConferenceMaster;
    public Party[] parties;
    public boolean isGSMCall;
    public boolean isSecuredCall;
    public Contact contact;

    public String getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public boolean isCallSupportAction(int code) {
        if (supportedActions != null) {
            for (int action : supportedActions) {
                if (action == code) return true;
            }
        }
        return false;
    }

    public boolean isConference() {
        return isConference;
    }

    public boolean isConferenceMaster() {
        return isConferenceMaster;
    }

    public Party[] getConferencesParties() {
        return parties;
    }

    public boolean isGSMCall() {
        return isGSMCall;
    }

    public boolean isSecuredCall() {
        return isSecuredCall;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public String toString() {
        return "Call " + callId + " state " + callState + " " + displayedNumber;
    }
}
