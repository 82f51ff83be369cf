/*
 * Drives the login lifecycle: it starts user logins, whiteLogins and logouts through RestClient.
 * Whenever Credentials posts its state on EventBus, it turns the session credentials into an
 * Authentication.State that it stores and posts as a sticky event. A logged-in session starts
 * phone controls and calls MtrxControl.intialize, and resynchronizes listeners and the profile
 * when the login was not by the user. A two-step session picks SMS, USSD or input-field mode. Any
 * other session becomes logged off with a reason string resource and tears down listeners, phone
 * controls, log, MtrxControl and profile. USSD mode posts a "GO" string that the ASYNC String
 * subscriber answers by dialing the code and logging in with the token.
 */
package com.galvevik.vera.core;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.ApplicationRestricted;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Authentication {

    private final String goUSSD = "GO";
    private String userName = "";
    /**
     * Minimum gap between two whiteLogin requests: 1000 * 10 = 10000 ms.
     */
    private long WHITE_LOGIN_RENEW = (1000 * 10);
    /**
     * Time the last whiteLogin request was sent. It is reset to 0 on the logged-off path, so the
     * next one is not throttled.
     */
    private long lastWhiteLogin = 0;
    /**
     * Stays null until the first Credentials state event arrives. The logged-off path uses that
     * null to suppress the error popup.
     */
    private State state = null;

    public State getState() {
        return state;
    }

    /**
     * Login status posted on EventBus. state is one of the STATE_ constants, twoStepMode is one of
     * the mode constants (NO_MODE by default), and reason is a string resource id or -1 when there
     * is none. As a non-static inner class, it is only created through an Authentication instance.
     */
    public class State {

        public static final int NO_MODE = 1002;
        public static final int TWO_STEP_MODE_SMS = 1201;
        public static final int TWO_STEP_MODE_USSD = 1202;
        public static final int TWO_STEP_MODE_INPUT_FIELD = 1203;

        public static final int STATE_LOGGED_IN = 10;
        public static final int STATE_LOGGED_OFF = 11;
        public static final int STATE_2STEPS = 12;
        public static final int STATE_IDLE = 13;
        public static final int STATE_LOADING = 14;
        int reason;
        int twoStepMode;
        final int state;

        State(int state) {
            this.reason = -1;
            this.twoStepMode = NO_MODE;
            this.state = state;
        }

        /**
         * Same as the one-argument form, but reason is then overwritten with the given value.
         */
        State(int state, int reason) {
            this.reason = -1;
            this.twoStepMode = NO_MODE;
            this.state = state;
            this.reason = reason;
        }

        public int getState() {
            return this.state;
        }

        public int getTwoStepMode() {
            return this.twoStepMode;
        }

        public int getReason() {
            return this.reason;
        }
    }

    public Authentication(Context applicationContext) {
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on a background thread for every Credentials state event. The event itself is not read;
     * the session credentials are fetched again instead. Each branch replaces this.state and posts
     * it sticky, so late subscribers still receive the latest status.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Credentials.State state) {
        Credentials credentials = new Credentials();
        Credentials.SessionCredentials sessionCredentials = credentials.getSessionCredentials(App.getAppContext());

        State oldState = this.state;

        if (sessionCredentials.isLogged()) {
            Logger.d("RCV  new credentials state logged / start listeners and softphone");
            this.state = new State(State.STATE_LOGGED_IN, R.string.toast_login_success);
            // A session not started by the user came from whiteLogin, so listeners and the profile
            // are refreshed.
            boolean wasWhiteLogin = !sessionCredentials.isLoginByUser();
            if (wasWhiteLogin) {
                this.synchronizeUser();
            }
            this.startPhoneControl();
            EventBus.getDefault().postSticky(this.state);
            MtrxControl.intialize();
        } else if (sessionCredentials.isTwoStepsAuthentication()) {
            Logger.d("RCV  new credentials state two step " + sessionCredentials.getMechanism2stepAuth());
            this.state = new State(State.STATE_2STEPS);
            // Stays -1 unless the lower-cased mechanism both hits a case label and equals the
            // string checked there: "sms" gives 0 and "ussd" gives 1.
            byte mechanismIndex = -1;
            switch (sessionCredentials.getMechanism2stepAuth().toLowerCase().hashCode()) {
                case 114009:
                    if (sessionCredentials.getMechanism2stepAuth().toLowerCase().equals("sms")) {
                        mechanismIndex = 0;
                    }
                    break;
                case 3599727:
                    if (sessionCredentials.getMechanism2stepAuth().toLowerCase().equals("ussd")) {
                        mechanismIndex = 1;
                    }
            }

            // Index -1 (an unknown mechanism) falls back to input-field mode. USSD replaces the
            // whole state, because checkUSSD may return logged off instead.
            switch (mechanismIndex) {
                case 0:
                    this.state.twoStepMode = State.TWO_STEP_MODE_SMS;
                    break;
                case 1:
                    this.state = this.checkUSSD(sessionCredentials);
                    break;
                default:
                    this.state.twoStepMode = State.TWO_STEP_MODE_INPUT_FIELD;
            }

            EventBus.getDefault().postSticky(this.state);


        } else {
            this.state = new State(State.STATE_LOGGED_OFF);
            Logger.i("Authentication Logged off " + sessionCredentials.getAdditionalErrorCode());
            // Clearing the throttle timestamp lets the next whiteLogin go out immediately.
            this.lastWhiteLogin = 0L;
            int errorCode = sessionCredentials.getAdditionalErrorCode();
            switch (errorCode) {
                case Credentials.ERROR_LOGIN_TIMEOUT:
                    this.state.reason = R.string.toast_login_failed_server_unreachable;
                    break;
                case Credentials.ERROR_LOGIN_NOT_AUTHORIZED:
                case Credentials.ERROR_LOGIN_MISMATCH_TOKEN:
                    // Rejected credentials get a separate message when the user name last passed
                    // to loginByUser is all digits.
                    this.state.reason = TextUtils.isDigitsOnly(this.userName) ? R.string.toast_login_failed_username_digits : R.string.toast_login_failed;
                    break;
                case Credentials.ERROR_IMSI_NO_MATCH:
                    this.state.reason = R.string.toast_login_failed_IMSI_NO_MATCH;
                    break;
                case Credentials.ERROR_PLNM_NO_MATCH:
                    this.state.reason = R.string.toast_login_failed_PLNM_NO_MATCH;
                    break;
                case Credentials.ERROR_NOT_ALLOWED_TO_USE:
                    this.state.reason = R.string.toast_login_failed_not_allowed;
                    break;
                case Credentials.ERROR_UPGRADE_APPLICATION:
                    this.state.reason = R.string.error_dialog_uprade_required;
                    break;
                case Credentials.ERROR_LOGIN_SSL_CERTIFICATE_MISMATCH:
                    this.state.reason = R.string.error_ssl_certificate_mismatch;
                    break;
                case Credentials.ERROR_LOGIN_SERVER_NOT_STARTED:
                    this.state.reason = R.string.toast_login_failed_server_notstarted;
                    break;
                case Credentials.ERROR_LOGIN_NO_DATA_NETWORK:
                    this.state.reason = R.string.error_dialog_timeout;
                    break;
                default:
                    // -1 means no reason, which also suppresses the popup below.
                    this.state.reason = -1;
            }

            // The popup shows only if an earlier state existed, so the first event after start-up
            // stays silent even with a reason.
            Logger.d("State logged off" + oldState + " / " + this.state); if (oldState != null && this.state.reason != -1) {
                ErrorManager.showPopup(App.getAppContext(), this.state.reason, "", ErrorManager.ErrorLevel.INFO);
            }

            RealtimeListeners realtimeListeners = ((App) App.getAppContext().getApplicationContext()).getRealtimeListeners();
            // Listeners may not exist yet, hence the null check before destroy.
            if (realtimeListeners != null) {
                realtimeListeners.destroy();
            }

            this.stopPhoneControl();
            Log.reset();
            MtrxControl.logout();
            UserProfile.reset();
            EventBus.getDefault().postSticky(this.state);
        }

    }

    /**
     * Returns logged off with the no-GSM reason when the device cannot send USSD. It returns
     * logged off with the internal-error reason when the pattern, token or user name is missing.
     * Otherwise it returns TWO_STEP_MODE_USSD and posts "GO", which the ASYNC String subscriber
     * picks up on its own thread.
     */
    private State checkUSSD(Credentials.SessionCredentials sessionCredentials) {
        USSDSender ussdSender = new USSDSender();
        if (!ussdSender.isUSSDCapable(App.getAppContext())) {
            return new State(State.STATE_LOGGED_OFF, R.string.toast_login_ussd_failed_noGSMnetwork);
        } else if (sessionCredentials.getUssdPattern() != null && sessionCredentials.getUssdToken() != null && this.userName != null) {
            State state = new State(State.STATE_2STEPS);
            state.twoStepMode = State.TWO_STEP_MODE_USSD;
            EventBus.getDefault().post("GO");
            return state;
        } else {
            // the token is a credential, so only its presence is logged
            Logger.e("NO USSD pattern|token|username available " + sessionCredentials.getUssdPattern() + " " + (sessionCredentials.getUssdToken() != null ? "<set>" : null) + " " + this.userName);
            return new State(State.STATE_LOGGED_OFF, R.string.toast_login_ussd_failed_internalError);
        }
    }

    /**
     * Receives every String posted on the default EventBus, not only "GO". It re-reads the
     * credentials and, if all three values exist, replaces "[token]" in the pattern with the
     * token, e.g. "*100*[token]#" with token "42" gives "*100*42#". It then dials that code and
     * calls loginByUser with the token as password and no phone number.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(String message) {
        Logger.d("Start USSD call!");
        Credentials credentials = new Credentials();
        Credentials.SessionCredentials sessionCredentials = credentials.getSessionCredentials(App.getAppContext());
        if (sessionCredentials.getUssdPattern() != null && sessionCredentials.getUssdToken() != null && this.userName != null) {
            String USSD_call_string = sessionCredentials.getUssdPattern().replace("[token]", sessionCredentials.getUssdToken());
            USSDSender ussdSender = new USSDSender();
            ussdSender.startUSSDCall(App.getAppContext(), USSD_call_string);
            this.loginByUser(this.userName, sessionCredentials.getUssdToken(), (String) null);
        } else {
            Logger.w("NO USSD pattern|token|username " + sessionCredentials.getUssdPattern() + " " + (sessionCredentials.getUssdToken() != null ? "<set>" : null) + " " + this.userName);
        }

    }

    /**
     * If the session is not logged, it only republishes the credentials state, which brings
     * onMessageEvent back. Otherwise it sends a whiteLogin with device JSON unless one went out
     * within WHITE_LOGIN_RENEW. For example, a call 4000 ms after the last one is skipped; a call
     * 10000 ms or more later is sent and updates the timestamp.
     */
    public void whiteLogin() {
        Credentials credentials = new Credentials();
        if (!credentials.getSessionCredentials(App.getAppContext()).isLogged()) {
            credentials.publishState();
        } else {
            String deviceInfo;
            try {
                deviceInfo = (new DeviceProperties()).getAsJson(App.getAppContext());
            } catch (Exception e) {
                Logger.e("Cannot log user, No firebase token available / no device.  this is unexpected.");
                // Without device info, the credentials are reset and the new state is published so
                // subscribers react to it.
                credentials.resetCredentials(App.getAppContext());
                credentials.publishState();
                return;
            }

            if (System.currentTimeMillis() - this.lastWhiteLogin < WHITE_LOGIN_RENEW) {
                Logger.i("Last whiteLogin done less of 15 seconds before. Dont renew.");
            } else {
                this.lastWhiteLogin = System.currentTimeMillis();
                Logger.d("Processing whiteLogin.");
                RestClient.getInstance().executeWhiteLogin(App.getAppContext(), deviceInfo);
            }
        }
    }

    /**
     * Stores userName for later error messages and USSD use. Without a data network, it only
     * publishes a no-data-network error and sends no request. Otherwise it posts a sticky
     * STATE_LOADING and starts the REST login.
     */
    public void loginByUser(final String userName, String strPass, String phoneNumber) {
        this.userName = userName;
        if (!ConnectivityReceiver.isDataNetworkConnected()) {
            Credentials credentials = new Credentials();
            Credentials.SessionCredentials sessionCredentials = credentials.getSessionCredentials(App.getAppContext());
            sessionCredentials.setAdditionalErrorCode(Credentials.ERROR_LOGIN_NO_DATA_NETWORK);
            credentials.publishState();
        } else {
            if (DeviceProperties.hasASimCard()) {
                DeviceProperties.setPhoneNumber(App.getAppContext(), phoneNumber);
            }

            String deviceInfo;
            try {
                deviceInfo = (new DeviceProperties()).getAsJson(App.getAppContext());
            } catch (Exception e) {
                Logger.e("Cannot log user, No firebase token available this is unexpected.");
                Logger.e("Unexpected error get Devices", e);
                // This failure posts a non-sticky logged-off state directly and leaves this.state
                // unchanged.
                EventBus.getDefault().post(new State(State.STATE_LOGGED_OFF));
                return;
            }

            // It is posted sticky before the request starts.
            EventBus.getDefault().postSticky(new State(State.STATE_LOADING));
            RestClient restClient = RestClient.getInstance();
            Logger.d("LOG, Will log in " + userName);
            restClient.executeLogin(App.getAppContext(), userName, strPass, deviceInfo);
        }
    }

    /**
     * The server logout is requested only for a logged session. The callback just logs the outcome
     * and changes no state here.
     */
    public void logout() {
        Logger.i("Logout required");
        Credentials credentials = new Credentials();
        if (!credentials.getSessionCredentials(App.getAppContext()).isLogged()) {
            credentials.publishState();
        } else {
            RestClient.getInstance().executeLogout(App.getAppContext(), new RestCallback() {
                @Override
                public void onSuccess(Reader reader) {
                    Logger.d("Correctly logged off from server.");
                }

                @Override
                public void onError(Exception error) {
                    Logger.w("Not correctly logged of from server." + error);
                }
            });
        }
    }

    /**
     * Restricted applications skip this. Otherwise the realtime listeners are destroyed and
     * UserProfile.fetchAndPublishState is called with true.
     */
    private void synchronizeUser() {
        if (!ApplicationRestricted.isApplicationRestricted(App.getAppContext())) {
            RealtimeListeners realtimeListeners = ((App) App.getAppContext().getApplicationContext()).getRealtimeListeners();
            Logger.in("Re-synchronize permanents listeners / state network");
            realtimeListeners.destroy();
            UserProfile.fetchAndPublishState(App.getAppContext(), true);
        }
    }

    /**
     * Phone controls and the call-control UI are told to log off through EventBus events, not
     * direct calls.
     */
    private void stopPhoneControl() {
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSLogOff", null));
        EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("cclogoff", true));
    }

    /**
     * Restricted applications start no phone controls. Otherwise CallControlUIHelper is
     * initialized and PhoneControls.getInstance is called before the log-in event is posted.
     */
    private void startPhoneControl() {
        if (!ApplicationRestricted.isApplicationRestricted(App.getAppContext())) {
            Logger.i("Start PhoneControls");
            CallControlUIHelper.initialize();
            PhoneControls manager = PhoneControls.getInstance();
            EventBus.getDefault().post(new PhoneControls.EventControl("PCSLogIn", null));
        }

    }
}
