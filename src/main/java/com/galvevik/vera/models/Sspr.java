/*
 * Fetches the SSPR URL from the server and publishes the outcome as a sticky EventBus event
 * holding an Sspr. fetch builds the URL from the production base and sends an asynchronous OkHttp
 * GET. It then parses the JSON body with Gson and keeps the result in a static volatile instance,
 * which getInstance reads. Every outcome posts an Sspr. Its sspr field is null when the base URL
 * is missing, the transport fails, the status is not a success, the body cannot be parsed, or the
 * value is not a web URL.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.rest.RestTarget;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Sspr REST data model.
 *
 */
public class Sspr {
    /**
     * Filled by Gson from the response field of the same name; null means no usable SSPR URL.
     */
    public String sspr =    null;

    private static volatile Sspr instance = null;
    private Sspr() {}

    /**
     * Fetching Sspr URL and posting an event when finished
     */
    public static void fetch(final Context context) {
        final OkHttpClient client = RestClient.getInstance().getOkClient();

        String url;
        url = TextUtils.isEmpty(RestTarget.SSPR_BASE_URL_PROD) ? null : RestTarget.SSPR_BASE_URL_PROD + ConstsRest.V2_BASE_AUTH + "Sspr";

        if (url == null) {
            Logger.i("Cannot detect any URL SSPR. BuildTarget production");
            // With an empty production base URL no request is sent. An empty Sspr is still posted
            // so subscribers get an answer, and instance is left unchanged.
            EventBus.getDefault().postSticky(new Sspr());
            return;
        }

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("X-application", "mobileApi");
        requestBuilder.addHeader("User-Agent", DeviceProperties.formatUserAgent(context));

        Logger.d("BuildTarget production URL " + url);

        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w("Unexpected ERROR " + e.getMessage());

                // A transport failure posts a fresh empty Sspr but does not replace instance, so
                // getInstance keeps returning any earlier result.
                EventBus.getDefault().postSticky(new Sspr());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ResponseBody responseBody = response.body();
                String body = null;

                try {
                    body = Strings.getStringFromReader(responseBody.charStream());
                } catch (Exception e) {
                    Logger.e("NO body ", e);
                }

                response.body().close();

                if (response.isSuccessful()) {
                    try {
                        Sspr parsed = new Gson().fromJson(body, Sspr.class);

                        // check that the url is valid, otherwise refuse it !
                        if (parsed.sspr != null && Patterns.WEB_URL.matcher(parsed.sspr).matches()) {

                        } else {
                            // A value that is null or fails Patterns.WEB_URL is cleared to null,
                            // but the parsed object is still kept.
                            Logger.w("SSPR value is invalid " + parsed.sspr);
                            parsed.sspr = null;
                        }
                        instance = parsed;
                    } catch (Exception e) {
                        Logger.e("RCV invalid response from server. " + body);
                        instance = new Sspr();
                    }

                } else {
                    Logger.i("SSPR response " + response.code() + " " + body);
                    instance = new Sspr();
                }

                EventBus.getDefault().postSticky(instance);
            }
        });
    }

    /**
     * @return current instance, which might not be relevant
     */
    public static Sspr getInstance() {
        // Reads the volatile field once, so the null check and the return see the same object.
        // Before any fetch has completed, this returns a new empty Sspr.
        Sspr current = instance;
        return current == null ? new Sspr() : current;
    }
}
