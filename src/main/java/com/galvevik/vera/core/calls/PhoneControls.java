/*
 * A singleton call controller. Platform calls are fetched from the call-control REST service into
 * platformCalls, and softphone calls are tracked in localCalls from SIP engine events. publish
 * merges both lists into CallState and posts proximity-sensor and local-notification UI events.
 * Actions route a Call by sip(): a nonzero softphone id goes to the engine, otherwise a REST
 * action refetches the lines on success. startSoftphone registers either the regular or the secure
 * account. Outgoing softphone requests are matched to their engine calls through pendingOutgoing,
 * and a call asked before registration waits in waitingRegistration. EventBus control events
 * arrive on the main thread, and REST answers are posted to the main handler before they change
 * state.
 */
package com.galvevik.vera.core.calls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.softphone.amsip.AmSipCall;
import com.galvevik.vera.softphone.amsip.SoftphoneEngine;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PreCallFloatingShower;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the calls: the platform's call control (REST, /restletrouter/v2/mobile/callcontrol/) for
 * the lines the platform reports, and the softphone engine (SIP) for this device's softphone calls.
 * It keeps both lists, publishes them through CallState, and answers the control events posted on
 * EventBus (log in/off the softphone, resynchronise, GSM call info, call line changed).
 */
public class PhoneControls implements SoftphoneTerminal.ISoftphoneCallListener, SoftphoneEngine.ISoftphoneSystemListener {

    /**
     * Control event types, compared in onMessageEvent's switch; any other value is logged and
     * ignored.
     */
    public static final String PCS_LOG_IN = "PCSLogIn";
    public static final String PCS_LOG_OFF = "PCSLogOff";
    public static final String PCS_SYNC = "PCSSync";
    public static final String PCS_GSM_INFO = "PCS_GSM_INFO";
    public static final String PCS_REFRESH_CALL = "PCS_REFRESH_CALL";

    static final String PATH_CALLS = ConstsRest.V2_BASE_CALL_CONTROL + "Calls";
    /**
     * The application name given to the softphone engine when it is created.
     */
    static final String APP_NAME = "vera-android";

    /** A control command, posted on EventBus. */
    public static class EventControl {
        public final String type;
        public final String callId;
        /** PCS_GSM_INFO: the GSM call is incoming. */
        public boolean callIsIncoming;
        /** PCS_REFRESH_CALL: only the parties of the call changed. */
        public boolean isAboutCallParties;

        public EventControl(String type, String callId) {
            this.type = type;
            this.callId = callId;
        }
    }

    /** The platform's answer to GET callcontrol/Calls. */
    static class CallLines {
        Call[] calls;
    }

    private static PhoneControls instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted to the main handler instead of being called directly. The account switch then runs
     * later from the main looper, not inside the engine callback that asked for it.
     */
    private final Runnable backToRegularAccount = new Runnable() {
        @Override
        public void run() {
            startSoftphone(false);
        }
    };
    private SoftphoneEngine engine;
    /**
     * terminalId is 0 while no terminal exists. terminalSecure tells which account the terminal
     * was created for. softphoneLoggedIn is set true only by a LogIn event of that terminal.
     */
    private int terminalId;
    private boolean terminalSecure;
    private boolean softphoneLoggedIn;
    private List<Call> platformCalls = new ArrayList<>();
    /** Fetches of the call lines sent, and the latest one shown: an answer overtaken by a later one is stale. */
    private final AtomicInteger callsFetches = new AtomicInteger();
    private int callsShown;
    /**
     * Keyed by SIP call id in insertion order, so published softphone calls keep the order in
     * which they appeared.
     */
    private final Map<Integer, CallLocal> localCalls = new LinkedHashMap<>();
    /** Names the softphone calls showed, by number: a party without a SIP display name (outgoing calls) keeps its call's. */
    private final Map<String, String> knownLabels = new HashMap<>();
    /** Outgoing request waiting for its softphone call to appear. */
    private CallLocal pendingOutgoing;
    /** A softphone call asked before its account was registered: placed at the registration. */
    private CallLocal waitingRegistration;
    /** GSM call announced by push, shown once the platform lists it. */
    private String pendingGsmCallId;
    /**
     * These hold the last values sent for the local notification and the proximity sensor, so
     * publish posts a UI event only when one of them changes.
     */
    private boolean localNotificationShown;
    private boolean proximityOn;

