/*
 * Performs the mobile login against the platform's MobileLogin endpoint and turns the answer into
 * stored session credentials. execute picks one of two paths: a direct login on the stored domain,
 * or discovery, which sends the same basic-auth login to each production platform. executeWhite
 * logs in again with the stored application token instead of a password. Each asynchronous OkHttp
 * callback records its outcome in the shared discoveryBundle and then calls simpleCheck or
 * allChecked. Those apply the outcome through setupCredentials, map failures to an additional
 * error code and publish the credential state. During discovery, the counter holds back that final
 * step until every target has answered.
 */
package com.galvevik.vera.rest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.services.PopupPromotingPrecallService;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RestLogin {


    private final String userAgent;
    private OkHttpClient okClient;
    private final Context context;
    /**
     * Counts finished discovery requests, whether they failed or answered. allChecked compares it
     * with targetArray.length to find the last answer.
     */
    private AtomicInteger counter = new AtomicInteger() ;
    /**
     * Written from OkHttp callback threads and read in simpleCheck and allChecked, hence volatile.
     * It holds the most recently recorded outcome, so a later write replaces an earlier one.
     */
    private volatile DiscoveryBundle discoveryBundle = null;
    /**
     * Stays empty until discovery runs; its length is the number of answers allChecked waits for.
     */
    private String[] targetArray = new String[0];
    /**
     * Chosen by execute. It decides whether failures are recorded in discoveryBundle and whether
     * allChecked waits for the counter.
     */
    private boolean isDiscovery = true;

    RestLogin(OkHttpClient okClient, Context context) {
        this.okClient = okClient;
        this.context = context;

        userAgent = DeviceProperties.getApplicationVersion(context);

    }

    /**
     * Execute the login by user.
     * Without a stored domain, the login is sent to every known platform (discovery).
     *
     * @param sessionCode json body of the request, or null for an empty body
     */


    void execute(String user, String password, String sessionCode) {

        // No data connectivity.
        if (!ConnectivityReceiver.isDataNetworkConnected()) {
            // Without a data network, only the popup is shown: no request is sent and no
            // credential state is published.
            ErrorManager.showPopup(context.getApplicationContext(), R.string.error_dialog_timeout, "",
                ErrorManager.ErrorLevel.INFO, true);
            return;
        }

        // A null domain means no platform has been chosen yet, so the login must be discovered.
        String basePlatform = Domain.getDomain(context);

        if (basePlatform == null) {
            // no DOMAIN discovery for platform
            isDiscovery = true;
            discovery(user, password, sessionCode);
        } else {
            isDiscovery = false;
            Credentials.SessionCredentials se = new Credentials().getSessionCredentials(context);

            // Index -1 marks a direct login. The stored cookie is sent only while a two-step
            // authentication is pending, so the second step reaches the same server session that
            // answered 412.
            executeConcurrentLogin(basePlatform, user, password, sessionCode,-1,
                    se.isTwoStepsAuthentication() ? se.getCookie() : null
            );
        }
    }

    /**
     * Handle an HTTP 401 or 403 error.
     * Reset the stored credentials and publish the new state.
     */
    void logoutOn401(String fromRequest) {

        Credentials credentialsS = new Credentials();


        if (fromRequest != null) {
            // For a URL containing "Login", such as ".../MobileLogin", the name becomes
            // "session_expired_401_requestWHITE_LOGIN_.../MobileLogin". Any other URL is appended
            // directly after the prefix.
            fromRequest = "session_expired_401_request"+ (fromRequest.contains("Login") ? "WHITE_LOGIN_"+fromRequest : fromRequest );
            Logger.w( " Session Expired detected (reveive 401 code) on " + fromRequest);
            // Firebase custom events.
            Bundle eventBundle = new Bundle();
            eventBundle.putString("Request", fromRequest);
            FirebaseHandler.logAnalytics(context, "session_expired_401_request", eventBundle);
        }

        // Reset comes before publish so that observers receive the cleared state. With a null
        // fromRequest, only these two steps run and no analytics event is sent.
        credentialsS.resetCredentials(context);
        credentialsS.publishState();
    }

    /**
     * Logs in again using the stored application token instead of a user and password. On success
     * or an unexpected status it fills discoveryBundle and calls simpleCheck directly, without
     * touching the discovery counter.
     */
    void executeWhite( Context context, String sessionCode) {

        // prepare values
        String basePlatform = Domain.getDomain(context);
        Credentials  credential = new Credentials();
        Credentials.SessionCredentials se = credential.getSessionCredentials(context);

        if (basePlatform == null) {
            Logger.w( "No domain available. This is unexpected. Cannot execute WhiteLogin");
            // Passing null resets and publishes credentials without logging an analytics event.
            logoutOn401(null);
            return;
        }
        String token = se.getApplicationToken();
        // Without a token, it returns without publishing any state, so observers are not notified.
        if ( token == null) {
            Logger.w( "WhiteLogin cannot be done without token. Discard");
            return;
        }
        // Targets the same MobileLogin endpoint as the user login; only the headers and body
        // differ.
        String loginURL = basePlatform .concat(ConstsRest.V2_BASE_AUTH+"MobileLogin");
        Request.Builder builder = new Request.Builder();
        builder.url(loginURL );
        builder.addHeader("Accept", "application/json");
        builder.addHeader("X-application", token);
        builder.addHeader("User-Agent", DeviceProperties.formatUserAgent(context));

        // Empty body when no session code is given.
        builder.method("POST", sessionCode != null && !sessionCode.isEmpty() ?
                RequestBody.create(RestClient.JSON, sessionCode) :
                RequestBody.create(null, new byte[0]));

        Logger.i( "Execute WhiteLogin POST "+loginURL );

        okClient
            .newCall(builder.build())
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e( e.getMessage());
                    // The pending flag is cleared on every failure. An SSL peer verification
                    // failure wipes the stored credentials; any other I/O failure only marks the
                    // server as offline. Both branches then publish.
                    se.setWhiteLoginPending( false);
                    if (e instanceof SSLPeerUnverifiedException) {
                        Logger.w( "SSL Error connection" );
                        credential.resetCredentials( context);
                    } else {
                        se.setAdditionalErrorCode( Credentials.SERVER_OFFLINE );
                    }
                    credential.publishState();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    int code = response.code();
                    String jsonString = null;
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            jsonString = Strings.getStringFromReader(body.charStream());
                        } catch (Exception e) {
                            Logger.e("NO body ", e);
                        }
                        // The body is read completely and closed before branching, so every branch
                        // below can use jsonString even when reading it failed and left it null.
                        body.close();
                    }

                    if (response.isSuccessful()) {

                        Logger.i( "whiteLogin response "+ response.code() +" " +response.request().url() );

                        // Here only the first Set-Cookie header is kept, whole.
                        // executeConcurrentLogin instead joins the name=value part of every
                        // cookie.
                        String cookie = response.header("Set-Cookie");
                        String lToken = response.header("X-application");
                        String refreshToken = response.header("X-Refresh-Token");

                        Logger.d( "Cookie: "+ (cookie != null) +" token/refreshToken " + (lToken != null)+" "+(refreshToken != null) );

                        // Index -1 and isLoginByUser false mark a token login. simpleCheck stores
                        // the new tokens through setupCredentials.
                        discoveryBundle = new DiscoveryBundle( basePlatform, code, lToken, refreshToken, cookie, jsonString, -1,false);
                        simpleCheck();

                    } else if (code == 401 || code == 403) {
                        Logger.i( "whiteLogin response "+ response.code() +" " +jsonString);
                        logoutOn401(response.request().url().toString());

                    } else if (RestKeepAlive.start( code, jsonString, context, true)) {
                        Logger.i("RCV "+code+" Start keepalive");
                        credential.publishState();

                    } else {
                        Logger.w("Unexpected whiteLogin response " +code +" " + jsonString);
                        // The failure bundle lets simpleCheck translate the status into an
                        // additional error code.
                        discoveryBundle = new DiscoveryBundle( basePlatform,code,jsonString, -1, false);
                        simpleCheck();
                    }
                }
            });
    }

    /**
     *      Send the login concurrently to every production platform.
     *      The answers are collected in allChecked().
     */
    private void discovery(String user, String password, String sessionCode  ) {

        // Each target's position in this array becomes the index carried by its bundle.
        targetArray =  RestTarget.BASE_URL_PROD;

        Logger.i( "Execute discovery login. List Target platform Flavor  customerProduction/production");
        int index = 0;
        while (index < targetArray.length) {
            // All requests are queued at once without waiting. Their callbacks may finish in any
            // order, and each one ends in allChecked.
            executeConcurrentLogin (targetArray[index], user, password,sessionCode, index, null);
            index++;
        }
    }

    /**
     * Applies discoveryBundle to the credentials and, for a failure, maps the HTTP status to an
     * additional error code. The state is published even when no bundle exists.
     */
    private void simpleCheck( ) {

        Credentials credS = new Credentials();

        if (discoveryBundle != null) {

            setupCredentials( discoveryBundle);
            if (! discoveryBundle.isSuccess) {

                Credentials.SessionCredentials se = credS.getSessionCredentials( context);
                // Status 0 and 495 never come from a server here: executeConcurrentLogin sets them
                // for a plain I/O failure and an SSL peer failure. For example, 503 yields
                // ERROR_LOGIN_SERVER_NOT_STARTED, and an unlisted 500 falls to
                // ERROR_LOGIN_NOT_AUTHORIZED.
                switch (discoveryBundle.httpStatusCode) {
                    case 0: se.setAdditionalErrorCode( Credentials.ERROR_LOGIN_TIMEOUT); break;
                    case 401: {
                        // For 401, the reason code in the response body selects a more precise
                        // error.
                        se.setAdditionalErrorCode(retrieveServerCode( discoveryBundle.jsonResponse ));
                        break;
                    }
                    case 403: se.setAdditionalErrorCode( Credentials.ERROR_LOGIN_MISMATCH_TOKEN); break;
                    case 409: se.setAdditionalErrorCode( Credentials.ERROR_UPGRADE_APPLICATION); break;
                    case 495: se.setAdditionalErrorCode( Credentials.ERROR_LOGIN_SSL_CERTIFICATE_MISMATCH); break;
                    case 503: se.setAdditionalErrorCode( Credentials.ERROR_LOGIN_SERVER_NOT_STARTED); break;
                    default: se.setAdditionalErrorCode( Credentials.ERROR_LOGIN_NOT_AUTHORIZED); break;
                }

            }
        }
        credS.publishState();
    }

    /**
     * Maps the reason code in a 401 body in two stages: first the reason string to a small number,
     * then that number to an error constant. For example, "ERR_1_LOGIN_PLMN_MISMATCH" gives 3 and
     * then ERROR_PLNM_NO_MATCH. A null reason, or an unknown one (mapped to -1), keeps
     * ERROR_LOGIN_NOT_AUTHORIZED.
     */
    private int retrieveServerCode( String jsonString ) {

        int retcode = Credentials.ERROR_LOGIN_NOT_AUTHORIZED;
        // The status is fixed at 401 because this method is only called for 401 answers.
        GenericException genericException = new GenericException(401,jsonString);
        String lCode = genericException.getIstraReasonCode();
        int code = 0;
        if ( lCode != null) {
            switch (lCode) {
                case "ERR_1_LOGIN_IMSI_MISMATCH":
                    code = 0;
                    break;
                case "ERR_LOGIN_NO_USSD":
                    code = 1;
                    break;
                case "ROUTER_ERR_1_LOGIN_VALIDATION_ERROR":
                    code = 2;
                    break;
                case "ERR_1_LOGIN_PLMN_MISMATCH":
                    code = 3;
                    break;
                case "ERR_1_LOGIN_CREATION_ERROR":
                    code = 4;
                    break;
                case "ERR_1_LOGIN_CREATION_NOT_ALLOWED":
                    code = 5;
                    break;

                default:
                    code = -1;
            }
            switch (code) {
                case 1:
                case 0:
                case 2:
                    retcode = Credentials.ERROR_IMSI_NO_MATCH;
                    break;
                case 3:
                    retcode = Credentials.ERROR_PLNM_NO_MATCH;
                    break;
                case 4:
                case 5:
                    retcode = Credentials.ERROR_NOT_ALLOWED_TO_USE;
                    break;
            }
        }
        return retcode;
    }

    /**
     * A direct login is finished at once through simpleCheck. In discovery, only the callback that
     * completes the last target goes on.
     */
    private void allChecked(  ) {

        if ( ! isDiscovery) {
            simpleCheck();
        } else {
            Credentials credS = new Credentials();

            // The atomic increment gives each concurrent callback a distinct count. With two
            // targets, the first answer gets 1 and returns; the second gets 2 and finalises.
            int done = counter.incrementAndGet();
            Logger.d("Discovery plateforms counter " + done + "/ " + targetArray.length);
            if (done != targetArray.length ) return;

            // During discovery only successful answers are written to the bundle, so a failing
            // platform cannot replace a platform that succeeded.
            if (discoveryBundle != null && discoveryBundle.isSuccess ) {
                Logger.i( "Discovery plateforms OK is :  " + discoveryBundle.platform);

                // Once the domain is stored, the next execute skips discovery and logs in directly
                // on this platform.
                Domain.storeDomain(context, discoveryBundle.platform);
                setupCredentials( discoveryBundle);
            } else {
                Logger.i( "Discovery. No target platform found. Generate 401 response");
                Credentials.SessionCredentials se = credS.getSessionCredentials( context);
                // When no platform succeeded, the result is reported as not authorised, whatever
                // statuses the platforms returned.
                se.setAdditionalErrorCode( Credentials.ERROR_LOGIN_NOT_AUTHORIZED);
            }
            credS.publishState();
        }
    }

    /**
     * Used either for discovery or to login by user.
     *
     * @param index       index of the platform in the discovery list, -1 otherwise
     * @param twoSteps    cookie of a pending two-step authentication, or null
     */
    private void executeConcurrentLogin(String platform,
            String user, String password,
            String sessionCode,
            int index, String twoSteps) {

        Request.Builder request = new Request.Builder();
        // An empty body is the default; it is replaced below only when a session code is given.
        RequestBody body = RequestBody.create(null, new byte[0]);

        String urlLogin = platform
                .concat(ConstsRest.V2_BASE_AUTH)
                .concat("MobileLogin");

        request.url( urlLogin);
        // The user name is sent with an "ENDUSER:" prefix, so user "alice" authenticates as
        // "ENDUSER:alice". The class is fully qualified because the imported Credentials is the
        // app's own model.
        request.addHeader("Authorization", okhttp3.Credentials.basic("ENDUSER:" + user, password));
        request.addHeader("Accept", "application/json, text/plain, */*");
        request.addHeader("X-application", "mobileApi" );

        request.addHeader("User-Agent", DeviceProperties.formatUserAgent(context));
        if (twoSteps != null) {
            request.addHeader( "Cookie", twoSteps );
        }


        // Unlike executeWhite, an empty but non-null session code still produces a JSON body.
        if (sessionCode != null) {
            body = RequestBody.create(RestClient.JSON, sessionCode);
            request.addHeader( "Content-Type", "application/json" );
        }

        request.method("POST", body);

        Logger.d( "Execute Loggin "+ urlLogin +" cookie 2 steps : "+(twoSteps != null));

        okClient
                .newCall(request.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // In discovery, a failing platform is only counted. In a direct login, the
                        // failure is recorded as 495 for SSL peer errors or 0 otherwise, for
                        // simpleCheck to map.
                        if (! isDiscovery ) {
                            int code;
                            if (e instanceof SSLPeerUnverifiedException) {
                                code = 495;
                            } else {
                                code = 0;
                            }
                            Logger.d( "RCV Failure "+ code +" "+ e.getClass() );
                            discoveryBundle = new DiscoveryBundle( platform,code,null, index, true);
                        }

                        Logger.i( "RCV Failure aptempt loginByUser to "+urlLogin );
                        Logger.e( e.getMessage());
                        // Called on every failure so that the discovery counter still reaches the
                        // number of targets.
                        allChecked( );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        int code = response.code();
                        Logger.i( "RCV response loginByUser HttpStatus code "+code +" form platform "+platform);

                        String jsonString = null;
                        ResponseBody body = response.body();

                        try {
                            jsonString = Strings.getStringFromReader(body.charStream());
                        } catch (Exception e) {
                            Logger.e("NO body ", e);
                        }

                        // 412: two-step authentication requested
                        if (response.isSuccessful() || code == 412 ) {

                            String cookie = "";

                            // Keeps only the name=value part of each cookie and joins them. For
                            // example, "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2", the
                            // form sent back later in the Cookie header.
                            for (String lookCookie : response.headers("Set-Cookie")) {
                                Logger.d("Cookie List " + lookCookie.split("=")[0]);
                                String[] sep = lookCookie.split(";");
                                if (!cookie.isEmpty()) cookie = cookie.concat("; ");
                                cookie = cookie.concat(sep[0]);
                            }
                            String lToken = response.header("X-application");
                            String refreshToken = response.header("X-Refresh-Token");
                            Logger.d("Cookie: " + !cookie.isEmpty() + " token/refreshToken " + (lToken != null) + " " + (refreshToken != null));

                            discoveryBundle = new DiscoveryBundle(platform, code, lToken, refreshToken, cookie, jsonString, index, true);
                        } else {
                            // A failing platform in discovery leaves the bundle as it is, so a
                            // success recorded by another platform survives.
                            if ( ! isDiscovery ) {
                                discoveryBundle = new DiscoveryBundle( platform,code,jsonString, index, true);
                            }
                        }
                        body.close();

                        allChecked( );
                    }
                });
    }


    /**
     * Target of the Gson parse of a 412 body. Its field names match the JSON keys that
     * setupCredentials copies into the session.
     */
    private class TwoStep {
        String mechanism2stepAuth = "other";
        String ussdPattern = null;
        String token = null;
    }


    /**
     * Immutable outcome of one login request. The constructor used decides isSuccess: the first
     * one is for success, the second for failure.
     */
    private class DiscoveryBundle {

        final int httpStatusCode;
        final String platform;

        final String xApplicationToken;
        final String xRefreshToken;
        final String cookie;
        final String jsonResponse;
        final int index;
        final boolean isSuccess;
        final boolean isLoginByUser;


        /**
         * Used for 2xx and 412 answers, which carry tokens and a cookie.
         */
        DiscoveryBundle(
            String platform,
            int httpStatusCode,
            String xApplicationToken,
            String xRefreshToken,
            String cookie,
            String jsonResponse,
            int index,
            boolean isLoginByUser) {
            this.platform = platform;
            this.httpStatusCode = httpStatusCode;
            this.xApplicationToken = xApplicationToken;
            this.xRefreshToken = xRefreshToken;
            this.cookie = cookie;
            this.index = index;
            this.jsonResponse = jsonResponse;
            this.isSuccess = true;
            this.isLoginByUser = isLoginByUser;
        }

        /**
         * Used for failures. Tokens and cookie are always null here, and setupCredentials relies
         * only on the status code.
         */
        DiscoveryBundle(
            String platform,
            int httpStatusCode,
            String jsonResponse,
            int index,
            boolean isLoginByUser) {
            this.platform = platform;
            this.httpStatusCode = httpStatusCode;
            this.xApplicationToken = null;
            this.xRefreshToken = null;
            this.cookie = null;
            this.index = index;
            this.jsonResponse = jsonResponse;
            this.isSuccess = false;
            this.isLoginByUser = isLoginByUser;
        }
    }

    /**
     * Copies a successful outcome into the session, or clears stored credentials after an
     * authorisation-type failure.
     */
    private void setupCredentials(DiscoveryBundle discoBundle) {


        Credentials connected = new Credentials();

        Credentials.SessionCredentials session = connected.getSessionCredentials(context);


        if ( discoBundle.isSuccess  ) {

            session.setApplicationToken(discoBundle.xApplicationToken);
            session.setRefreshToken(discoBundle.xRefreshToken);
            session.setLoginByUser(discoBundle.isLoginByUser);
            // A null cookie leaves the previous session cookie in place. The empty string built by
            // executeConcurrentLogin when there is no Set-Cookie header does replace it.
            if (discoBundle.cookie != null) {
                session.setCookie(discoBundle.cookie);
            }

            // A 412 only records the pending second step and its mechanism, pattern and token.
            // This branch does not call saveSessionCredentials or start the update services.
            if ( discoBundle.httpStatusCode == 412 ) {
                session.setTwoStepsAuthentication( true);
                TwoStep obj = new Gson().fromJson( discoBundle.jsonResponse, TwoStep.class);
                session.setMechanism2stepAuth( obj.mechanism2stepAuth);
                session.setUssdPattern( obj.ussdPattern);
                session.setUssdToken( obj.token);
                session.setAdditionalErrorCode( -1);
            } else {
                session.setTwoStepsAuthentication( false);
                session.setMechanism2stepAuth( null);
                session.setUssdToken( null);
                session.setUssdPattern( null);
                // A complete login clears any leftover two-step fields before the session is
                // saved.
                connected.saveSessionCredentials(context, session);

                connected.saveSoftphoneCredentials(context, discoBundle.jsonResponse);

                ApplicationCapabilities holder = new ApplicationCapabilities( context);
                holder.saveServerCapabilities( discoBundle.jsonResponse);

                // The login JSON is handed to AppUpdateService as the "json" extra, with
                // "updatestorage" set.
                Intent jobIntent = new Intent( context, AppUpdateService.class);
                jobIntent.putExtra( "updatestorage", true);
                jobIntent.putExtra( "json", discoBundle.jsonResponse);
                AppUpdateService.enqueueWork( context, jobIntent );
                // The pre-call promotion computes on any work with extras, after each login too.
                PopupPromotingPrecallService.enqueueWork( context, new Intent( context, PopupPromotingPrecallService.class).putExtras( jobIntent));
                session.setAdditionalErrorCode( -1);
            }

        } else {

            // Only 401, 403 and 409 reset credentials. Timeouts, SSL failures and other statuses
            // keep the stored credentials and only report an error code.
            if (discoBundle.httpStatusCode == 401 ||
                discoBundle.httpStatusCode == 403 ||
                discoBundle.httpStatusCode == 409) {
                connected.resetCredentials(context);
            }
        }
    }
}
