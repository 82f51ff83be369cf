/*
 * Fetches one page of voicemails from the history REST endpoint and publishes the result as a
 * sticky EventBus event. Both a parsed page and a failure are posted as a Voicemails instance, so
 * subscribers tell them apart by failedFetch. Because sticky events are kept per class, the latest
 * post replaces the previous one, whether it was a success or a failure. Before a page is posted,
 * entries without a server contact URI are filled in with photo and name from matching local
 * contacts.
 */
package com.galvevik.vera.models.voicemail;

import android.content.Context;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SearchLocalContact;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

    public class Voicemails {
    public int count;
    public int offset;
    public VoicemailDetail[] items;

    /**
     * Resolves to "/restletrouter/v2/mobile/history/Voicemail".
     */
    private static final String url = ConstsRest.V2_BASE_HISTORY.concat("Voicemail");

    public boolean failedFetch = false;

    /**
     * Sends offset and length as string query parameters. The call returns without waiting; every
     * result reaches callers only through the posted event.
     */
    public static void fetch(Context ctx, final int length, final int offset) {
        Map<String, String> params = new HashMap();
        params.put("offset", Integer.toString(offset));
        params.put("length",Integer.toString(length));

        RestClient.getInstance().executeGet(ctx, url, params, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("Success");
                String body = null;
                try {
                    body = Strings.getStringFromReader(response);
                    Gson gson = new Gson();
                    // If parsing yields null, no page is posted and a failure event is sent
                    // instead.
                    Voicemails vm = gson.fromJson(body,Voicemails.class);
                    if(vm != null) {

                        vm = addLocalInformation(vm);
                        // Overwrites any offset from the JSON with the requested one, so
                        // subscribers know which page this is.
                        vm.offset = offset;
                        EventBus.getDefault().postSticky(vm);
                    }else {
                        sendFailedVoicemails();
                    }
                } catch (Exception e) {
                    // Any exception while reading, parsing or enriching lands here. The raw body,
                    // which is still null if reading failed, is logged and reported as a failure.
                    Logger.e("Invalid json on Get Voicemails."
                        +" body "+ body
                        +" error : "+ e.getMessage());
                    sendFailedVoicemails();
                }
            }
            @Override
            public void onError(Exception e) {
                Logger.d("Error");
                sendFailedVoicemails();
            }
        });
    }

    /**
     * Posting a failure clears any earlier sticky page, because both are stored under the same
     * class.
     */
    private static void sendFailedVoicemails(){
        Voicemails fail = new Voicemails();
        fail.failedFetch = true;
        EventBus.getDefault().postSticky(fail);
    }

    /**
     * Changes the items in place and returns the same instance. Local lookup by callbackNumber
     * runs only for items whose restUriContact is null; when no local match is found, the item
     * keeps its server fields.
     */
    private static Voicemails addLocalInformation(Voicemails vm) {
        long ti = System.currentTimeMillis();

        if(vm != null && vm.items != null) {

            for (VoicemailDetail vmDetail : vm.items) {

                if (vmDetail.restUriContact == null) {
                    Contact localContact = SearchLocalContact.getAsContact(App.getAppContext(), vmDetail.callbackNumber);
                    if (localContact != null) {
                        vmDetail.remoteUrlPhoto = localContact.publicInfo.urlPhoto;
                        vmDetail.remoteLabel = localContact.displayName;
                    }
                }
            }
            Logger.d("Increased time to search by " + (System.currentTimeMillis() - ti) + " ms");
        }
        return vm;
    }
}
