/*
 * Fetches the web application list for the app name "myistra" and keeps it in a static instance.
 * The instance is replaced on every successful response and posted as a sticky EventBus event.
 * getInstance returns null until the first success.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.GenericException;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class WebApplication {

    public WebApp[] webApps;

    public class WebApp {
        public String applicationName;
        public String url;
        public String urlLogin;
        public String urlLogout;
    }


    private static WebApplication instance = null;
    private static final String requestPath = ConstsRest.V2_BASE_SERVICE.concat("WebappUri?appName=myistra");


    public static void fetch(Context context) {

        RestClient.getInstance().executeGet(context, requestPath, null, new RestCallback() {

            @Override
            public void onError(Exception e) {

                if(e instanceof GenericException) {
                    GenericException ex = (GenericException)e;
                    // A GenericException with reason code 0 ends silently. Any other error logs
                    // its stack trace and leaves instance unchanged.
                    if(ex.getReasonCode() == 0) {
                        return;
                    }
                }

                Logger.e("Error " + Arrays.toString(e.getStackTrace()));
            }

            @Override
            public void onSuccess(Reader reader) {
                WebApp[] webApps = new WebApp[0];
                try {
                    // The body is a JSON array of WebApp. If parsing throws, the empty array set
                    // above is kept, so a bad body still replaces instance with an empty list.
                    webApps = new Gson().fromJson(reader, WebApp[].class);
                } catch (Exception e) {
                    Logger.w("Exception reading WebappUri response. invalid");
                }

                instance = new WebApplication();
                instance.webApps = webApps;

                EventBus.getDefault().postSticky(instance);
            }
        });
    }

    public static WebApplication getInstance() {
        return instance;
    }

}
