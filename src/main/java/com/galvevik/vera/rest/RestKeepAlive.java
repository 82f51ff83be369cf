package com.galvevik.vera.rest;

import android.content.Context;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While the platform answers that it is not available (502, 503, 504), the session is kept and
 * marked SERVER_OFFLINE, and the platform is polled until it answers again; then the session is
 * renewed by a white login.
 */
public class RestKeepAlive {

    /**
     * Not in the code given; chosen in the style of ConstsRest.
     */
    static final String PATH_KEEPALIVE = ConstsRest.V2_BASE_AUTH + "KeepAlive";
    static final long PERIOD_SECONDS = 20;

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RestKeepAlive");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> task;
    private static boolean relogin;

    /**
     * @param relogin renew the session by a white login once the platform answers again
     * @return true when the status means the platform is offline: the credentials are kept and the
     * keep-alive runs; false for any other status
     */
    public static synchronized boolean start(int httpCode, String body, Context context, boolean relogin) {
        if (httpCode != 502 && httpCode != 503 && httpCode != 504) {
            return false;
        }
        final Context app = context.getApplicationContext();
        Credentials.SessionCredentials se = new Credentials().getSessionCredentials(app);
        se.setWhiteLoginPending(false);
        se.setAdditionalErrorCode(Credentials.SERVER_OFFLINE);
        RestKeepAlive.relogin |= relogin;
        if (task == null) {
            Logger.i("Platform offline (" + httpCode + "). Start keepalive " + body);
            task = scheduler.scheduleWithFixedDelay(() -> ping(app), PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
        }
        return true;
    }

    /**
     * The platform asks for a resynchronisation (push "RESYNC"): stop polling and renew the
     * session now.
     */
    public static void onIPTCResync() {
        Logger.i("Resync requested by the platform");
        synchronized (RestKeepAlive.class) {
            relogin = true;
        }
        backOnline(App.getAppContext());
    }

    private static void ping(final Context app) {
        RestClient.getInstance().executeGet(app, PATH_KEEPALIVE, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                backOnline(app);
            }

            @Override
            public void onError(Exception ex) {
                Logger.d("Keepalive: platform still offline " + ex.getMessage());
            }
        });
    }

    private static void backOnline(Context app) {
        boolean renew;
        synchronized (RestKeepAlive.class) {
            if (task != null) {
                task.cancel(false);
                task = null;
            }
            renew = relogin;
            relogin = false;
        }
        if (app == null) return;
        Credentials credentials = new Credentials();
        Credentials.SessionCredentials se = credentials.getSessionCredentials(app);
        if (se.getAdditionalErrorCode() == Credentials.SERVER_OFFLINE) {
            se.setAdditionalErrorCode(-1);
        }
        if (renew && se.isLogged()) {
            ((App) app.getApplicationContext()).getAuthentication().whiteLogin();
        } else {
            credentials.publishState();
        }
    }
}
