/*
 * Declares two EventBus message types for the call dialog. The show message carries the call, an
 * optional contact, the number to display and flags for the secure-call preference and the
 * new-call and redirect actions. The hide message carries nothing.
 */
package com.galvevik.vera.core;

import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.calls.Call;

public class CallContactShower {

    public static final class ShowCallDialogMessage {
        public final Call call;
        public final Contact contact;
        public final String number;
        public final boolean secureCallPreferred;
        public final boolean hasNewCallAction;
        public final boolean hasRedirectAction;

        public ShowCallDialogMessage(Contact contact, Call call, boolean secureCallPreferred, boolean hasNewCallAction, boolean hasRedirectAction) {
            this.call = call;
            this.contact = contact;
            // The number is taken from the contact's default number, so this constructor needs a
            // non-null contact.
            this.number = contact.getDefaultNumber();
            this.secureCallPreferred = secureCallPreferred;
            this.hasNewCallAction = hasNewCallAction;
            this.hasRedirectAction = hasRedirectAction;
        }

        public ShowCallDialogMessage(String number, Call call, boolean secureCallPreferred, boolean hasNewCallAction, boolean hasRedirectAction) {
            this.call = call;
            // In this number-only form contact is null, so receivers must handle a missing
            // contact.
            this.contact = null;
            this.number = number;
            this.secureCallPreferred = secureCallPreferred;
            this.hasNewCallAction = hasNewCallAction;
            this.hasRedirectAction = hasRedirectAction;
        }
    }

    public static final class  HideCallDialogMessage {
    }
}
