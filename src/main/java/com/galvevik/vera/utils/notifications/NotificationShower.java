package com.galvevik.vera.utils.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.utils.Logger;

import java.util.List;

/**
 * To show notifications. <br>
 * Manage versions of OS when displaying Notification.
 */
public class NotificationShower {
    //Predefine channel
    private static final String CHANNEL_CALLS_MISSED_ID = "airmob-04";
    /**
     * Channels are cached per process and stay null until first use on API 26+. A null field does
     * not mean the system has no such channel, since the system keeps channels across restarts.
     */
    private static NotificationChannel channelMissedCalls;
    private static final String CHANNEL_GROUPSCALLS_MISSSED_ID = "airmob-06";
    private static NotificationChannel channelGroupsMissedCalls;
    private static final String CHANNEL_MESSAGE_ID = "airmob-03";
    private static NotificationChannel channelMessage;
    private static final String CHANNEL_PRESENCE_STATE_ID = "airmob-08";
    private static NotificationChannel channelPresenceState;
    @SuppressWarnings("SameReturnValue")
    private static final String CHANNEL_PERSISTENT_ID = "airmob-05";
    private static NotificationChannel channelPersistent;

    //Predifine ID affected to notification shown.
    public static final int ID_MISSED_CALLS = 987;
    /**
     * Posting again with the same id replaces the notification already shown under that id instead
     * of adding another.
     */
    public static final int ID_UNREAD_VM = 988;
    public static final int ID_UNREAD_ISTRA_IM = 989;
    public static final int ID_GROUP_MISSED_CALLS = 990;
    public static final int ID_NEW_PRESENCE_STATE = 991;
    public static final int ID_MTRX_NOTIFICATION_INVITES = 627;
    public static final int ID_MTRX_NOTIFICATION_MESSAGES = 628;

    /**
     * To show notification about messaging.
     *
     * @param id         Identifier of the notification. Each notification must have its own id to overwrite.
     * @param tickerText Only visible when notification appears.
     * @param title      first line of text.
     * @param intent     if we need to go to a specific activity if user tap on notificaion.
     */
    public static void showNotificationChannelMessage(int id, String tickerText, String title, Intent intent) {
        // Concatenating with "" logs "null" while the channel has not been created yet in this
        // process.
        Logger.in(channelMessage + "");
        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        // Must run before build(). On API 26+ it registers the channel; below that it sets
        // priority, category and vibration on the builder instead.
        setupChannel(CHANNEL_MESSAGE_ID, mNotificationManager, mBuilder, R.string.notification_channel_messages);
        setOptions(mBuilder, false);
        setContent(mBuilder, tickerText, title);

        //Style.
        if (!TextUtils.isEmpty(title)) {
            //Keep only for better formatting.
            NotificationCompat.BigTextStyle bigTextNotificationStyle = new NotificationCompat.BigTextStyle();
            // The ticker text becomes the expanded title, so the heading matches the collapsed
            // content title set just above.
            bigTextNotificationStyle.setBigContentTitle(tickerText); //Rendered when open notification panel.
            bigTextNotificationStyle.bigText(title); //When expanded.
            mBuilder.setStyle(bigTextNotificationStyle);
        }
        setIntent(mBuilder, intent, false);
        mNotificationManager.notify(id, mBuilder.build());
        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }

