/*
 * Each public method picks a target screen, packs its arguments into a Bundle under the keys that
 * screen reads, and hands off to one of the private start overloads, which build the Intent, merge
 * the flags, log the target's simple name and launch it. The four room-message methods go through
 * roomMessages, which adds the room id and an action code to a Bundle the caller has already
 * filled. No state is kept between calls, so the methods can be used in any order.
 */
package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvevik.vera.activities.AboutActivity;
import com.galvevik.vera.activities.AcdAgentActivity;
import com.galvevik.vera.activities.CallLogsActivity;
import com.galvevik.vera.activities.CallerIdManagementActivity;
import com.galvevik.vera.activities.ContactDetailsActivity;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.activities.DialActivity;
import com.galvevik.vera.activities.ForwardingRuleDetailActivity;
import com.galvevik.vera.activities.ForwardingRulesActivity;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.activities.GroupCallLogsActivity;
import com.galvevik.vera.activities.HistoryActivity;
import com.galvevik.vera.activities.ImageViewerActivity;
import com.galvevik.vera.activities.IstraChatDetailActivity;
import com.galvevik.vera.activities.IstraChatsActivity;
import com.galvevik.vera.activities.IstraWebViewActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.MainRestrictedActivity;
import com.galvevik.vera.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.activities.MtrxMainActivity;
import com.galvevik.vera.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.activities.OnBoardingActivity;
import com.galvevik.vera.activities.PresenceStateActivity;
import com.galvevik.vera.activities.ProfileActivity;
import com.galvevik.vera.activities.SettingsAccountActivity;
import com.galvevik.vera.activities.SettingsActivity;
import com.galvevik.vera.activities.SettingsFeatureActivity;
import com.galvevik.vera.activities.SettingsSoftphoneActivity;
import com.galvevik.vera.activities.SettingsVoicemailActivity;
import com.galvevik.vera.activities.ThemesActivity;
import com.galvevik.vera.activities.ZoomActivity;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.ForwardingRule;

/**
 * Opens the app's screens. A context that is not an Activity (the application context) starts
 * the screen in a new task.
 */
public class NavigateTo {

