/*
 * Models a contact parsed by Gson, either fetched from the platform or built locally as an
 * external contact. The static fetch turns the given uri into a path under ConstsRest.BASE_PATH,
 * installs the ContactL realtime listener when asked, then GETs the contact and posts either the
 * parsed Contact or a Contact.Error on the EventBus. Adding or removing a substitute and
 * synchronizing an imported device contact all end with a fetch without realtime, so their result
 * reaches the screen through that same posting. The listener lives in the app-wide
 * RealtimeListeners, so destroy is the call that removes it. The number and email getters choose
 * among the privateInfo and publicInfo fields in a fixed order of preference.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * A directory contact (alias "IUser" or "UserContact"), a device contact ("LocalContact") or an
 * external one. Parsed by Gson, passed between screens as Serializable and posted on the EventBus
 * when fetched.
 */
public class Contact implements Serializable {

    /**
     * Compared with alias by canBeSubstitute; ALIAS_EXTERNAL is written by
     * createFakeExternalContact.
     */
    private static final String ALIAS_IUSER = "IUser";
    private static final String ALIAS_EXTERNAL = "ExternalContact";
    /**
     * Written into externalProvider by synchronizeLocalContact and checked by
     * isLocalContactImported, so a contact synchronized here counts as imported from then on,
     * provided it also has an externalID.
     */
    private static final String PROVIDER_LOCAL_IMPORT = "Android-Vera";

    /**
     * Contact.Error types: adding or removing a substitute failed, or a fetch failed.
     */
    private static final int ERROR_FETCH = 1;
    private static final int ERROR_ADD_SUBSTITUTE = 10;
    private static final int ERROR_REMOVE_SUBSTITUTE = 15;

    public String alias;
    public String visibility;
    public String displayName;
    public String contactId;
    public String restUri;
    public PrivateInfo privateInfo;
    public PublicInfo publicInfo;
    public Matchings matchings;
    public ExternalServices externalServices;
    public String nextCalendarPresenceState;
    public String timeNextCalendarPresenceState;
    public boolean isSoftphoneSecureAllowed;
    public String softphoneSecurePhoneNumber;

    public Contact() {
    }

