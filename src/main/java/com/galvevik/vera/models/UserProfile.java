package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.NetworkStateSender;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.GenericException;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.rest.UserProfileException;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * The profile of the logged-in user, parsed by Gson and posted sticky. The last answer is cached
 * and returned by getCurrent(); failures are posted as UserProfileException.
 */
public class UserProfile {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("Myself");
    private static final String URL_PASSWORD = ConstsRest.V2_BASE_CONFIG.concat("Password");

    /**
     * Stands for a profile that could not be loaded; compared by reference.
     */
    public static final UserProfile INITIALIZED_WITH_ERRORS = new UserProfile();

    private static UserProfile instance = null;
    private static final AtomicInteger PENDING_UPDATES = new AtomicInteger();
    private static final AtomicInteger UPDATES_STARTED = new AtomicInteger();

    public String userId;
    public String userName;
    public String restUriContact;
    public String currentPlmnNumber;
    public boolean isCamel;
    public boolean isMatrixSupported;
    public boolean isSoftphoneSecureAllowed;
    public boolean isSoftphoneAllowed;
    public boolean isGSMAllowed;
    public boolean isAvailabilityAttendantAllowed;
    public boolean useSoftphoneOverGSM;
    public boolean loadProOnOffElligibility;
    private boolean isACDAgent;
    public CallerId customCallerIDs;
    private Forwarding[] forwardings = new Forwarding[0];

    // Gson keeps these defaults when the answer omits a part, so the parts are never null.
    public Ent ent = new Ent();
    public Extension extension = new Extension();
    public User user = new User();
    public ExternalServices externalServices = new ExternalServices();

    public static UserProfile getCurrent() {
        return instance;
    }

    public static void reset() {
        instance = null;
        PENDING_UPDATES.set(0);
        EventBus.getDefault().removeStickyEvent(UserProfile.class);
    }

    /**
     * For example "IUser-42" is myself when my userId is "42".
     */
    public static boolean isMyself(String contactId) {
        UserProfile current = instance;
        return current != null && contactId != null && contactId.equals("IUser-" + current.userId);
    }

    /**
     * The first call installs the myselfL listener and then fetches; afterwards data is fetched on
     * refresh or when nothing is cached, otherwise the cache is posted again.
     */
    public static void fetch(final Context context, final boolean refresh) {
        fetch(context, refresh, false);
    }

    /**
     * Same as fetch, then publishes the network state (softphone over GSM) from the new profile.
     */
    public static void fetchAndPublishState(final Context context, final boolean refresh) {
        fetch(context, refresh, true);
    }

