/*
 * Builds and sends the app's HTTP calls to the platform. Each executeX method funnels into
 * execute, which turns a relative path and parameters into a Request through buildRequest and
 * hands it to enqueue. enqueue maps the outcome onto the RestCallback and also reacts to session
 * expiry, pin failures and gateway errors through RestLogin, EventBus and RestKeepAlive. Login,
 * white login and logout are separate entry points, and each builds a fresh RestLogin on the same
 * client.
 */
package com.galvevik.vera.rest;

import android.content.Context;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Every request to the platform goes through this singleton: one OkHttp client pinned with
 * RestTarget.PIN_CERTIFICATES, URLs built from the stored domain, the session headers, and
 * asynchronous calls whose callbacks run on OkHttp's threads.
 */
public class RestClient {

    /**
     * Content type of every JSON body sent by executePost and executePut.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType BITMAP = MediaType.parse("image/png");

    /**
     * Not in the code given; chosen in the style of ConstsRest.
     */
    static final String PATH_LOGOUT = ConstsRest.V2_BASE_AUTH + "MobileLogout";

    private static RestClient instance;

    /**
     * Shared by all calls, including RestLogin and the voicemail download, so they share its pins,
     * timeouts and connection pool.
     */
    private final OkHttpClient okClient;

    private RestClient() {
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        // Each entry pins one host pattern to its certificate hashes; a connection whose chain
        // matches none of them fails with SSLPeerUnverifiedException, which enqueue handles.
        for (Map.Entry<String, String[]> pin : RestTarget.PIN_CERTIFICATES.entrySet()) {
            pinner.add(pin.getKey(), pin.getValue());
        }
        okClient = new OkHttpClient.Builder()
                .certificatePinner(pinner.build())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two clients.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    public OkHttpClient getOkClient() {
        return okClient;
    }

    /**
     * Login by user; a new RestLogin each time since its discovery state is never reset.
     */
    public void executeLogin(Context ctx, String user, String password, String deviceInfoJson) {
        new RestLogin(okClient, ctx.getApplicationContext()).execute(user, password, deviceInfoJson);
    }

    /**
     * Login again with the stored application token.
     */
    public void executeWhiteLogin(Context ctx, String deviceInfoJson) {
        Context app = ctx.getApplicationContext();
        // The pending flag is stored before the login is started, so it is already set while
        // RestLogin runs.
        new Credentials().getSessionCredentials(app).setWhiteLoginPending(true);
        new RestLogin(okClient, app).executeWhite(app, deviceInfoJson);
    }

    /**
     * Tells the platform the session ends, and ends it locally at once whatever the answer.
     */
    public void executeLogout(Context ctx, RestCallback cb) {
        Context app = ctx.getApplicationContext();
        // Built before the credentials are reset, so it still carries the session's token and
        // cookie.
        Request request = buildRequest(app, PATH_LOGOUT, null, "POST", RequestBody.create(null, new byte[0]));
        Credentials credentials = new Credentials();
        credentials.resetCredentials(app);
        credentials.publishState();
        if (request != null) {
            // expireOn401 is false, so a 401 or a pin failure on logout does not start a second
            // logout.
            enqueue(app, request, cb, false);
        } else if (cb != null) {
            cb.onError(new GenericException(0, null));
        }
    }

    public void executeGet(Context ctx, String path, Map<String, String> params, RestCallback cb) {
        execute(ctx, path, params, "GET", null, cb);
    }

    public void executePost(Context ctx, String path, Map<String, String> params, String jsonBody, RestCallback cb) {
        // OkHttp refuses a POST or PUT without a body, so a null jsonBody becomes an empty untyped
        // body.
        execute(ctx, path, params, "POST", jsonBody == null ? RequestBody.create(null, new byte[0]) : RequestBody.create(JSON, jsonBody), cb);
    }

    public void executePut(Context ctx, String path, Map<String, String> params, String jsonBody, RestCallback cb) {
        execute(ctx, path, params, "PUT", jsonBody == null ? RequestBody.create(null, new byte[0]) : RequestBody.create(JSON, jsonBody), cb);
    }

    public void executeDelete(Context ctx, String path, Map<String, String> params, RestCallback cb) {
        execute(ctx, path, params, "DELETE", null, cb);
    }

    public void executePostData(Context ctx, String path, Map<String, String> params, byte[] data, MediaType type, RestCallback cb) {
        // A null data array is sent as an empty body of the given type.
        execute(ctx, path, params, "POST", RequestBody.create(type, data == null ? new byte[0] : data), cb);
    }

    private void execute(Context ctx, String path, Map<String, String> params, String method, RequestBody body, RestCallback cb) {
        Context app = ctx.getApplicationContext();
        Request request = buildRequest(app, path, params, method, body);
        if (request == null) {
            // A missing domain or an invalid URL reports GenericException with code 0
            // synchronously, on the caller's thread.
            if (cb != null) cb.onError(new GenericException(0, null));
            return;
        }
        enqueue(app, request, cb, true);
    }

    /**
     * Domain + path (its own query kept) + the encoded parameters, with the session headers.
     * Null when no domain is stored or the URL is not valid.
     */
    private Request buildRequest(Context app, String path, Map<String, String> params, String method, RequestBody body) {
        String domain = Domain.getDomain(app);
        if (domain == null) {
            Logger.w("No domain stored. Request " + path + " not sent.");
            return null;
        }
        // Example: "api//voicemail" becomes "/api//voicemail" and then "/api/voicemail", so the
        // path adds no doubled slash after the domain.
        if (!path.startsWith("/")) path = "/" + path;
        path = path.replaceAll("/{2,}", "/");
        HttpUrl url = HttpUrl.parse(domain + path);
        if (url == null) {
            Logger.w("Invalid URL " + domain + path);
            return null;
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // addQueryParameter percent-encodes each name and value and appends them after any
                // query already in the path.
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Credentials.SessionCredentials session = new Credentials().getSessionCredentials(app);
        // Without a stored application token, the fixed ConstsRest.XAPP value is sent instead.
        String token = session.getApplicationToken();
        Request.Builder builder = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Accept", "application/json")
                .addHeader("X-application", token != null ? token : ConstsRest.XAPP)
                .addHeader("User-Agent", DeviceProperties.formatUserAgent(app))
                .method(method, body);
        if (session.getCookie() != null) {
            builder.addHeader("Cookie", session.getCookie());
        }
        return builder.build();
    }

    private void enqueue(final Context app, final Request request, final RestCallback cb, final boolean expireOn401) {
        Logger.d("Execute " + request.method() + " " + request.url().encodedPath());
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w("Request failed " + request.url().encodedPath() + " " + e.getMessage());
                // A pin mismatch is treated as an expired session: logout and an
                // AuthenticationException with code 495, then the usual error callback.
                if (expireOn401 && e instanceof SSLPeerUnverifiedException) {
                    new RestLogin(okClient, app).logoutOn401(null);
                    EventBus.getDefault().post(new AuthenticationException(495));
                }
                // Every transport failure reaches the callback as code 0 with no text.
                if (cb != null) cb.onError(new GenericException(0, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    int code = response.code();
                    if (response.isSuccessful()) {
                        if (cb != null) {
                            // The reader is usable only inside onSuccess: the finally block closes
                            // the body as soon as it returns, so callbacks must parse
                            // synchronously.
                            cb.onSuccess(body != null ? body.charStream() : new StringReader(""));
                        }
                        return;
                    }
                    String text = null;
                    try {
                        // The error body is read fully into text so that it can go to
                        // RestKeepAlive and GenericException; a read failure leaves text null.
                        text = body != null ? body.string() : null;
                    } catch (IOException e) {
                        Logger.w("Cannot read error body " + e.getMessage());
                    }
                    Logger.w("Request " + request.method() + " " + request.url().encodedPath() + " answered " + code);
                    // 401 and 403 both log the session out with the failing URL and post
                    // AuthenticationException; no popup is shown for them.
                    if (expireOn401 && (code == 401 || code == 403)) {
                        new RestLogin(okClient, app).logoutOn401(request.url().toString());
                        EventBus.getDefault().post(new AuthenticationException(code));
                    } else {
                        if (code == 502 || code == 503 || code == 504) {
                            // Example: a 503 starts RestKeepAlive with the code and body text, and
                            // the generic popup still follows unless the callback is quiet.
                            RestKeepAlive.start(code, text, app, false);
                        }
                        if (cb != null && !cb.isQuiet()) {
                            ErrorManager.showPopup(app, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                        }
                    }
                    // Reached for every non-success code, including after the session expiry
                    // handling.
                    if (cb != null) cb.onError(new GenericException(code, text));
                } catch (RuntimeException e) {
                    // A RuntimeException thrown by the callback ends here and is only logged;
                    // onError is not called after a failing onSuccess.
                    Logger.e("Error while handling " + request.url().encodedPath(), e);
                } finally {
                    if (body != null) body.close();
                }
            }
        });
    }
}