    private PhoneControls() {
        EventBus.getDefault().register(this);
    }

    public static synchronized PhoneControls getInstance() {
        if (instance == null) {
            instance = new PhoneControls();
        }
        return instance;
    }

    private static Context ctx() {
        return App.getAppContext();
    }

    // ------------------------------------------------------------------ control events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventControl event) {
        if (event == null || event.type == null) return;
        Logger.d("Control " + event.type + " " + event.callId);
        switch (event.type) {
            case PCS_LOG_IN:
                startSoftphone(false);
                synchronize();
                break;
            case PCS_LOG_OFF:
                stopSoftphone();
                // Marking a new fetch number as shown makes every call-lines answer still in
                // flight older than callsShown, so it is dropped. For example, if fetch 4 is out
                // when log-off sets callsShown to 5, answer 4 is ignored and cannot bring calls
                // back.
                callsShown = callsFetches.incrementAndGet();
                platformCalls = new ArrayList<>();
                pendingGsmCallId = null;
                publish();
                break;
            case PCS_SYNC:
                // A sync restarts a registration the engine lost, keeping the account kind last
                // used; with no engine at all, nothing is started here.
                if (engine != null && !softphoneLoggedIn) {
                    startSoftphone(terminalSecure);
                }
                synchronize();
                break;
            case PCS_GSM_INFO:
                // Only an incoming GSM call is kept to be shown; any other GSM info clears the
                // pending id before the refetch.
                pendingGsmCallId = event.callIsIncoming ? event.callId : null;
                synchronize();
                break;
            case PCS_REFRESH_CALL:
                synchronize();
                break;
            default:
                Logger.w("Control not handled " + event.type);
                break;
        }
    }

    // ------------------------------------------------------------------ platform call lines

    /** Fetches the call lines, following them with the "CallLines" realtime listener. */
    public void synchronize() {
        final Context context = ctx();
        if (context == null) return;
        // A logged-out session fetches nothing.
        if (!new Credentials().getSessionCredentials(context).isLogged()) return;
        RealtimeListeners realtime = ((App) context.getApplicationContext()).getRealtimeListeners();
        // The listener is installed before the first fetch that names it. If installation fails,
        // the lines are fetched once without it. Without a RealtimeListeners object, the fetch is
        // always plain.
        if (realtime != null && !realtime.isListenerReady(ConstsRest.LISTENER_CALLLINE)) {
            realtime.addListener(ConstsRest.LISTENER_CALLLINE, new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    fetchCalls(context, true);
                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("Cannot install the realtime " + reason);
                    fetchCalls(context, false);
                }
            });
        } else {
            fetchCalls(context, realtime != null);
        }
    }

    private void fetchCalls(Context context, boolean withListener) {
        Map<String, String> query = null;
        if (withListener) {
            query = new HashMap<>();
            query.put("listenerName", ConstsRest.LISTENER_CALLLINE);
        }
        // Each fetch takes the next number from the counter before it is sent, so answers can be
        // ordered on arrival.
        final int fetch = callsFetches.incrementAndGet();
        RestClient.getInstance().executeGet(context, PATH_CALLS, query, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                final List<Call> calls = new ArrayList<>();
                try {
                    CallLines lines = new Gson().fromJson(response, CallLines.class);
                    if (lines != null && lines.calls != null) {
                        for (Call call : lines.calls) {
                            // Lines without a callId are skipped, and a missing displayedNumber
                            // becomes empty text.
                            if (call == null || call.callId == null) continue;
                            if (call.displayedNumber == null) call.displayedNumber = "";
                            calls.add(call);
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.e("Cannot read the call lines", e);
                    return;
                }
                // Parsing runs on the callback's thread. Only the state change is posted to the
                // main thread, where control events also run.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer older than the one shown is dropped; an equal one is applied.
                        // For example, with fetches 7 and 8 out, if 8 answers first callsShown
                        // becomes 8, and the later 7 is ignored.
                        if (fetch < callsShown) return;
                        callsShown = fetch;
                        platformCalls = calls;
                        publish();
                        // This runs after publish, so CallState already holds the new lines when
                        // the pending GSM call is looked up.
                        showPendingGsmCall();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Logger.w("Cannot fetch the call lines " + ex.getMessage());
            }
        });
    }

    private void showPendingGsmCall() {
        if (pendingGsmCallId == null) return;
        Call call = CallState.initialize().getCall(pendingGsmCallId);
        // The id stays pending until the platform lists that call as a ringing GSM call. A fetch
        // that does not show it yet leaves it for the next one, and it is shown only once.
        if (call != null && call.isGSMCall() && call.getCallState() == Call.STATE_RINGING) {
            pendingGsmCallId = null;
            PreCallFloatingShower.executeShow(call);
        }
    }

    /** A call-control request on a platform call; the lines are fetched again once it is done. */
    private void platformAction(Call call, String action, String jsonBody) {
        if (call == null || call.callId == null) return;
        Context context = ctx();
        // The path is Calls/<callId>/<action>, and "{}" is sent when the action has no body.
        RestClient.getInstance().executePost(context, PATH_CALLS + "/" + call.callId + "/" + action, null,
                jsonBody != null ? jsonBody : "{}", new RestCallback(false) {
                    @Override
                    public void onSuccess(Reader response) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronize();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception ex) {
                        Logger.w("Call control " + action + " failed " + ex.getMessage());
                    }
                });
    }

    private static String body(String key, String value) {
        JsonObject json = new JsonObject();
        // For example, body("destination", "123") gives {"destination":"123"}.
        json.addProperty(key, value);
        return json.toString();
    }

    /** Asks the platform to set up a call to call.displayedNumber (it rings this user's phone first). */
    void platformMakeCall(CallLocal call) {
        JsonObject json = new JsonObject();
        json.addProperty("destination", call.displayedNumber);
        json.addProperty("origin", call.originCode);
        RestClient.getInstance().executePost(ctx(), PATH_CALLS, null, json.toString(), new RestCallback(false) {
            @Override
            public void onSuccess(Reader response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronize();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Logger.w("Make call failed " + ex.getMessage());
            }
        });
    }

    // ------------------------------------------------------------------ actions

    private static int sip(Call call) {
        // Only a CallLocal with a nonzero softphone id counts as a softphone call. Every other
        // Call, including a CallLocal not yet given an id, is handled as a platform call.
        return (call instanceof CallLocal) ? ((CallLocal) call).softphoneCallId : 0;
    }

    public void answer(Call call) {
        if (sip(call) != 0) {
            // For a softphone call with no engine, nothing is done.
            if (engine != null) engine.answer(sip(call));
        } else {
            platformAction(call, "Answer", null);
        }
    }

    public void drop(Call call) {
        if (sip(call) != 0) {
            if (engine != null) engine.dropCall(sip(call));
        } else {
            platformAction(call, "Drop", null);
        }
    }

    public void hold(Call call) {
        if (sip(call) != 0) {
            if (engine != null) engine.holdCall(sip(call), true);
        } else {
            platformAction(call, "Hold", null);
        }
    }

    public void unhold(Call call) {
        if (sip(call) != 0) {
            if (engine != null) engine.holdCall(sip(call), false);
        } else {
            platformAction(call, "Unhold", null);
        }
    }

    public void redirect(Call c, String to) {
        if (c == null || TextUtils.isEmpty(to)) return;
        if (sip(c) != 0) {
            if (engine != null) engine.redirectCall(sip(c), to);
        } else {
            platformAction(c, "Redirect", body("destination", to));
        }
    }

    public void addParty(Call c, String to) {
        if (c == null || TextUtils.isEmpty(to)) return;
        if (sip(c) != 0) {
            if (engine != null && !engine.addCall(to, sip(c))) {
                Logger.w("Cannot add " + to + " to call " + c.callId);
            }
        } else {
            platformAction(c, "AddParty", body("destination", to));
        }
    }

    public void merge(Call a, Call b) {
        if (a == null || b == null) return;
        // Merge and transfer need both calls on the same side; a mixed pair is only logged. The
        // platform form posts on the first call, with the second call's id as withCallId.
        if (sip(a) != 0 && sip(b) != 0) {
            if (engine != null) engine.mergeCall(sip(a), sip(b));
        } else if (sip(a) == 0 && sip(b) == 0) {
            platformAction(a, "Merge", body("withCallId", b.callId));
        } else {
            Logger.w("Cannot merge a softphone call with a platform call");
        }
    }

    public void transfer(Call a, Call b) {
        if (a == null || b == null) return;
        if (sip(a) != 0 && sip(b) != 0) {
            if (engine != null) engine.transfertCall(sip(a), sip(b));
        } else if (sip(a) == 0 && sip(b) == 0) {
            platformAction(a, "Transfer", body("withCallId", b.callId));
        } else {
            Logger.w("Cannot transfer between a softphone call and a platform call");
        }
    }

    public void startRecording(Call call) {
        // Recording and switchCall are sent to the platform whatever sip() says.
        platformAction(call, "StartRecording", null);
    }

    public void stopRecording(Call call) {
        platformAction(call, "StopRecording", null);
    }

    /** Moves the call between VoIP and GSM (platform calls only). */
    public void switchCall(Call call) {
        platformAction(call, "Toggle", null);
    }

    public boolean hasLocalCalls() {
        // Only softphone calls count here, not platform lines.
        return !localCalls.isEmpty();
    }

    // ------------------------------------------------------------------ softphone

    /** Whether the softphone account (the secure one when asked) is registered. */
    public boolean isSoftphoneReady(boolean secure) {
        return engine != null && softphoneLoggedIn && terminalSecure == secure;
    }

    /**
     * Registers the softphone account given at login (the E2EE one when secure), replacing the
     * other one; a stopped registration is started again.
     */
    public void startSoftphone(boolean secure) {
        Context context = ctx();
        if (context == null) return;
        Credentials.SoftphoneCredentials cred = new Credentials().getSoftphoneCredentials(context);
        if (cred == null || TextUtils.isEmpty(cred.serverAddress)) {
            Logger.d("No softphone credentials");
            return;
        }
        UserProfile profile = UserProfile.getCurrent();
        // With no profile, both accounts are allowed; a present profile must allow the kind asked
        // for.
        if (profile != null && !(secure ? profile.isSoftphoneSecureAllowed : profile.isSoftphoneAllowed)) {
            Logger.d("Softphone not allowed");
            return;
        }
        String login = secure ? cred.E2EE_registerId : cred.registerId;
        String password = secure ? cred.E2EE_devicePassword : cred.devicePassword;
        String proxy = secure ? cred.E2EE_proxyAddress : cred.proxyAddress;
        boolean tls = secure ? cred.E2EE_tlsActivated : cred.tlsActivated;
        boolean srtp = secure ? cred.E2EE_srtpActivated : cred.srtpActivated;
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            Logger.d("Softphone account incomplete");
            return;
        }
        // The mode bits are TLS 0x100, secure account 0x010 and SRTP 0x001. For example, TLS and
        // SRTP on the regular account give 0x101.
        int secureMode = (tls ? 0x100 : 0) | (srtp ? 0x001 : 0) | (secure ? 0x010 : 0);
        // A switch of account kind is refused while softphone calls exist, so those calls are not
        // cut. The current account stays as it is.
        if (terminalId != 0 && terminalSecure != secure) {
            if (hasLocalCalls()) {
                Logger.w("Softphone calls ongoing, account kept");
                return;
            }
            // the engine's network runs in the other account's mode (secure or not): start it anew
            stopSoftphone();
        }
        if (engine == null) {
            engine = new SoftphoneEngine(APP_NAME, appVersion(context), context.getApplicationContext(), this, this);
        }
        // When a live terminal exists, a repeated call only re-sends the credentials if it is not
        // registered. A second terminal is not created.
        if (terminalId != 0 && engine.getTerminalByID(terminalId) != null) {
            if (!softphoneLoggedIn) engine.changeTerminalSettings(terminalId, login, password);
            return;
        }
        // terminalSecure and softphoneLoggedIn are reset before createTerminal, so the LogIn event
        // of the new terminal finds them matching it.
        terminalSecure = secure;
        softphoneLoggedIn = false;
        terminalId = engine.createTerminal(cred.community != null ? cred.community : "", cred.serverAddress,
                proxy != null ? proxy : "", 0, login, password, 0, secureMode, true);
    }

    private void stopSoftphone() {
        if (engine != null) {
            // The field is cleared before destroy, so a call destroyed during it does not post the
            // switch back to the regular account.
            SoftphoneEngine e = engine;
            engine = null;
            e.destroy();
        }
        terminalId = 0;
        softphoneLoggedIn = false;
        // All softphone state goes with the engine, including a call waiting for registration.
        // Nothing is published here; PCS_LOG_OFF publishes right after.
        localCalls.clear();
        pendingOutgoing = null;
        waitingRegistration = null;
        if (proximityOn) {
            proximityOn = false;
            uiEvent(CallControlUIHelper.ENABLE_SENSOR_PROXIMITY_CALLCONTROL, false, null);
        }
    }

    private static String appVersion(Context context) {
        try {
            // Package info that cannot be read gives version "0".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /** Places the call once the softphone account it needs is registered. */
    void placeWhenRegistered(CallLocal call) {
        // Only one call can wait; a later request replaces it. It is placed on the next LogIn of a
        // terminal of the same kind, and dropped when a login is refused.
        waitingRegistration = call;
    }

    /** Places a softphone call; false when the softphone cannot. */
    boolean placeSoftphoneCall(CallLocal call) {
        if (engine == null || !isSoftphoneReady(call.secure)) return false;
        // pendingOutgoing is set before placeCall because the engine may report the new call
        // through DoOnCallEvent during placeCall. That event takes the request over and clears the
        // field, leaving it in localCalls under its SIP id.
        pendingOutgoing = call;
        int id = engine.placeCall(call.displayedNumber, terminalId);
        if (id == 0) {
            // An engine id of 0 means no call was placed, so the request is released and the
            // caller may try another way.
            pendingOutgoing = null;
            return false;
        }
        if (pendingOutgoing == call) {
            // the engine reported nothing yet: keep the request as the call
            pendingOutgoing = null;
            call.softphoneCallId = id;
            call.callId = "sip-" + id;
            localCalls.put(id, call);
            publish();
        }
        // The call screen is started for every softphone call placed, whichever branch registered
        // the call.
        uiEvent(CallControlUIHelper.START_UI, true, null);
        return true;
    }

    @Override
    public void DoOnCallEvent(SoftphoneTerminal pTerminal, AmSipCall pCall, AmSipCall.AmSipSession pSession, AmSipCall.sSessionEvent pEvent) {
        // Events with neither a call nor a session concern terminal registration; those of any
        // terminal other than the current one are ignored.
        if (pCall == null && pSession == null) {
            if (pTerminal.getID() != terminalId) return;
            switch (pEvent) {
                case eSession_LogIn:
                    softphoneLoggedIn = true;
                    Logger.i("Softphone registered");
                    // A waiting call is placed only when the registered account is the kind it
                    // needs; otherwise it keeps waiting.
                    if (waitingRegistration != null && waitingRegistration.secure == terminalSecure) {
                        CallLocal waiting = waitingRegistration;
                        waitingRegistration = null;
                        placeSoftphoneCall(waiting);
                    }
                    break;
                case eSession_LoginNot:
                    if (waitingRegistration != null) {
                        // the account was refused: the waiting call is not placed
                        waitingRegistration = null;
                        // The popup is shown only when a call was waiting, so a refused background
                        // registration stays silent.
                        ErrorManager.showPopup(ctx(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                    }
                    if (terminalSecure && localCalls.isEmpty()) {
                        // the secure account was refused: back to the regular account
                        mainHandler.post(backToRegularAccount);
                    }
                    // fall through
                case eSession_LogOut:
                case eSession_Destroy:
                    // Any of these events marks the account unregistered, so isSoftphoneReady
                    // turns false and new softphone calls fall back to other ways.
                    softphoneLoggedIn = false;
                    Logger.i("Softphone not registered " + pTerminal.getConnexionError() + " " + pTerminal.getConnexionErrorCode());
                    break;
                default:
                    break;
            }
            return;
        }
        if (pCall == null) return;
        int id = pCall.getCallId();
        // The destroy event of a call with no session ends it. The call leaves localCalls before
        // publish, so it vanishes from CallState, and its object is marked disconnected for anyone
        // still holding it.
        if (pSession == null && pEvent == AmSipCall.sSessionEvent.eSession_Destroy) {
            CallLocal gone = localCalls.remove(id);
            if (localCalls.isEmpty()) {
                // Known labels live only while softphone calls exist.
                knownLabels.clear();
                if (terminalSecure && engine != null) {
                    // the last secure call ended: back to the regular account
                    mainHandler.post(backToRegularAccount);
                }
            }
            if (gone != null) {
                boolean wasRinging = gone.isIncoming && gone.callState == Call.STATE_RINGING;
                gone.callState = Call.STATE_DISCONNECTED;
                // A ringing incoming call that ends without an answer also takes down its incoming
                // notification.
                if (wasRinging) {
                    uiEvent(CallControlUIHelper.SHOW_INCOMING_NOTIFICATION, false, null);
                }
            }
        } else if (id != 0) {
            CallLocal local = localCalls.get(id);
            boolean isNew = local == null;
            if (isNew && !pTerminal.contains(pCall)) {
                // a late event of a call already freed (a session merged away from it)
                return;
            }
            if (isNew) {
                // An outgoing engine call takes over the request in pendingOutgoing, so it keeps
                // the number, origin and secure flag that were asked for. Incoming calls, and
                // outgoing ones with no request, get a new CallLocal.
                if (!pCall.isInCommingCall() && pendingOutgoing != null) {
                    local = pendingOutgoing;
                    pendingOutgoing = null;
                } else {
                    local = new CallLocal();
                    local.isIncoming = pCall.isInCommingCall();
                    local.originCode = 0;
                }
                local.softphoneCallId = id;
                local.callId = "sip-" + id;
                localCalls.put(id, local);
            }
            // The state is read before fill so the ringing transitions below can be detected.
            int previous = local.callState;
            fill(local, pCall);
            // The incoming notification is posted once, on entering ringing, and the call screen
            // is also started when the app is in the foreground. Leaving ringing hides the
            // notification again.
            if (local.isIncoming && local.callState == Call.STATE_RINGING && (isNew || previous != Call.STATE_RINGING)) {
                CallControlUIHelper.EventCallControlUI ui = new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.SHOW_INCOMING_NOTIFICATION, true);
                ui.number = local.displayedNumber;
                ui.label = local.displayedLabel;
                EventBus.getDefault().post(ui);
                if (!LifeCycleFactory.isAppBackground()) {
                    uiEvent(CallControlUIHelper.START_UI, true, null);
                }
            } else if (local.isIncoming && previous == Call.STATE_RINGING && local.callState != Call.STATE_RINGING) {
                uiEvent(CallControlUIHelper.SHOW_INCOMING_NOTIFICATION, false, null);
            }
        }
        // Each handled call event republishes the full state; the early returns above skip it.
        publish();
    }

    /** The call's state, party and actions from its SIP sessions. */
    private void fill(CallLocal local, AmSipCall sipCall) {
        AmSipCall.AmSipSession[] sessions = sipCall.getSessions();
        boolean active = false, ringing = false, held = false, dialing = false;
        List<Call.Party> parties = new ArrayList<>();
        // Each session that is not destroyed sets one state flag and adds one party.
        for (AmSipCall.AmSipSession s : sessions) {
            switch (s.getSessionEvent()) {
                case eSession_Active:
                case eSession_Bridged:
                    active = true;
                    break;
                case eSession_Held:
                    held = true;
                    break;
                case eSession_Ringing:
                    ringing = true;
                    break;
                case eSession_Destroy:
                    continue;
                default:
                    // Any other session state counts as ringing when the session waits for an
                    // answer, and as dialing otherwise.
                    if (s.getWaitAnswer()) ringing = true;
                    else dialing = true;
                    break;
            }
            Call.Party party = new Call.Party();
            party.displayedNumber = s.getPeerNumber();
            String name = s.getPeerName();
            // A peer name equal to the number counts as no name, and the label last recorded for
            // that number is used instead.
            party.displayedLabel = (name != null && !name.equals(party.displayedNumber)) ? name : knownLabels.get(party.displayedNumber);
            parties.add(party);
        }
        // A call-level hold overrides active sessions, unless a session is still ringing or
        // dialing.
        if (sipCall.getHold() && !ringing && !dialing) {
            held = true;
            active = false;
        }
        // The priority is connected, then ringing, on hold, dialing, then disconnected. For
        // example, one active and one held session give connected, and no live session gives
        // disconnected.
        local.callState = active ? Call.STATE_CONNECTED : ringing ? Call.STATE_RINGING : held ? Call.STATE_ON_HOLD
                : dialing ? Call.STATE_DIALING : Call.STATE_DISCONNECTED;
        for (Call.Party party : parties) {
            party.callState = local.callState;
        }
        local.isConference = parties.size() > 1;
        // A call with several parties is both a conference and its master.
        local.isConferenceMaster = local.isConference;
        local.parties = parties.toArray(new Call.Party[0]);
        if (parties.size() == 1) {
            Call.Party peer = parties.get(0);
            // With one peer, an incoming call or one with no number takes the peer's number, and
            // takes the peer's label only when no contact is linked. The label is then recorded
            // under the peer's number for later events.
            if (local.isIncoming || TextUtils.isEmpty(local.displayedNumber)) {
                if (!TextUtils.isEmpty(peer.displayedNumber)) local.displayedNumber = peer.displayedNumber;
                if (local.contact == null && !TextUtils.isEmpty(peer.displayedLabel)) local.displayedLabel = peer.displayedLabel;
            }
            if (!TextUtils.isEmpty(local.displayedLabel)) knownLabels.put(peer.displayedNumber, local.displayedLabel);
        }
        local.isSecuredCall = local.secure || sipCall.isSecure();
        local.isGSMCall = false;
        boolean otherCall = false;
        // Another softphone call that is connected or on hold offers transfer and merge instead of
        // add party.
        for (CallLocal other : localCalls.values()) {
            if (other != local && (other.callState == Call.STATE_CONNECTED || other.callState == Call.STATE_ON_HOLD)) {
                otherCall = true;
            }
        }
        // For example, an incoming ringing call gets answer and redirect. A lone connected call
        // gets hold, redirect and add party. A held call beside a connected one gets unhold,
        // redirect, transfer and merge. A dialing call gets none.
        List<Integer> actions = new ArrayList<>();
        if (local.callState == Call.STATE_RINGING && local.isIncoming) {
            actions.add(Call.ACTION_ANSWER);
            actions.add(Call.ACTION_REDIRECT);
        } else if (local.callState == Call.STATE_CONNECTED || local.callState == Call.STATE_ON_HOLD) {
            actions.add(local.callState == Call.STATE_CONNECTED ? Call.ACTION_HOLD : Call.ACTION_UNHOLD);
            actions.add(Call.ACTION_REDIRECT);
            if (otherCall) {
                actions.add(Call.ACTION_TRANSFER);
                actions.add(Call.ACTION_MERGE);
            } else if (local.callState == Call.STATE_CONNECTED) {
                actions.add(Call.ACTION_ADD_PARTY);
            }
        }
        local.supportedActions = new int[actions.size()];
        for (int i = 0; i < actions.size(); i++) local.supportedActions[i] = actions.get(i);
    }

    @Override
    public void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties pProperty) {
        Logger.d("Softphone audio " + pProperty);
    }

    // ------------------------------------------------------------------ publishing

    private void publish() {
        // The proximity sensor is on while any softphone call is connected or on hold; platform
        // lines do not count.
        List<CallLocal> locals = new ArrayList<>(localCalls.values());
        boolean talking = false;
        for (CallLocal local : locals) {
            if (local.callState == Call.STATE_CONNECTED || local.callState == Call.STATE_ON_HOLD) talking = true;
        }
        if (talking != proximityOn) {
            proximityOn = talking;
            uiEvent(CallControlUIHelper.ENABLE_SENSOR_PROXIMITY_CALLCONTROL, talking, null);
        }
        // The local notification is shown while any platform line exists, with the first line's
        // label or else its number as text.
        boolean platform = !platformCalls.isEmpty();
        if (platform != localNotificationShown) {
            localNotificationShown = platform;
            String text = null;
            if (platform) {
                Call first = platformCalls.get(0);
                text = !TextUtils.isEmpty(first.displayedLabel) ? first.displayedLabel : first.displayedNumber;
            }
            uiEvent(CallControlUIHelper.SHOW_LOCAL_NOTIFICATION, platform, text);
        }
        // CallState receives the softphone calls first, then the platform lines.
        CallState.initialize().update(locals, platformCalls);
    }

    private static void uiEvent(String type, boolean active, String body) {
        CallControlUIHelper.EventCallControlUI ui = new CallControlUIHelper.EventCallControlUI(type, active);
        // A null body leaves the event without a message text.
        ui.bodyMessage = body;
        EventBus.getDefault().post(ui);
    }
}