    private static void fetch(final Context context, final boolean refresh, final boolean publishState) {
        final RealtimeListeners realtime = ((App) context.getApplicationContext()).getRealtimeListeners();

        if (!realtime.isListenerReady(ConstsRest.LISTENER_INFO)) {
            realtime.addListener(ConstsRest.LISTENER_INFO, new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    getData(context, true, publishState);
                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("Cannot install the realtime " + reason);
                    getData(context, false, publishState);
                }
            });
        } else if (refresh || instance == null) {
            getData(context, true, publishState);
        } else {
            EventBus.getDefault().postSticky(instance);
            if (publishState) {
                new NetworkStateSender(context.getApplicationContext()).sendNetworkState();
            }
        }
    }

    private static void getData(final Context context, boolean registerListener, final boolean publishState) {
        Map<String, String> query = null;
        if (registerListener) {
            query = new HashMap<>();
            query.put("listenerName", ConstsRest.LISTENER_INFO);
        }

        final int updatesBefore = UPDATES_STARTED.get();
        RestClient.getInstance().executeGet(context, URL, query, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                UserProfile profile;
                try {
                    profile = new Gson().fromJson(response, UserProfile.class);
                } catch (Exception e) {
                    Logger.w("Invalid user profile. " + e.getMessage());
                    EventBus.getDefault().post(new UserProfileException(e));
                    return;
                }
                if (profile == null) {
                    EventBus.getDefault().post(new UserProfileException(new Exception("Empty user profile")));
                    return;
                }
                final UserProfile fetched = profile;
                // checked and published on the main thread, where the screens start updates: a read
                // checked here but shown after the user's next change would undo that change
                Ui.runOnUiThread(context, () -> {
                    if (PENDING_UPDATES.get() > 0 || UPDATES_STARTED.get() != updatesBefore) {
                        // read before an update of mine was kept: stale; the update fetches again
                        Logger.d("Profile read during an update. Discard it");
                        return;
                    }
                    final boolean first = instance == null;
                    instance = fetched;
                    CrashlyticsUtils.setUserInfoKey(fetched.userId, fetched.userName);
                    EventBus.getDefault().postSticky(fetched);
                    // the counters wait for a profile (Log.getData): fetched once the first one is there
                    if (first && !ApplicationRestricted.isApplicationRestricted(context)) Log.fetch(context, true);
                    if (publishState) {
                        new NetworkStateSender(context.getApplicationContext()).sendNetworkState();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get user profile. " + e.getMessage());
                EventBus.getDefault().post(new UserProfileException(e));
            }
        });
    }

    public boolean isACDAgent() {
        return isACDAgent;
    }

    /**
     * The activated rules that forward every call unconditionally ("AL").
     */
    public Forwarding[] getPermanentForwardingRules() {
        List<Forwarding> result = new ArrayList<>();
        if (forwardings != null) {
            for (Forwarding forwarding : forwardings) {
                if (forwarding != null && forwarding.activated && "AL".equals(forwarding.forwardType)) {
                    result.add(forwarding);
                }
            }
        }
        return result.toArray(new Forwarding[0]);
    }

    public void updateCustomStatus(Context context, String customStatus) {
        user.customPresenceState = customStatus;
        JsonObject part = new JsonObject();
        part.addProperty("customPresenceState", customStatus);
        update(context, "user", part);
    }

    public void updateSoftphoneOverGSM(Context context, boolean softphoneOverGSM) {
        useSoftphoneOverGSM = softphoneOverGSM;
        JsonObject body = new JsonObject();
        body.addProperty("useSoftphoneOverGSM", softphoneOverGSM);
        update(context, body);
    }

    public void switchOptCallRecorded(Context context, boolean optOut) {
        extension.optOutCallRecorded = optOut;
        JsonObject part = new JsonObject();
        part.addProperty("optOutCallRecorded", optOut);
        update(context, "extension", part);
    }

    public void switchRestrictPersonalCalls(Context context, boolean restrict) {
        user.restrictPersonalCallsToMobileTerminal = restrict;
        JsonObject part = new JsonObject();
        part.addProperty("restrictPersonalCallsToMobileTerminal", restrict);
        update(context, "user", part);
    }

    public void updateDisplayFisrtNameFirst(boolean displayFirstNameFirst) {
        user.displayFirstNameFirst = displayFirstNameFirst;
        JsonObject part = new JsonObject();
        part.addProperty("displayFirstNameFirst", displayFirstNameFirst);
        update(App.getAppContext(), "user", part);
    }

    public void updateIVRLanguage(String code) {
        user.specificLanguage = code;
        JsonObject part = new JsonObject();
        part.addProperty("specificLanguage", code);
        update(App.getAppContext(), "user", part);
    }

    /**
     * The outcome is posted as PasswordUpdateStatus.
     */
    public void updatePassword(String password) {
        JsonObject body = new JsonObject();
        body.addProperty("password", password);
        RestClient.getInstance().executePut(App.getAppContext(), URL_PASSWORD, null, body.toString(), new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                EventBus.getDefault().post(new PasswordUpdateStatus(true, null));
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Password not updated. " + e.getMessage());
                EventBus.getDefault().post(new PasswordUpdateStatus(false, e instanceof GenericException ? (GenericException) e : null));
            }
        });
    }

    private void update(Context context, String partName, JsonObject part) {
        JsonObject body = new JsonObject();
        body.add(partName, part);
        update(context, body);
    }

    /**
     * Sends the changed values only; the profile is fetched again either way, so every screen
     * shows what the platform kept; after a change of the user part (custom status...) my own
     * directory entry too, for the profile screen that shows it (it listens for Contact). Fetched
     * once no other update is pending: a profile read between two updates would undo the second
     * on the screens that show it.
     */
    private void update(final Context context, final JsonObject body) {
        PENDING_UPDATES.incrementAndGet();
        UPDATES_STARTED.incrementAndGet();
        RestClient.getInstance().executePut(context, URL, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                refresh();
            }

            @Override
            public void onError(Exception e) {
                Logger.w("User profile not updated. " + e.getMessage());
                refresh();
            }

            private void refresh() {
                if (PENDING_UPDATES.decrementAndGet() > 0) {
                    return;
                }
                fetch(context, true);
                if (body.has("user")) {
                    Contact.fetch(context, restUriContact, false);
                }
            }
        });
    }

    public static class Ent {
        public String enterpriseVM;
        public String clusterZone;
        public String fullName;
        public boolean allowPrivateBillOnRestrictedCallFromMobilePhone;
    }

    public static class Extension {
        public String urlPhoto;
        public boolean isSmartGroupHistory;
        public boolean isSwitchBoardAllowed;
        public String telephonicState;
        public boolean optInOutCallRecorded;
        public boolean optOutCallRecorded;
    }

    public static class User {
        public String customPresenceState;
        public String nextCalendarPresenceState;
        public String timeNextCalendarPresenceState;
        public String callerId;
        public String presenceState;
        public String specificLanguage;
        public boolean displayFirstNameFirst;
        public boolean privateBillOnRestrictedCallFromMobilePhone;
        public boolean restrictPersonalCallsToMobileTerminal;
    }

    public static class ExternalServices {
        public Matrix Matrix;
        public Object Zoom;
    }

    public static class Matrix {
        public String urlHomeServer;
        public String userName;
        public String password;
        public String loginType;
        public String userID;
        public String istraPushKey;
        public String istraPushGwURL;
        public boolean isChatRoomAdministrator;
        public boolean isPublicUnEncryptedAllowed;
        public boolean isPublicEncryptedAllowed;
        public boolean isPrivateUnEncryptedAllowed;
        public boolean isPrivateEncryptedAllowed;
        public boolean isAnnoucementUnEncryptedAllowed;
        public boolean isAnnoucementEncryptedAllowed;
    }

    /**
     * One forwarding rule of the user as the profile carries it.
     */
    public static class Forwarding {
        public String label;
        public boolean activated;
        public String forwardType;
        public String destination;
    }

    /**
     * Outcome of updatePassword; istraException is null on success.
     */
    public static class PasswordUpdateStatus {
        public final boolean success;
        public final GenericException istraException;

        public PasswordUpdateStatus(boolean success, GenericException istraException) {
            this.success = success;
            this.istraException = istraException;
        }
    }
}