    /**
     * To show notification about call log.
     *
     * @param id         Identifier of the notification. Each notification must have its own id to overwrite.
     * @param tickerText Only visible when notification appears.
     * @param title      first line of text.
     * @param intent     if we need to go to a specific activity if user tap on notificaion.
     */
    public static void showNotificationChannelMissedCalls(int id, String tickerText, String title, Intent intent) {
        Logger.in(channelMissedCalls + "");
        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_CALLS_MISSED_ID);
        setupChannel(CHANNEL_CALLS_MISSED_ID, mNotificationManager, mBuilder, R.string.notification_channel_missedCalls);
        setOptions(mBuilder, false);
        setContent(mBuilder, tickerText, title);
        setIntent(mBuilder, intent, false);
        mNotificationManager.notify(id, mBuilder.build());
        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }


    /**
     * To show long ongoing notification. Non-clearable.
     *
     * @param id         Identifier of the notification. Each notification must have its own id to overwrite.
     * @param tickerText Only visible when notification appears.
     * @param extendText first line of text.
     * @param intent     if we need to go to a specific activity if user tap on notificaion.
     */
    public static void showNotificationChannelPersistent(int id, String tickerText, String extendText, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // The channel is built here rather than through setupChannel so it stays low importance
        // with no vibration, lights or badge. configureChannel would switch those on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelPersistent == null) {
                CharSequence name = App.getAppContext().getString(R.string.notification_channel_ongoingCalls);
                channelPersistent = new NotificationChannel(CHANNEL_PERSISTENT_ID, name, NotificationManager.IMPORTANCE_LOW);
                channelPersistent.enableVibration(false);
                channelPersistent.enableLights(false);
                channelPersistent.setShowBadge(false);
                channelPersistent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mNotificationManager.createNotificationChannel(channelPersistent);
            }

            mBuilder = new NotificationCompat.Builder(App.getAppContext(), channelPersistent.getId());
        } else {
            // Below API 26 there are no channels, so low priority on the builder plays the role of
            // IMPORTANCE_LOW.
            mBuilder = new NotificationCompat.Builder(App.getAppContext());
            mBuilder.setPriority(Notification.PRIORITY_LOW);
            mBuilder.setCategory("call");
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }

        mBuilder.setContentTitle(tickerText).setContentText(extendText);
        mBuilder.setSmallIcon(R.drawable.status_bar_icon);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // Ongoing and not auto-cancelled, so a swipe or tap does not remove it. Only cancel with
        // the same id does.
        setOptions(mBuilder, true);
        setIntent(mBuilder, intent, false);
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Dispaly custom view.
     *
     * @param iconRes   Icon of the notification.
     * @param statusStr Status of user.
     * @param giverStr  Who gives the status of user.
     */
    public static void showNotificationPresenceState(int iconRes, String statusStr, String giverStr, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Always posted under ID_NEW_PRESENCE_STATE, so each new state replaces the previous one
        // whatever the caller passes.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_PRESENCE_STATE_ID);
        setupChannel(CHANNEL_PRESENCE_STATE_ID, mNotificationManager, mBuilder, R.string.notification_channel_presenceState);
        setOptions(mBuilder, false);
        mBuilder.setContentTitle(statusStr);

        // The same RemoteViews serves as both the collapsed and the expanded layout, so expanding
        // shows the same content.
        RemoteViews remoteView = new RemoteViews(App.getAppContext().getPackageName(),
                R.layout.generic_local_notification);
        remoteView.setTextViewText(R.id.notification_title, statusStr);
        remoteView.setTextViewText(R.id.notification_content, giverStr);
        remoteView.setImageViewResource(R.id.notification_image, iconRes);

        // DecoratedCustomViewStyle keeps the system header (icon, app name, time) around the
        // custom layout.
        mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        mBuilder.setCustomContentView(remoteView);
        mBuilder.setCustomBigContentView(remoteView);

        setIntent(mBuilder, intent, false);
        mNotificationManager.notify(ID_NEW_PRESENCE_STATE, mBuilder.build());
    }

    /**
     * @param id         Identifier of the notification. Each notification must have its own id to overwrite.
     * @param tickerText Only visible when notification appears.
     * @param subText    first line of text.
     * @param intent     if we need to go to a specific activity if user tap on notificaion.
     */
    public static void showNotificationChannelGroupMissedCalls(int id, String tickerText, String subText, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().
                getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_GROUPSCALLS_MISSSED_ID);
        setupChannel(CHANNEL_GROUPSCALLS_MISSSED_ID, mNotificationManager, mBuilder, R.string.notification_channel_group_calls);
        setOptions(mBuilder, false);
        mBuilder.setContentTitle(tickerText).setContentText(subText);

        setIntent(mBuilder, intent, false);
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * To configure channel on API 26+
     *
     * @param channel Channel to be configured.
     */
    private static void configureChannel(NotificationChannel channel, boolean mute) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        channel.enableVibration(true);
        channel.enableLights(true);
        // Alternating off/on durations in ms, starting with a 100 ms delay. The whole pattern
        // lasts 100+200+300+400+500+400+300+200+400 = 2800 ms.
        long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
        channel.setVibrationPattern(vibrationPattern);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // These settings only count the first time the channel is registered. Afterwards the
        // system keeps the existing sound, vibration and importance.
        channel.setSound(defaultSoundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
    }

    /**
     * To configure builder on API 25 or less.
     *
     * @param builder Builder of notification.
     */
    @SuppressWarnings("deprecation")
    private static void configureBuilderPrevious26(NotificationCompat.Builder builder) {
        // PRIORITY_HIGH is the pre-26 counterpart of the IMPORTANCE_HIGH used for channels in
        // getNotificationChannel.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("msg");
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // Same pattern as configureChannel, so vibration matches on both sides of API 26.
        builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
    }

    /**
     * To put generic configuration to builder.
     *
     * @param builder    Builder.
     * @param persistent If it is non clearable. Mosually for service calls.
     */
    private static void setOptions(NotificationCompat.Builder builder, boolean persistent) {
        builder.setSmallIcon(R.drawable.status_bar_icon);

        if (persistent) {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        } else {
            // Lights blink 3000 ms on, 500 ms off. On API 26+ the channel's light setting decides
            // whether they show.
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            builder.setLights(Color.BLUE, 3000, 500);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        }
    }

    /**
     * Sets content to notification.
     *
     * @param builder   Builder of notification.
     * @param ticker    Msg which show up when first notification arrives.
     * @param firstLine Title of the notification.
     */
    private static void setContent(NotificationCompat.Builder builder, String ticker, String firstLine) {
        builder.setContentTitle(ticker);
        builder.setContentText(firstLine);
    }

    /**
     * To set up the Intent if any.
     *
     * @param mBuilder Builder.
     * @param intent   intent.
     */
    private static void setIntent(NotificationCompat.Builder mBuilder, Intent intent, boolean isMsgStyle) {
        if (intent == null) {
            return;
        }
        if (isMsgStyle) {
            // The mask keeps the low 28 bits, so the request code is never negative. It repeats
            // every 2^28 ms, about 74.6 hours. Distinct codes keep separate PendingIntents, so one
            // notification's extras do not overwrite another's.
            int notificationCode = (int) (System.currentTimeMillis() & 0xfffffff);
            PendingIntent pi = PendingIntent.getActivity(App.getAppContext(), notificationCode, intent
                    , PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
        } else {
            // Every call with fixed code 1000 and an Intent for the same target shares one
            // PendingIntent, because extras do not count when comparing. FLAG_UPDATE_CURRENT makes
            // the latest extras apply to all of them, e.g. the initPage of the last
            // HistoryActivity notification.
            PendingIntent pi = PendingIntent.getActivity(App.getAppContext(), 1000, intent
                    , PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
        }
    }

    /**
     * @param context context.
     * @param mId     Id of the notification to remove.
     */
    public static void removeNotification(Context context, int mId) {
        Logger.d("Remove Notification " + mId);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel(id) only removes a notification posted with a null tag. Tagged ones need
        // removeNotificationTag.
        mNotificationManager.cancel(mId);
    }

    /**
     * We should find the group id, and cancel it.
     *
     * @param context context.
     * @param tag     Tag of the notification to remove.
     * @param mId     Id of the notification to remove.
     */
    public static void removeNotificationTag(Context context, String tag, int mId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(tag, mId);
    }


    /**
     * To get Channel according to the idChannel.
     *
     * @param channelID   Id Channel.
     * @param channelName Name of the channel.
     * @param create      Get if false or create if true.
     * @return Notification channel wanted or null if it does not exist or we cannot create.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel getNotificationChannel(String channelID, String channelName, boolean create) {
        // Every channel created here gets IMPORTANCE_HIGH, including CHANNEL_PERSISTENT_ID when it
        // is reached through this path.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        if (create) {
            // Creation reuses a cached object and only builds one in memory. Registration with the
            // system happens in setupChannel.
            switch (channelID) {
                case CHANNEL_GROUPSCALLS_MISSSED_ID:
                    channelGroupsMissedCalls = channelGroupsMissedCalls == null ? new NotificationChannel(channelID, channelName, importance) : channelGroupsMissedCalls;
                    break;
                case CHANNEL_MESSAGE_ID:
                    channelMessage = channelMessage == null ? new NotificationChannel(channelID, channelName, importance) : channelMessage;
                    break;
                case CHANNEL_CALLS_MISSED_ID:
                    channelMissedCalls = channelMissedCalls == null ? new NotificationChannel(channelID, channelName, importance) : channelMissedCalls;
                    break;
                case CHANNEL_PERSISTENT_ID:
                    channelPersistent = channelPersistent == null ? new NotificationChannel(channelID, channelName, importance) : channelPersistent;
                    break;
                case CHANNEL_PRESENCE_STATE_ID:
                    channelPresenceState = channelPresenceState == null ? new NotificationChannel(channelID, channelName, importance) : channelPresenceState;
                    break;
                default:
                    Logger.w("Unexpected. ID channel unknow!!. Cannot create." + channelID);
                    break;
            }
        }

        // Returns the cached field: null if not yet created in this process, or for an unknown id,
        // which also logs a warning.
        switch (channelID) {
            case CHANNEL_GROUPSCALLS_MISSSED_ID:
                return channelGroupsMissedCalls;
            case CHANNEL_MESSAGE_ID:
                return channelMessage;
            case CHANNEL_CALLS_MISSED_ID:
                return channelMissedCalls;
            case CHANNEL_PERSISTENT_ID:
                return channelPersistent;
            case CHANNEL_PRESENCE_STATE_ID:
                return channelPresenceState;
            default:
                Logger.w("Unexpected. ID channel unknow!!. Cannot create." + channelID);
                break;
        }

        return null;
    }

    /**
     * To setup properly the channel, based on the OS version.
     *
     * @param channelId           ID of the channel.
     * @param notificationManager NotificationManager to use to have channels.
     * @param builder             builder to put options.
     * @param idName              id of the channel name.
     */
    private static void setupChannel(String channelId, NotificationManager notificationManager, NotificationCompat.Builder builder, int idName) {
        // Runs on every show. createNotificationChannel on an existing channel does not reset the
        // sound, vibration or importance the system already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = App.getAppContext().getString(idName);
            NotificationChannel channel = null;
            //Try to get it
            channel = getNotificationChannel(channelId, channelName, false);
            // An unknown id yields null from both lookups. Nothing is registered, and the builder
            // keeps that channel id.
            if (channel == null) {
                //Try to create it.
                channel = getNotificationChannel(channelId, channelName, true);
            }
            if (channel != null) {
                configureChannel(channel, false);
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            configureBuilderPrevious26(builder);
        }
    }

    /**
     * To know if notifications can be grouped.<br>
     * API 24.
     *
     * @return true if it is the case.
     */
    public static boolean isDeviceSupportNotificationsGrouped() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * To build a group of notification, if the device enable to manage it.<br>
     * API 24. See {@link NotificationShower#isDeviceSupportNotificationsGrouped()}.
     *
     * @param id         Identifier of the notification. Each notification must have its own id to overwrite.
     * @param idNameChannel Id of the name of of the parent channel.
     * @param builders   List of builders of the child notifications.
     * @param tickerText Ticker text.
     * @param text       Text.
     * @param intent     Intent.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void showNotificationChannelMessagesGrouped(int id, int idNameChannel, List<NotificationCompat.Builder> builders, String tickerText, String text, Intent intent) {
        // Below API 24 nothing is posted at all, neither summary nor children.
        if (!isDeviceSupportNotificationsGrouped()) {
            Logger.w("Device does not support grouped Notification. This method should not be called.");
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        // The name resource only counts if channelMessage is still null in this process. A cached
        // channel keeps its earlier name.
        setupChannel(CHANNEL_MESSAGE_ID, mNotificationManager, mBuilder, idNameChannel);
        setOptions(mBuilder, false);
        setContent(mBuilder, tickerText, text);
        setGroupSummary(mBuilder);
        // true selects a time-based request code, so the summary's intent does not share a
        // PendingIntent with the children's.
        setIntent(mBuilder, intent, true);
        Notification summaryNotification = mBuilder.build();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Childs are build here.
            for (NotificationCompat.Builder builder : builders) {
                // The children share the summary's id and differ only by tag, since a notification
                // is keyed by (tag, id). Children without a "TAG" extra fall back to "TAG_na" and
                // replace each other.
                mNotificationManager.notify(builder.getExtras().getString("TAG", "TAG_na"), id, builder.build());
            }
        }
        Logger.d("Display notification grouped");
        // The summary is posted with a null tag, so it does not replace children posted under the
        // same id with a tag.
        mNotificationManager.notify(id, summaryNotification);
    }

    /**
     * To build child of a group of notification.
     *
     * @param idNameChannel Id of the name of the channel.
     * @param tag        Arbitrary tag for the child.
     * @param tickerText Ticker text.
     * @param text       Text.
     * @param timestamp  Timestamp of the notification.
     * @param intent     Intent.
     * @return Builder created.
     */
    public static NotificationCompat.Builder buildGroupNotification(int idNameChannel, String tag, String tickerText, String text, long timestamp, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        setupChannel(CHANNEL_MESSAGE_ID, mNotificationManager, mBuilder, idNameChannel);
        setOptions(mBuilder, false);
        setContent(mBuilder, tickerText, text);
        // The tag travels in the builder extras so showNotificationChannelMessagesGrouped can read
        // it back as the notify tag.
        Bundle bundle = new Bundle();
        bundle.putString("TAG", tag);
        mBuilder.setExtras(bundle);
        // timestamp is in epoch milliseconds. setShowWhen makes it appear instead of the post
        // time.
        mBuilder.setWhen(timestamp);
        mBuilder.setShowWhen(true);
        // Must equal the key in setGroupSummary, which is also CHANNEL_MESSAGE_ID, or the child is
        // not gathered under the summary.
        mBuilder.setGroup(CHANNEL_MESSAGE_ID);
        setIntent(mBuilder, intent, true);
        return mBuilder;
    }

    /**
     * To set up notification as group Summary<br>
     * API 24+
     *
     * @param builder Builder.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static void setGroupSummary(NotificationCompat.Builder builder) {
        builder.setGroup(CHANNEL_MESSAGE_ID);
        builder.setGroupSummary(true);
    }


}