    /**
     * Common launch path: extras, when given, are copied into the Intent as a whole, and the
     * caller's flags are OR-ed with FLAG_ACTIVITY_NEW_TASK only when the context is not an
     * Activity. For example flags 0 from the application context end as NEW_TASK, while from an
     * Activity they stay 0.
     */
    private static void start(Context context, Class<? extends Activity> target, Bundle extras, int flags) {
        Intent intent = new Intent(context, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            // The platform requires a new task when startActivity is called from a non-Activity
            // context, so without this flag such calls would fail.
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        // On this fresh Intent addFlags simply combines the caller's flags with the new-task bit;
        // neither replaces the other.
        intent.addFlags(flags);
        // The log comes before the launch, so the attempt is recorded even if startActivity
        // throws.
        Logger.i("Navigate to " + target.getSimpleName());
        context.startActivity(intent);
    }

    /**
     * Shorthand for screens that need neither extras nor extra flags; a non-Activity context still
     * gets the new-task bit inside the main overload.
     */
    private static void start(Context context, Class<? extends Activity> target) {
        start(context, target, null, 0);
    }

    /** Home screen; an existing one is brought back with the screens above it closed. */
    public static void mainActivity(Context context) {
        // SINGLE_TOP keeps the existing MainActivity instance and hands it this Intent instead of
        // recreating it, while CLEAR_TOP removes what was stacked above it.
        start(context, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Restricted-mode screen, alone in its task (the login screen is not finished on that path). */
    public static void mainRestrictedActivity(Context context) {
        // CLEAR_TASK only takes effect together with NEW_TASK: the task that will hold the screen
        // is emptied first, so Back from the restricted screen does not return to earlier screens.
        start(context, MainRestrictedActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** bundle: OnBoardingActivity.ONBOARDING_PAGES, the pages to show. */
    public static void onBoardingActivity(Context context, Bundle bundle) {
        start(context, OnBoardingActivity.class, bundle, 0);
    }

    /**
     * The two profile overloads differ only in their extra: this one passes the contact's address
     * string under CONTACT_URI, the other a Contact object under CONTACT_DATA; each call sets just
     * one of the two keys.
     */
    public static void profileActivity(Context context, String restUri) {
        Bundle bundle = new Bundle();
        bundle.putString(ProfileActivity.CONTACT_URI, restUri);
        start(context, ProfileActivity.class, bundle, 0);
    }

    public static void profileActivity(Context context, Contact contact) {
        Bundle bundle = new Bundle();
        // putSerializable requires Contact to be Serializable; the object is marshalled into the
        // Intent, so the profile screen works on its own deserialized instance, not this one.
        bundle.putSerializable(ProfileActivity.CONTACT_DATA, contact);
        start(context, ProfileActivity.class, bundle, 0);
    }

    public static void presenceStateActivity(Context context) {
        start(context, PresenceStateActivity.class);
    }

    public static void callerIdManagement(Context context) {
        start(context, CallerIdManagementActivity.class);
    }

    public static void acdGroupActivity(Context context) {
        start(context, AcdAgentActivity.class);
    }

    public static void forwardingRulesActivity(Context context) {
        start(context, ForwardingRulesActivity.class);
    }

    /** rule null: create a new rule. */
    public static void forwardingRuleDetailActivity(Context context, ForwardingRule rule) {
        // For a new rule the Bundle stays null, so start adds no extras and the detail screen
        // finds no "fwdObject" key; an existing rule travels serialized under that key.
        Bundle bundle = null;
        if (rule != null) {
            bundle = new Bundle();
            bundle.putSerializable("fwdObject", rule);
        }
        start(context, ForwardingRuleDetailActivity.class, bundle, 0);
    }

    /** bundle: the pick-mode keys of ContactsActivity, or null. */
    public static void dialActivity(Context context, Bundle bundle) {
        start(context, DialActivity.class, bundle, 0);
    }

    public static void contactsActivity(Context context) {
        start(context, ContactsActivity.class);
    }

    /** bundle: "CONTACT_URI" or "contactsData", and the pick-mode keys. */
    public static void contactDetailsActivity(Context context, Bundle bundle) {
        start(context, ContactDetailsActivity.class, bundle, 0);
    }

    public static void historyActivity(Context context) {
        start(context, HistoryActivity.class);
    }

    public static void callLogsActivity(Context context) {
        start(context, CallLogsActivity.class);
    }

    public static void groupCallLogsActivity(Context context) {
        start(context, GroupCallLogsActivity.class);
    }

    public static void istraChatActivity(Context context) {
        start(context, IstraChatsActivity.class);
    }

    /** Chat thread with a contact (id) or a number; smsOnly for an SMS thread. */
    public static void messagesActivity(Context context, String id, String number, boolean smsOnly, String title) {
        // All four keys are written on every call, even when id, number or title is null, so the
        // thread screen always finds them present, possibly with null values.
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("number", number);
        bundle.putBoolean("smsOnly", smsOnly);
        bundle.putString("title", title);
        start(context, IstraChatDetailActivity.class, bundle, 0);
    }

    public static void mtrxMainActivity(Context context) {
        start(context, MtrxMainActivity.class);
    }

    /**
     * Shared tail of the room-message entry points: it writes the room id and an action code into
     * the caller's Bundle, so the caller must pass a non-null Bundle; each action pairs with the
     * extra its caller set, e.g. ACTION_DISPLAY_SEARCH with SEARCH_TEXT.
     */
    private static void roomMessages(Context context, String roomId, int action, Bundle bundle) {
        bundle.putString(MtrxRoomMessagesActivity.ROOM_ID, roomId);
        bundle.putInt(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, action);
        start(context, MtrxRoomMessagesActivity.class, bundle, 0);
    }

    public static void roomMessagesActivity(Context context, String roomId) {
        // Plain display needs no extra key, so an empty Bundle is passed only to carry the room id
        // and the action.
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_ROOM, new Bundle());
    }

    public static void roomMessagesActivitySearchMode(Context context, String roomId, String search) {
        Bundle bundle = new Bundle();
        bundle.putString(MtrxRoomMessagesActivity.SEARCH_TEXT, search);
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_SEARCH, bundle);
    }

    /**
     * The thread root and the event being replied to travel together under
     * ACTION_DISPLAY_SUB_THREAD.
     */
    public static void roomMessagesActivityReplyThread(Context context, String roomId, String rootEventId, String replyOnEventId) {
        Bundle bundle = new Bundle();
        bundle.putString(MtrxRoomMessagesActivity.THREAD_ROOT_EVENT_ID, rootEventId);
        bundle.putString(MtrxRoomMessagesActivity.THREAD_REPLYON_EVENT_ID, replyOnEventId);
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD, bundle);
    }

    /**
     * The event id goes with ACTION_DISPLAY_SINCE_ID, pairing the extra with the action that reads
     * it.
     */
    public static void roomMessagesActivityEventId(Context context, String roomId, String eventId) {
        Bundle bundle = new Bundle();
        bundle.putString(MtrxRoomMessagesActivity.EVENT_ID, eventId);
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_SINCE_ID, bundle);
    }

    /** bundle: {"msg": the image message}. */
    public static void imageViewerActivity(Context context, Bundle bundle) {
        start(context, ImageViewerActivity.class, bundle, 0);
    }

    public static void groupCallControlActivity(Context context) {
        start(context, GroupCallControlActivity.class);
    }

    /** bundle: the pick-mode keys (PICKABLE_*) or null. */
    public static void groupCallControlActivityAsNewTask(Context context, Bundle bundle) {
        // NEW_TASK is passed here even for an Activity context, so this launch always carries it;
        // from a non-Activity context start would add the same bit anyway.
        start(context, GroupCallControlActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void settingsActivity(Context context) {
        start(context, SettingsActivity.class);
    }

    public static void settingsAccountActivity(Context context) {
        start(context, SettingsAccountActivity.class);
    }

    public static void settingsSoftphoneActivity(Context context) {
        start(context, SettingsSoftphoneActivity.class);
    }

    /**
     * Unlike the other settings screens this one takes a Bundle, passed through unchanged as
     * extras; null means none.
     */
    public static void settingsVoicemailActivity(Context context, Bundle bundle) {
        start(context, SettingsVoicemailActivity.class, bundle, 0);
    }

    public static void mtrxGlobalsSettingsActivity(Context context) {
        start(context, MtrxGlobalsSettingsActivity.class);
    }

    public static void themesActivity(Context context) {
        start(context, ThemesActivity.class);
    }

    public static void settingsFeatureActivity(Context context) {
        start(context, SettingsFeatureActivity.class);
    }

    public static void aboutActivity(Context context) {
        start(context, AboutActivity.class);
    }

    public static void zoomActivity(Context context) {
        start(context, ZoomActivity.class);
    }

    public static void webviewActivity(Context context) {
        start(context, IstraWebViewActivity.class);
    }
}
