/*
 * Builds a Contact from the device address book for a phone number: it rejects empty input and a
 * missing READ_CONTACTS grant, queries the PhoneLookup filter URI, and copies the first matching
 * row into a new Contact. getAsContact reads the cursor by column position, so the order of
 * PROJECTION is what gives each index its meaning (0 id, 1 lookup key, 2 name, 3 thumbnail URI).
 */
package com.galvevik.vera.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.models.Contact;

/**
 * Looks a phone number up in the device contacts.
 */
public class SearchLocalContact {

    private static final String[] PROJECTION = {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.LOOKUP_KEY,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI
    };

    private SearchLocalContact() { }

    /**
     * The device contact owning the number, as a "LocalContact" with its name, photo (publicInfo
     * is never null) and the number as default number. Null when there is none, when the number
     * is empty or when READ_CONTACTS is not granted.
     */
    public static Contact getAsContact(Context context, String number) {
        // The literal "anonymous", in any letter case, is handled like an empty number. The
        // permission is checked first, so no query runs without it.
        if (TextUtils.isEmpty(number) || "anonymous".equalsIgnoreCase(number)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The number is URI-encoded before being appended, so characters such as '+' or '#' stay
        // inside the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            // Only the first matching row is used; a null cursor and an empty result both mean no
            // match.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String displayName = cursor.getString(2);
            // A row without a display name counts as no match.
            if (TextUtils.isEmpty(displayName)) {
                return null;
            }
            Contact contact = new Contact();
            contact.alias = "LocalContact";
            // A row id of 42 gives the contactId "42_Local".
            contact.contactId = cursor.getString(0) + "_Local";
            contact.displayName = displayName;
            contact.publicInfo = new Contact.PublicInfo();
            contact.publicInfo.urlPhoto = cursor.getString(3);
            contact.initPrivateInfo();
            String lookupKey = cursor.getString(1);
            // An empty lookup key is stored as null.
            contact.privateInfo.externalID = TextUtils.isEmpty(lookupKey) ? null : lookupKey;
            contact.privateInfo.defaultNumber = number;
            return contact;
        } catch (Exception e) {
            // Any exception from the query or the reads is logged and returned as null; the
            // finally block still closes the cursor.
            Logger.w("Local contact look-up failed. " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