    /**
     * Accepts a restUri relative to the REST router or an absolute "/restletrouter/..." path. With
     * realtime, the ContactL listener is installed first so that the platform pushes changes.
     */
    public static void fetch(final Context context, final String uri, final boolean realtime) {
        // A null or empty uri returns without posting anything, so a screen waiting for the answer
        // gets neither a Contact nor an Error.
        if (TextUtils.isEmpty(uri)) {
            Logger.w("No contact uri. discard");
            return;
        }
        // For example "contacts/42" and "/contacts/42" both become BASE_PATH followed by
        // "contacts/42", because the leading slash is dropped before appending; a uri that already
        // starts with BASE_PATH is used as it is.
        final String path = uri.startsWith(ConstsRest.BASE_PATH) ? uri
                : ConstsRest.BASE_PATH + (uri.startsWith("/") ? uri.substring(1) : uri);

        // Without realtime no listener is touched and the query carries no listenerName.
        if (!realtime) {
            getData(context, path, false);
            return;
        }
        RealtimeListeners rl = ((App) context.getApplicationContext()).getRealtimeListeners();
        // The listener is installed once; later fetches find it ready and go straight to the
        // request.
        if (!rl.isListenerReady(ConstsRest.LISTENER_CONTACT)) {
            rl.addListener(ConstsRest.LISTENER_CONTACT, new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    // Only once the listener is ready does the GET name it, so the platform can
                    // tie pushes to it.
                    getData(context, path, true);
                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("RealTime on contact is not effective: " + reason);
                    // A failed listener still lets the contact load, just without listenerName, so
                    // the screen gets its data either way.
                    getData(context, path, false);
                }
            });
        } else {
            getData(context, path, true);
        }
    }

    private static void getData(Context context, String path, boolean addListenerName) {
        // Stays null when no listener is named, and executeGet then gets no query at all.
        Map<String, String> query = null;
        if (addListenerName) {
            query = new HashMap<>();
            query.put("listenerName", ConstsRest.LISTENER_CONTACT);
        }
        RestClient.getInstance().executeGet(context, path, query, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Contact contact = null;
                try {
                    // A Gson exception and a null result, as for an empty body, both end as
                    // Error(ERROR_FETCH) below.
                    contact = new Gson().fromJson(response, Contact.class);
                } catch (Exception e) {
                    Logger.w("Invalid contact. " + e.getMessage());
                }
                if (contact != null) {
                    // Posted from the main thread: a screen that fetches in onCreate registers in
                    // onStart of the same main-thread turn, so the answer cannot come before it.
                    final Contact fetched = contact;
                    Ui.runOnUiThread(context, () -> EventBus.getDefault().post(fetched));
                } else {
                    // Unlike the success case, the Error is posted on the callback's own thread,
                    // not passed through Ui.runOnUiThread.
                    EventBus.getDefault().post(new Error(ERROR_FETCH));
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get contact. " + e.getMessage());
                EventBus.getDefault().post(new Error(ERROR_FETCH));
            }
        });
    }

    /**
     * Stops the realtime updates of the contact shown.
     */
    public static void destroy(Context context) {
        RealtimeListeners rl = ((App) context.getApplicationContext()).getRealtimeListeners();
        // Removes the listener only when it is ready, so calling destroy when no realtime fetch
        // was made does nothing.
        if (rl.isListenerReady(ConstsRest.LISTENER_CONTACT)) {
            rl.removeListener(ConstsRest.LISTENER_CONTACT, null);
        }
    }

    /**
     * A contact known only by its external id, which is the number it is reached at.
     */
    public static Contact createFakeExternalContact(String externalId) {
        Contact contact = new Contact();
        contact.alias = ALIAS_EXTERNAL;
        contact.contactId = externalId;
        contact.displayName = externalId;
        // privateInfo is created even when the id is not a phone number, so callers can read it
        // without a null check.
        contact.initPrivateInfo();
        // Spaces are removed only for the check; the stored number keeps them, so "+33 1 23" is
        // tested as "+33123" and stored as "+33 1 23". A null id gives a contact with null id and
        // name and no default number.
        if (externalId != null && PhoneNumberUtils.isGlobalPhoneNumber(externalId.replace(" ", ""))) {
            contact.privateInfo.defaultNumber = externalId;
        }
        return contact;
    }

    /**
     * True when this contact lists myself among the users it substitutes.
     */
    public boolean isMySubstitute() {
        // Any missing level of the relations chain means the answer is false.
        if (publicInfo == null || publicInfo.relations == null || publicInfo.relations.substituteOf == null) {
            return false;
        }
        for (Contact c : publicInfo.relations.substituteOf) {
            // Null entries are skipped; the first entry that is the current user ends the loop.
            if (c != null && UserProfile.isMyself(c.contactId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only another user of the directory can be my substitute.
     */
    public boolean canBeSubstitute() {
        // Requires a directory user other than myself, plus a current profile with restUriContact,
        // which is the same condition add and remove check before building their URL.
        return ALIAS_IUSER.equals(alias) && contactId != null && !UserProfile.isMyself(contactId)
                && UserProfile.getCurrent() != null && UserProfile.getCurrent().restUriContact != null;
    }

    public void addToMySubstitutes() {
        UserProfile me = UserProfile.getCurrent();
        // Without my own contact uri there is no URL to call, so the Error is posted without a
        // request.
        if (me == null || me.restUriContact == null) {
            EventBus.getDefault().post(new Error(ERROR_ADD_SUBSTITUTE));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("contactId", contactId);
        // The URL comes from my own contact, and the body names the contact to add.
        RestClient.getInstance().executePost(App.getAppContext(), ConstsRest.BASE_PATH + me.restUriContact + "/substitutes",
                null, body.toString(), substituteCallback(ERROR_ADD_SUBSTITUTE));
    }

    public void removeFromMySubstitutes() {
        UserProfile me = UserProfile.getCurrent();
        if (me == null || me.restUriContact == null) {
            EventBus.getDefault().post(new Error(ERROR_REMOVE_SUBSTITUTE));
            return;
        }
        // The contact to remove is named by its contactId at the end of the path.
        RestClient.getInstance().executeDelete(App.getAppContext(), ConstsRest.BASE_PATH + me.restUriContact + "/substitutes/" + contactId,
                null, substituteCallback(ERROR_REMOVE_SUBSTITUTE));
    }

    /**
     * On success the contact is fetched again, so its relations show the change.
     */
    private RestCallback substituteCallback(final int errorType) {
        // restUri is read now, when the callback is built, not when the answer arrives.
        final String uri = restUri;
        return new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                // The contact is fetched again without realtime, and that fetch posts the updated
                // Contact or an Error.
                fetch(App.getAppContext(), uri, false);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Substitute not changed. " + e.getMessage());
                EventBus.getDefault().post(new Error(errorType));
            }
        };
    }

    public boolean isLocalContactImported() {
        // Both an externalID and this provider are needed; a contact with the provider but no
        // externalID does not count.
        return privateInfo != null && privateInfo.externalID != null && PROVIDER_LOCAL_IMPORT.equals(privateInfo.externalProvider);
    }

    public PrivateInfo clonePrivateInfo() {
        if (privateInfo == null) {
            // With no private info a new empty one is returned, so callers can fill it without
            // null checks.
            return new PrivateInfo();
        }
        Gson gson = new Gson();
        // A JSON round trip gives a deep copy, arrays included, so editing the copy leaves this
        // contact's privateInfo unchanged.
        return gson.fromJson(gson.toJson(privateInfo), PrivateInfo.class);
    }

    /**
     * Writes the device data into this imported contact, uploads the device photo when there is
     * one, then posts the contact as the platform now holds it.
     */
    public void synchronizeLocalContact(PrivateInfo info, final String photoUri) {
        final Context context = App.getAppContext();
        final Contact contact = this;
        // The caller's object is changed: its externalProvider is overwritten before sending.
        info.externalProvider = PROVIDER_LOCAL_IMPORT;
        // The body carries privateInfo only, so the PUT sends none of the public fields.
        String json = "{\"privateInfo\" :" + new Gson().toJson(info) + "}";

        // Here restUri is appended to BASE_PATH as it stands, without the normalizing that fetch
        // applies.
        RestClient.getInstance().executePut(context, ConstsRest.BASE_PATH + restUri, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                // With no photo, the contact is fetched again at once.
                if (photoUri == null) {
                    fetch(context, restUri, false);
                    return;
                }
                // The photo is uploaded only after the PUT succeeded; both outcomes of the upload
                // lead to the same fetch.
                AvatarUtils.uploadContactAvatar(context, contact, Uri.parse(photoUri), new RestCallback() {
                    @Override
                    public void onSuccess(Reader body) {
                        fetch(context, restUri, false);
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.w("Contact picture not synchronized. " + e.getMessage());
                        // A failed upload still fetches, so the data change already saved is
                        // posted.
                        fetch(context, restUri, false);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Contact not synchronized. " + e.getMessage());
                // Posting the unchanged contact stops the screen's loader.
                EventBus.getDefault().post(contact);
            }
        });
    }

    /**
     * Every number of the contact, the default one first, without duplicates.
     */
    public List<String> getPhoneNumbers() {
        // Order is default, internal, pstn, plmn, mobile, home, then the private default and
        // mobiles; with default "101", addressNumber "101" and pstnNumbers ["0123"] the result is
        // ["101", "0123"].
        List<String> numbers = new ArrayList<>();
        addNumber(numbers, getDefaultNumber());
        if (publicInfo != null) {
            addNumber(numbers, publicInfo.addressNumber);
            addNumbers(numbers, publicInfo.pstnNumbers);
            addNumbers(numbers, publicInfo.plmnNumbers);
            addNumbers(numbers, publicInfo.mobileNumbers);
            addNumbers(numbers, publicInfo.homeNumbers);
        }
        if (privateInfo != null) {
            addNumber(numbers, privateInfo.defaultNumber);
            addNumbers(numbers, privateInfo.mobileNumbers);
        }
        return numbers;
    }

    /**
     * The number to call: the chosen default, else the internal number, else the first other one.
     * Null when the contact has none.
     */
    public String getDefaultNumber() {
        // With defaultNumber empty, addressNumber empty and pstnNumbers ["", "0123"], first skips
        // the empty entry and "0123" is returned.
        if (privateInfo != null && !TextUtils.isEmpty(privateInfo.defaultNumber)) {
            return privateInfo.defaultNumber;
        }
        if (publicInfo != null) {
            if (!TextUtils.isEmpty(publicInfo.addressNumber)) {
                return publicInfo.addressNumber;
            }
            String number = first(publicInfo.pstnNumbers);
            if (number == null) number = first(publicInfo.plmnNumbers);
            if (number == null) number = first(publicInfo.mobileNumbers);
            if (number == null) number = first(publicInfo.homeNumbers);
            if (number != null) {
                return number;
            }
        }
        // The private mobile numbers are the last fallback; with none of these set the result is
        // null.
        return privateInfo != null ? first(privateInfo.mobileNumbers) : null;
    }

    public String getDefaultEmail() {
        if (privateInfo != null) {
            if (!TextUtils.isEmpty(privateInfo.defaultEmail)) {
                return privateInfo.defaultEmail;
            }
            // Email order is the private default, then the private list, then the public list.
            String email = first(privateInfo.emails);
            if (email != null) {
                return email;
            }
        }
        return publicInfo != null ? first(publicInfo.emails) : null;
    }

    public boolean isMatrixAllowed() {
        // The Matrix service counts as allowed only when it has a userID.
        return externalServices != null && externalServices.Matrix != null && externalServices.Matrix.userID != null;
    }

    public boolean isMatrixSecureAllowed() {
        // isMatrixAllowed is checked first, so externalServices.Matrix is known to be non-null
        // here.
        return isMatrixAllowed() && externalServices.Matrix.secureAllowed;
    }

    public void initPrivateInfo() {
        // Any existing private info is replaced, not merged.
        privateInfo = new PrivateInfo();
    }

    public void initMatchings() {
        matchings = new Matchings();
    }

    /**
     * Returns the first non-empty entry, so ["", null, "555"] gives "555"; a null or all-empty
     * array gives null.
     */
    private static String first(String[] values) {
        if (values != null) {
            for (String value : values) {
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private static void addNumbers(List<String> numbers, String[] values) {
        if (values != null) {
            for (String value : values) {
                addNumber(numbers, value);
            }
        }
    }

    private static void addNumber(List<String> numbers, String value) {
        // contains compares the exact strings, so "01 23" and "0123" are both kept as different
        // numbers.
        if (!TextUtils.isEmpty(value) && !numbers.contains(value)) {
            numbers.add(value);
        }
    }

    /**
     * Posted when a request about a contact fails; type 10 add substitute, 15 remove substitute,
     * 1 fetch.
     */
    public static class Error {
        public final int type;

        public Error(int type) {
            this.type = type;
        }
    }

    /**
     * Every nested type implements Serializable because Java serialization of a Contact also
     * writes these fields.
     */
    public static class PrivateInfo implements Serializable {
        public String externalID;
        public String firstName;
        public String lastName;
        public String defaultNumber;
        public String[] mobileNumbers;
        public String defaultEmail;
        public String[] emails;
        public boolean starred;
        public boolean applyVipService;
        public String title;
        public String company;
        public String externalProvider;
    }

    public static class PublicInfo implements Serializable {
        public String urlPhoto;
        public boolean isHidden;
        public String presenceState;
        public String customPresenceState;
        public String addressNumber;
        public String telephonicState;
        public String nickName;
        public String department;
        public String title;
        public String additionalExplanations;
        public String[] homeNumbers;
        public String[] mobileNumbers;
        public String[] pstnNumbers;
        public String[] plmnNumbers;
        public String[] emails;
        public String[] duties;
        public ProfessionalPostalAddresses[] professionalPostalAddresses;
        public Relations relations;

        public PublicInfo() {
        }
    }

    public static class Relations implements Serializable {
        /**
         * Holds nested Contact objects; substituteOf is the list read by isMySubstitute.
         */
        public Contact[] assistantOf;
        public Contact[] assistants;
        public Contact[] substituteOf;
        public Contact[] substitutes;
        public Contact[] superiorOf;
        public Contact[] superiors;
    }

    public static class ProfessionalPostalAddresses implements Serializable {
        public String type;
        public String name;
        public String address1;
        public String district;
        public String city;
        public String country;
    }

    /**
     * Where a search hit: each field holds the matched text of that part of the contact.
     */
    public static class Matchings implements Serializable {
        public String firstName;
        public String lastName;
        public String nickName;
        public String title;
        public String label;
        public String addressNumber;
        public String ivrName;
        public String location;
        public String company;
        public String department;
        public String emails;
        public String workNumbers;
        public String homeNumbers;
        public String mobileNumbers;
        public String websites;
        public String[] tagNames;
        public String[] duties;
        public String[] pstnNumbers;
        public String[] plmnNumbers;
    }

    public static class ExternalServices implements Serializable {
        /**
         * Gson maps this field to a JSON key with the same name, "Matrix".
         */
        public Matrix Matrix;
    }

    public static class Matrix implements Serializable {
        public String userID;
        public boolean secureAllowed;
        public String userType;
    }
}
