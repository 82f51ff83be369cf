/*
 * Loads the device contacts that have a phone number into a static in-memory list and answers
 * name-prefix searches over that list. The constructor starts a background task that runs
 * initLocalContacts. That method reads each contact row, splits the display name at its last
 * space, and calls getLocalContactNumbers and getLocalContactMails to fill numbers, emails and the
 * default number and email. It then swaps the finished list into mContacts. getSearchResult
 * returns matches directly, and fetchSearchLocalContacts posts them on EventBus. The static
 * lookup-key helpers query a single contact or its thumbnail straight from the provider and bypass
 * the cached list.
 */
package com.galvevik.vera.core;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * This class help to find local phone contacts
 *
 */
public class LocalContactsFinder {
    /**
     * Column order matters: index 2 is the contact _ID, which initLocalContacts and both helper
     * queries read by position with getString(2).
     */
    private static final String[] PROJECTION_SEARCH = new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
    /**
     * Read by position in getLocalContactNumbers: index 0 is the number and index 1 is its type
     * code.
     */
    private static final String[] PROJECTION_PHONE_NUMBER = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
    /**
     * Read by position in getLocalContactMails: index 0 is the address and index 1 is its type
     * code.
     */
    private static final String[] PROJECTION_EMAIL = new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};

    /**
     * Set to false and then true around a load by BackgroundTask; it is read only in the log
     * message of fetchSearchLocalContacts.
     */
    private boolean isReady = false;
    /**
     * Static, so every instance shares one list and the last load to finish replaces it; both
     * search methods read it.
     */
    private static LocalContactsList mContacts = new LocalContactsList();

    /**
     * Both search methods return this type, and fetchSearchLocalContacts posts it as the event
     * object, so EventBus subscribers receive the results by this class.
     */
    public static class LocalContactsList extends ArrayList<Contact> {
        /**
         * Copy constructor used by copyContact to build a new list from a finished load.
         */
        LocalContactsList(LocalContactsList localContactsList) {
            super(localContactsList);
        }

        LocalContactsList() {
            super();
        }
    }

    /**
     * Loading starts at once on a background task, so a search made before it finishes sees an
     * empty list.
     */
    public LocalContactsFinder() {
        Logger.in();
        // Start task to load Local contact
        new BackgroundTask().execute(App.getAppContext());
    }

    /**
     * Ask for getting all local contact, we only retrieve the one with a phone number 1 time.
     * When search, we filter on all contacts.
     */
    private void initLocalContacts() {
        Logger.in();
        // Without READ_CONTACTS the method returns before querying, and mContacts keeps its
        // previous content (empty on first use).
        if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            Logger.in("No Permission to read local contacts");
            return;
        }
        // Prepare storage
        LocalContactsList localContacts = new LocalContactsList();
        // Search local contact
        ContentResolver cr = App.getAppContext().getContentResolver();
        // The selection is the bare HAS_PHONE_NUMBER column, so only contacts whose flag is
        // non-zero are returned, sorted by display name.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION_SEARCH,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor == null) {
            // A null cursor ends the load without replacing mContacts.
            return;
        }
        boolean results = cursor.moveToFirst();
        while (results) {
            Contact contact = new Contact();
            contact.alias = "LocalContact";
            // Get firstName/lastName
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
            // Get LookUpKey
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            // Rows with no display name are skipped; the cursor must advance before continue, or
            // the loop would read the same row forever.
            if (displayName == null || displayName.isEmpty()) {
                results = cursor.moveToNext();
                continue;
            }
            String lastName;
            String firstName;
            // Example: "Anna Maria Berg" splits into 3 parts, so lastName is "Berg" and firstName
            // is "Anna Maria". "Cher" gives firstName "Cher" and lastName "". Because split drops
            // trailing empty strings, "Cher " yields 1 part and goes to the else branch.
            String[] splitName = displayName.split(" ");
            if (splitName.length > 1) {
                lastName = displayName.substring(displayName.lastIndexOf(" ") + 1);
                firstName = displayName.substring(0, displayName.lastIndexOf(' '));
            } else {
                // If spaces is in the object , lastName is in the firstName, otherwise lastname is empty
                firstName = displayName;
                lastName = "";
            }
            // privateInfo must exist before the helper calls below, because they write
            // defaultNumber and defaultEmail into it.
            contact.initPrivateInfo();
            // An empty or null lookup key is stored as null.
            contact.privateInfo.externalID = TextUtils.isEmpty(lookupKey) ? null : lookupKey;
            contact.privateInfo.lastName = lastName;
            contact.privateInfo.firstName = firstName;
            contact.displayName = displayName;
            contact.publicInfo = new Contact.PublicInfo();
            contact.publicInfo.urlPhoto = photoUri;
            contact.initMatchings();
            contact.matchings.firstName = displayName;
            // Both helpers read the contact ID from column 2 of the current row, so they must run
            // before moveToNext.
            List<String> phoneList = getLocalContactNumbers(cr, cursor, contact);
            // The arrays are assigned only when at least one valid entry was found; otherwise
            // those fields are left untouched.
            if(phoneList.size() > 0) {
                contact.privateInfo.mobileNumbers = phoneList.toArray(new String[0]);
            }
            List<String> emailList = getLocalContactMails(cr, cursor, contact);
            if(emailList.size() > 0) {
                contact.privateInfo.emails = emailList.toArray(new String[0]);
            }
            // ID Field for local contact is always contactID + "_Local"
            contact.contactId = cursor.getString(2) + "_Local";
            localContacts.add(contact);
            results = cursor.moveToNext();
        }
        cursor.close();
        // The whole list is swapped in once, after the cursor is closed, so searches never see a
        // half-built list.
        copyContact(localContacts);
        Logger.out("Done!");
    }

    /**
     * Delete and copy list of contact
     *
     * @param contacts Contacts lists local
     */
    private synchronized void copyContact(LocalContactsList contacts) {
        mContacts = new LocalContactsList(contacts);
    }

    /**
     * Case-insensitive prefix match, using the default locale, on either the full display name or
     * the last name. Example: "ber" matches "Anna Berg" by last name and "Bertil" by display name,
     * but not "Robert". The method always returns a new list, which is empty when nothing is
     * cached.
     */
    public synchronized LocalContactsList getSearchResult(String search){
        Logger.in();
        if (mContacts.size() == 0) {
            return new LocalContactsList() ;
        }
        String searchLowerCase = search.toLowerCase(Locale.getDefault());
        LocalContactsList results = new LocalContactsList();
        for (Contact contact : mContacts) {
            if (contact.displayName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase) ||
                    contact.privateInfo.lastName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase)) {
                results.add(contact);
            }
        }
        return results;
    }

    /**
     * Call when a request is done. if the contact list if not empty, filter with search and send it back
     * with an "EventBus" send.
     *
     * @param search Search request
     */
    public synchronized void fetchSearchLocalContacts(String search) {
        Logger.in("Search " + search);
        // With nothing cached the method returns without posting, so subscribers get no event at
        // all rather than an empty list.
        if (mContacts.size() == 0) {
            Logger.i("Call fetch local contact. not ready or empty. ready ? " + isReady);
            return;
        }
        String searchLowerCase = search.toLowerCase(Locale.getDefault());
        LocalContactsList results = new LocalContactsList();
        for (Contact contact : mContacts) {
            if (contact.displayName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase) ||
                    contact.privateInfo.lastName.toLowerCase(Locale.getDefault()).startsWith(searchLowerCase)) {
                        results.add(contact);
            }
        }
        // Post results
        EventBus.getDefault().post(results);
    }

    /**
     * Queries one contact by its lookup key, with the same projection and HAS_PHONE_NUMBER filter
     * as the full load. The method returns null if the query throws or no row is found. The
     * contact it returns is not added to the cache and has no contactId, displayName or photo set.
     * If the display name is empty, the contact also has no private info.
     */
    public static Contact getLocalContactByLookUpKey(String contactLookUpKey) {
        ContentResolver cr = App.getAppContext().getContentResolver();

        // Have to search for a lookup result
        Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookUpKey);

        Cursor cursor = null;
        try {
            cursor = cr.query(baseUri, PROJECTION_SEARCH,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, null, ContactsContract.Contacts.DISPLAY_NAME);
        } catch (Exception e) {
            Logger.e("Unexpected error looking for a local contact", e);
            return null;
        }

        Contact contact = null;
        // The cursor is closed whether or not it has a first row.
        if (cursor != null && cursor.moveToFirst()) {
            contact = new Contact();
            // Get firstName/lastName
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (displayName != null && !displayName.isEmpty()) {
                String lastName;
                String firstName;
                // The name is split the same way as in initLocalContacts: at the last space, with
                // an empty last name when there is no space.
                String[] splitName = displayName.split(" ");
                if (splitName.length > 1) {
                    lastName = displayName.substring(displayName.lastIndexOf(" ") + 1);
                    firstName = displayName.substring(0, displayName.lastIndexOf(' '));
                } else {
                    // If spaces is in the object , lastName is in the firstName, otherwise lastname is empty
                    firstName = displayName;
                    lastName = "";
                }
                contact.initPrivateInfo();
                contact.privateInfo.lastName = lastName;
                contact.privateInfo.firstName = firstName;
                // The helpers take the contact ID from column 2 of this lookup cursor, which the
                // shared PROJECTION_SEARCH provides.
                List<String> phoneList = getLocalContactNumbers(cr, cursor, contact);
                if (phoneList.size() > 0) {
                    contact.privateInfo.mobileNumbers = phoneList.toArray(new String[0]);
                }
                List<String> emailList = getLocalContactMails(cr, cursor, contact);
                if(emailList.size() > 0) {
                    contact.privateInfo.emails = emailList.toArray(new String[0]);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contact;
    }

    /**
     * Fetches every phone row for the contact ID in column 2 of contactsCursor and keeps only
     * values that match Patterns.PHONE. A null number is replaced by "N/A", which has no digits
     * and so fails the pattern. As a side effect, the method picks
     * contact.privateInfo.defaultNumber.
     */
    private static List<String> getLocalContactNumbers(ContentResolver contentResolver, Cursor contactsCursor, Contact contact) {
        List<String> phoneList = new ArrayList<>();
        Cursor cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactsCursor.getString(2)},
                null);
        if (cursorPhone != null) {
            while (cursorPhone.moveToNext()) {
                String phone;
                if (cursorPhone.getString(0) != null) {
                    phone = cursorPhone.getString(0);
                } else {
                    phone = "N/A";
                }
                if (Patterns.PHONE.matcher(phone).matches()) {
                    String stringType = cursorPhone.getString(1);
                    int type = 0;
                    try {
                        // Integer.valueOf throws NumberFormatException for null or non-numeric
                        // text, so an unreadable type stays 0 and never equals the mobile or work
                        // constants.
                        type = Integer.valueOf(stringType);
                    } catch (NumberFormatException ex) {
                        Logger.d("Error Phone type is not valid " + ex.getMessage());
                    }
                    // First we check for type Mobile, if not found, we use a Work or Work mobile number.
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        contact.privateInfo.defaultNumber = cursorPhone.getString(0);
                    }
                    if ((contact.privateInfo.defaultNumber == null || contact.privateInfo.defaultNumber.length() == 0) && (
                            type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)) {
                        contact.privateInfo.defaultNumber = cursorPhone.getString(0);
                    }
                    phoneList.add(phone);
                }
            }
            cursorPhone.close();
        }
        return phoneList;
    }

    /**
     * Same pattern as getLocalContactNumbers, but for email rows validated with
     * Patterns.EMAIL_ADDRESS. Only TYPE_WORK addresses become defaultEmail, and the last one wins.
     * Other types never set a default.
     */
    private static List<String> getLocalContactMails(ContentResolver contentResolver, Cursor contactsCursor, Contact contact) {
        List<String> mailList = new ArrayList<>();
        Cursor cursorMail = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION_EMAIL,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{contactsCursor.getString(2)},
                null);
        if (cursorMail != null) {
            while (cursorMail.moveToNext()) {
                String email;
                if (cursorMail.getString(0) != null) {
                    email = cursorMail.getString(0);
                } else {
                    email = "N/A";
                }
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    int type = 0;
                    try {
                        type = Integer.valueOf(cursorMail.getString(1));
                    } catch (NumberFormatException ex) {
                        Logger.d("Error Email type is not valid " + ex.getMessage());
                    }
                    if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                        contact.privateInfo.defaultEmail = cursorMail.getString(0);
                    }
                    mailList.add(email);
                }
            }
            cursorMail.close();
        }
        return mailList;
    }

    /**
     * Returns null if the query throws, and "" if there is no cursor or no row. Otherwise it
     * returns the thumbnail URI column, which can itself be null when the contact has no photo.
     */
    public static String getLocalContactPhotoByLookUpKey(String contactLookUpKey) {
        ContentResolver cr = App.getAppContext().getContentResolver();

        // Have to search for a lookup result
        Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookUpKey);

        Cursor cursor = null;
        try {
            cursor = cr.query(baseUri, new String[] { ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI }, null, null, null);
        } catch (Exception e) {
            Logger.e("Unexpected error looking for a local contact", e);
            return null;
        }

        String photoUri = "";
        if (cursor != null && cursor.moveToFirst()) {
            // Get thumbnail photo uri
            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
        }
        if (cursor != null) {
            cursor.close();
        }
        return photoUri;
    }

    /**
     * The contact load runs in doInBackground, off the main thread. The Context argument is not
     * read, and the progress and completion callbacks do nothing.
     */
    private class BackgroundTask extends AsyncTask<Context, Integer, Long> {

        @Override
        protected Long doInBackground(Context... params) {
            isReady = false;
            initLocalContacts();
            isReady = true;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }
}
