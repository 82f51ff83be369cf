/*
 * Defines the EventBus message for opening contact details. It carries either a contact URI string
 * or a Contact object, and the other field is left null.
 */
package com.galvevik.vera.core;

import com.galvevik.vera.models.Contact;

public class ContactShower {


    public static final class  ShowDetailContactMessage {
        public final String uriContact;
        public final Contact contact;

        public ShowDetailContactMessage(String uriContact) {
            this.uriContact = uriContact;
            contact = null;
        }

        public ShowDetailContactMessage(Contact contact) {
            this.uriContact = null;
            this.contact = contact;
        }
    }

}
