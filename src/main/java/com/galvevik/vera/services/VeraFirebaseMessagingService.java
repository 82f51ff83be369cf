/*
 * Receives push messages, checks that a session exists, and routes each message by its "type"
 * field. The routes lead to profile, log, group and chat fetches, EventBus posts for contacts and
 * call state, incoming-call notifications, resynchronisation and report-on-demand setup. Listener
 * messages ("L") go through dispatch, which picks the refresh by the "name" field. A restricted
 * application handles only a listener message named "myselfL" and drops every other message. The
 * messaging token is cached in a static field, filled either by onNewToken or asynchronously by
 * getToken.
 */
package com.galvevik.vera.services;

import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.ApplicationRestricted;
import com.galvevik.vera.models.ChatMessages;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.Groups;
import com.galvevik.vera.models.IncomingCallPreference;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.rest.RestKeepAlive;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/* FB received message keys.
    type
    name
    threadID
    isAboutParties
    callID
    reportID
    direction
 */
public class VeraFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Keys read from remoteMessage.getData(); every value arrives as a string.
     */
    private static final String MSG_KEY_TYPE = "type";
    private static final String MSG_KEY_NAME = "name";
    private static final String MSG_KEY_REPORT_ID = "reportID";
    /**
     * Compared against the type value in the switch, not looked up as a key.
     */
    private static final String MSG_KEY_REQUEST_FOR_INCOMING_CALL = "REQUEST_FOR_INCOMING_CALL";

    // type values
    private static final String  MSG_SETUP_REPORT= "REPORT";
    private static final String  MSG_LISTENER = "L";
    private static final String  MSG_SOFTPHONE_CALL = "S";
    private static final String  MSG_SECURE_CALL = "SCS";
    private static final String  MSG_GSM_CALL = "G";
    private static final String  MSG_RESYNCHRONIZE = "RESYNC";
    private static final String  MSG_SYNC  = "SYNC";
    // name value of a SYNC message.
    private static final String MSG_MTRX = "Mtrx";

    // Message keys specific to calls and chat threads.
    private static final String MSG_KEY_CALL_ID = "callID";
    private static final String MSG_KEY_THREAD_ID = "threadID";

    private static final String MSG_KEY_CALL_DIRECTION = "direction";
    private static final String MSG_CALL_INCOMING = "I";
    private static final String MSG_CALL_OUTGOING = "O";
    private static final String MSG_CALL_PROMPTING = "P";
    private static final String MSG_KEY_IS_ABOUT_CALLPARTIES = "isAboutParties";

    /**
     * Static so getToken can be called without a service instance; it is written by onNewToken and
     * by the completion listener in getToken.
     */
    private static String firebaseToken = null;
    @Override
    public void onNewToken(String token) {
        Logger.in();
        firebaseToken = token;
    }
    /**
     * Returns the cached token if there is one. Otherwise it starts an asynchronous fetch that
     * fills the cache for later calls, and meanwhile returns the synchronous getToken result,
     * which can be null before a token exists.
     */
    public static String getToken() {
        String token = firebaseToken;
        if (token == null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (task.isSuccessful()) {
                                Logger.d("Get FB token !");
                                firebaseToken = task.getResult().getToken();
                            }
                        }
                    });

            token = FirebaseInstanceId.getInstance().getToken();
        }

        return token;
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.i("RCV FB Message: "+ remoteMessage.getData());
        FirebaseHandler.logAnalytics(this.getBaseContext(),"notifications_received");

        Credentials credentials = new Credentials();
        Credentials.SessionCredentials credService = credentials.getSessionCredentials(this.getApplicationContext());
        // A message is dropped only when the session is not logged in and there is also no
        // application token; either one alone lets it through.
        if (!credService.isLogged() &&
                 (credService.getApplicationToken() == null || credService.getApplicationToken().length() == 0))
        {
            Logger.w("RCV FB Notification but user not logged. Discard it");
            return;
        }
        // Dispatch according to the message type.
        if (remoteMessage.getData() != null) {
            String type = remoteMessage.getData().get(MSG_KEY_TYPE) ;
            if (type == null) {
                Logger.w("RCV FB Message without type. Discard it");
                return;
            }
            // Checked before the switch, so in a restricted application no type other than a
            // "myselfL" listener message reaches any handler.
            boolean restrictedApplication = ApplicationRestricted.isApplicationRestricted(this);
            if (restrictedApplication) {
                if (type.equals(MSG_LISTENER) && "myselfL".equals(remoteMessage.getData().get(MSG_KEY_NAME))){
                    UserProfile.fetch(this.getApplicationContext(),true);
                }
                return;
            }
            // An unknown type falls to default and is only logged.
            switch(type) {
                case MSG_RESYNCHRONIZE : {resynchronize();break;}
                case MSG_SETUP_REPORT : {setupReportOnDemand(remoteMessage.getData());break;}
                case MSG_LISTENER : {
                    if (remoteMessage.getData().get(MSG_KEY_NAME) != null)
                        dispatch(remoteMessage.getData().get(MSG_KEY_NAME) ,  remoteMessage.getData() );
                    break;
                }
                case MSG_SOFTPHONE_CALL:
                {
                    CallMaker.getInstance().receiveNotificationIncomingCall(false);
                    break;
                }
                case MSG_SECURE_CALL:
                {
                    FirebaseHandler.logAnalytics(this.getApplicationContext(),"st4_inbound_calls");
                    CallMaker.getInstance().receiveNotificationIncomingCall(true);
                    break;
                }
                case MSG_SYNC:
                {
                    String name = remoteMessage.getData().get(MSG_KEY_NAME);
                    if (MSG_MTRX.equals(name) ) {
                        Logger.d("RCV MTRX SYNC");
                        // Only a SYNC named "Mtrx" triggers work; other names are logged and
                        // dropped.
                        mtrxSynchronize();
                    }
                    else
                        Logger.d("RCV unknown message. discard.");

                    break;
                }
                case MSG_GSM_CALL :
                {
                    // call event. id, direction
                    String callId = remoteMessage.getData().get(MSG_KEY_CALL_ID) ;
                    String direction = remoteMessage.getData().get(MSG_KEY_CALL_DIRECTION);
                    // Worked case: direction "I" or "P" gives incoming true; "O", a missing
                    // direction or any other value gives false.
                    boolean incoming = (MSG_CALL_INCOMING.equals(direction) || MSG_CALL_PROMPTING.equals(direction));
                    if (incoming)
                        FirebaseHandler.logAnalytics(this.getApplicationContext(),"gsm_inbound_calls");

                    //  Post new event in order to process it.
                    PhoneControls.getInstance();
                    // The call id is passed on as received, and it is null when the key is absent.
                    PhoneControls.EventControl eventControl = new PhoneControls.EventControl("PCS_GSM_INFO", callId);
                    eventControl.callIsIncoming = incoming;
                    // The call handling itself is left to subscribers of EventControl on the
                    // default EventBus.
                    EventBus.getDefault().post(eventControl);
                    break;
                }
                case MSG_KEY_REQUEST_FOR_INCOMING_CALL:
                {
                    IncomingCallPreference.sendPreference(this.getApplicationContext());
                    break;
                }
                default :
                    Logger.w("RCV unknown message. discard.");break;
            };
        }
    }
    /**
     * Maps a listener name to one refresh action; an unknown name is logged and dropped, and only
     * ChatThreadDetailL and CallLines read the data map.
     */
    private void dispatch(final String refreshCategory, Map<String, String> data){
        switch(refreshCategory){
            case "myselfL":
                UserProfile.fetch(this.getApplicationContext(),true);
                break;
            case "historyLogL": {
                // A history-log refresh first fetches the profile with false and then the log with
                // true.
                UserProfile.fetch(this.getApplicationContext(),false);
                Log.fetch(this.getApplicationContext(),true);
                break;
            }
            case "GroupsL":
                Groups.fetch(this.getApplicationContext(),true);
                break;
            case "ContactsL": {
                // Contacts are not fetched here; the empty marker event leaves loading to
                // subscribers of that class.
                EventBus.getDefault().post(new VeraFirebaseMessagingService.ContactsUpdatedMessage());
                break;
            }
            case "ContactL": {
                EventBus.getDefault().post(new VeraFirebaseMessagingService.ContactUpdatedMessage());
                break;
            }
            case "ChatThreadDetailL": {
                String threadId = data.get(MSG_KEY_THREAD_ID );
                // The thread id is passed on as is, so it is null when the key is absent.
                ChatMessages.fetchThread(this.getApplicationContext(),threadId,40,0);
                break;
            }
            case "CallLines": {
                PhoneControls.getInstance();
                String callID = data.get(MSG_KEY_CALL_ID);
                // parseBoolean gives false for a missing key or for any text other than "true",
                // ignoring case.
                Boolean aboutPartie = Boolean.parseBoolean( data.get(MSG_KEY_IS_ABOUT_CALLPARTIES ));
                PhoneControls.EventControl eventControl = new PhoneControls.EventControl("PCS_REFRESH_CALL", callID);
                eventControl.isAboutCallParties = aboutPartie;
                EventBus.getDefault().post(eventControl);
                break;
            }
            default:
                Logger.d("RCV notification refresh unknow : "+refreshCategory +  " discard it");
                break;
        }
    }
    private void resynchronize(){
        RestKeepAlive.onIPTCResync(); // notify that resynchronized is to be done.
    }
    private void setupReportOnDemand(Map<String, String> data) {
        // Without a reportID, the id becomes "AUTO" followed by the current millisecond count in
        // decimal.
        String reportId  = (data.get(MSG_KEY_REPORT_ID) != null ?
                data.get(MSG_KEY_REPORT_ID)
                : (new String("AUTO").concat(String.valueOf(System.currentTimeMillis()))));
        // Enabled only when report-on-demand is off, so a second report message while it is active
        // keeps the first report id.
        if (!Settings.isReportOnDemand(this)) {
            Settings.enableReportOnDemand(this.getApplicationContext(), true,reportId);
        }
    }
    /**
     * Empty marker events matched by class on the EventBus; as inner classes, each instance holds
     * a reference to the service that posted it.
     */
    public class ContactUpdatedMessage{ }
    public class ContactsUpdatedMessage{ }
    private void mtrxSynchronize() {
        MtrxControl.synch(new MtrxControl.MtrxSyncAction(MtrxControl.MtrxSyncAction.ONE_SHOT));
    }
}
