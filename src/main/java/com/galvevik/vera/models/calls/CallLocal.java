package com.galvevik.vera.models.calls;

import android.text.TextUtils;

import com.galvevik.vera.models.Contact;

/**
 * A call started or received by this device: an outgoing call request (number, origin, contact,
 * secure) before CallMaker places it, then, for a softphone call, the live SIP call
 * (softphoneCallId) whose state PhoneControls keeps up to date.
 */
public class CallLocal extends Call {

    /** 511 plain call, 512 call back from a voicemail, 513 call to a contact's voicemail box. */
    public int originCode;
    /** Secure (E2EE) softphone call asked. */
    public boolean secure;
    /** Id of the call in the softphone engine; 0 when not a softphone call. */
    public int softphoneCallId;

    public static CallLocal createOutgoingCall(String number, int originCode, Contact contact, boolean secure) {
        CallLocal call = new CallLocal();
        call.displayedNumber = number != null ? number.trim() : "";
        call.originCode = originCode;
        call.contact = contact;
        call.secure = secure;
        call.isSecuredCall = secure;
        call.isIncoming = false;
        call.callState = STATE_DIALING;
        if (contact != null) {
            call.displayedLabel = contact.displayName;
            if (contact.publicInfo != null && !TextUtils.isEmpty(contact.publicInfo.urlPhoto)) {
                call.displayedPhoto = contact.publicInfo.urlPhoto;
            }
        }
        return call;
    }
}
