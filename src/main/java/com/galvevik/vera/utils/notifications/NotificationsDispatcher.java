package com.galvevik.vera.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.GroupCallLogsActivity;
import com.galvevik.vera.activities.HistoryActivity;
import com.galvevik.vera.activities.IstraChatsActivity;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * To be informed every time Logs have changed to generate notifications <br>
 * 3 notifications are displayed (unread 47 ims/ unread 1 vm/ 6 missed calls).
 */
public class NotificationsDispatcher {
    /**
     * Keys in the "savedlogs" preferences that hold the counts from the previous event. New counts
     * are compared against them.
     */
    private static String KEY_UNREAD_IM = "ims";
    private static String KEY_UNREAD_VOICEMAILS = "vms";
    private static String KEY_MISSED_CALLS = "calls";

    private static String KEY_GROUPS_CALLS_UNPROCESSED = "groupCalls";
    private static String KEY_GROUPS_CALLS_ONGOING = "ongoingGroupsCalls";

    /**
     * Built eagerly, so the constructor's EventBus registration happens when the class is loaded.
     */
    private final static NotificationsDispatcher instance = new NotificationsDispatcher();

    private NotificationsDispatcher() {
        // The subscription is sticky, so registering delivers at once the last Log posted before
        // this point.
        EventBus.getDefault().register(this);
    }

    /**
     * User has new Logs
     *
     * @param logs Logs got.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log logs) {
        Logger.in(" " + hashCode());
        //We should check to find difference from the same log sent.
        Context context = App.getAppContext();
        // The counts persist across process restarts. On first run every default is 0, so any
        // non-zero count counts as new.
        SharedPreferences prefs = context.getSharedPreferences("savedlogs", Context.MODE_PRIVATE);

        //We can have more than 1
        String tickerText, subText;
        //subText is not displayed for now. Must use custom notification design
        int idUnread = 0, intentIndex;

        int prevVMs = prefs.getInt(KEY_UNREAD_VOICEMAILS, 0);
        int prevIms = prefs.getInt(KEY_UNREAD_IM, 0);
        int prevMissedCalls = prefs.getInt(KEY_MISSED_CALLS, 0);
        int prevGroupsCallsUnprocessed = prefs.getInt(KEY_GROUPS_CALLS_UNPROCESSED, 0);
        int prevGroupsCallsOngoing = prefs.getInt(KEY_GROUPS_CALLS_ONGOING, 0);
        //TODO manage new future notification
        boolean show = true;
        Intent intent = null;
        // At most one notification per event, in the order messages, then missed calls, then
        // voicemails. If messages go 2→3 and missed calls 1→2 together, only the message
        // notification shows, yet both new counts are saved at the end.
        if (logs.unreadTextMessages > prevIms) {
            idUnread = NotificationShower.ID_UNREAD_ISTRA_IM;
            intent = new Intent(App.getAppContext(), IstraChatsActivity.class);
            intentIndex = 1;
            tickerText = (logs.unreadTextMessages == 1) ?
                    (App.getAppContext().getResources().getString(R.string.notification_new_message))
                    : String.format(App.getAppContext().getResources().getString(R.string.notification_new_messages), logs.unreadTextMessages);
            subText = "";
        } else if (logs.unreadMissedCalls > prevMissedCalls) {
            idUnread = NotificationShower.ID_MISSED_CALLS;
            intentIndex = HistoryActivity.PAGE_CALL_LOGS;
            tickerText = (logs.unreadMissedCalls == 1) ? (App.getAppContext().getResources().getString(R.string.notification_new_missed_call))
                    : String.format(App.getAppContext().getResources().getString(R.string.notification_new_missed_calls), logs.unreadMissedCalls);
            subText = "";
            // No notification when the latest unread missed call is a GSM one.
            show = !logs.isGSMLastestUnreadMissedCall;
        } else if (logs.unreadVoiceMails > prevVMs) {
            idUnread = NotificationShower.ID_UNREAD_VM;
            intentIndex = HistoryActivity.PAGE_VOICEMAILS;
            tickerText = (logs.unreadVoiceMails == 1) ? (App.getAppContext().getResources().getString(R.string.notification_new_voicemail))
                    : String.format(App.getAppContext().getResources().getString(R.string.notification_new_voicemails), logs.unreadVoiceMails);
            subText = "";
        } else {
            intentIndex = 1;
            tickerText = "";
            subText = "";
            show = false;
        }

        // initPage selects the HistoryActivity page: 0 for missed calls, 1 for voicemails.
        if (intent == null) {//May come from new message. We build a default Intent for missed call and VM.
            intent = new Intent(App.getAppContext(), HistoryActivity.class);
            intent.putExtra("initPage", intentIndex);
        }
        if (show) {
            // All three kinds use the missed-calls channel. idUnread keeps them separate, so each
            // replaces only its own kind.
            NotificationShower.showNotificationChannelMissedCalls(idUnread, tickerText, subText, intent);
        } else {
            //Can we remove ?
            Logger.d("Previous " + prevVMs + "/" + prevMissedCalls + "/" + prevIms);
            // Clearing only happens when nothing new is shown, and only for kinds whose count has
            // dropped to 0.
            if (logs.unreadVoiceMails == 0) {
                NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_UNREAD_VM);
            }
            if (logs.unreadMissedCalls == 0) {
                NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_MISSED_CALLS);
            }
            if (logs.unreadTextMessages == 0) {
                NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_UNREAD_ISTRA_IM);
            }

        }

        // Group missed calls are handled apart from the chain above, so they can update in the
        // same event.
        if (logs.missedGroupsCallsCount == 0) {
            NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_GROUP_MISSED_CALLS);
        } else if (logs.missedGroupsCallsCount > prevGroupsCallsUnprocessed) {
            Intent intentGroup = new Intent(App.getAppContext(), GroupCallLogsActivity.class);
            NotificationShower.showNotificationChannelGroupMissedCalls(NotificationShower.ID_GROUP_MISSED_CALLS
                    , (logs.missedGroupsCallsCount == 1) ?
                            (App.getAppContext().getResources().getString(R.string.notification_new_group_call_notManaged))
                            : String.format(App.getAppContext().getResources().getString(R.string.notification_new_group_calls_notManaged), logs.missedGroupsCallsCount)
                    , "", intentGroup);

        }
        // Fires on any change in either group count, decreases included.
        if (logs.missedGroupsCallsCount != prevGroupsCallsUnprocessed || logs.ongoingGroupsCallsCount != prevGroupsCallsOngoing) {
            EventBus.getDefault().post(new EventGroupCallsHistoryChanged());
        }


        //Save differentials logs with app Context
        prefs.edit()
                .putInt(KEY_UNREAD_VOICEMAILS, logs.unreadVoiceMails)
                .putInt(KEY_UNREAD_IM, logs.unreadTextMessages)
                .putInt(KEY_MISSED_CALLS, logs.unreadMissedCalls)
                .putInt(KEY_GROUPS_CALLS_UNPROCESSED, logs.missedGroupsCallsCount)
                .putInt(KEY_GROUPS_CALLS_ONGOING, logs.ongoingGroupsCallsCount)
                .apply();
    }

    /**
     * Carries no data. Subscribers reload the group call history themselves.
     */
    public static class EventGroupCallsHistoryChanged {
    }

    /**
     * Empty on purpose. Calling it loads the class, which creates the instance and registers it on
     * EventBus.
     */
    public static void initialize() {
    }
}
