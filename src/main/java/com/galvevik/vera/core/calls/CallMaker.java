package com.galvevik.vera.core.calls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.listeners.NativeGSMCallListener;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.OpenNumber;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.utils.Logger;

/**
 * Places the calls the user asks for, by the way that fits: the softphone (SIP) where the user
 * prefers it on the current network or where GSM cannot be used, the platform's call set-up
 * (it rings this phone, then the destination) when GSM call-back is chosen or no cellular network
 * is there, else a native GSM call.
 */
public class CallMaker {

    private static CallMaker instance;

    private CallMaker() {
        NativeGSMCallListener.start(App.getAppContext());
    }

    public static synchronized CallMaker getInstance() {
        if (instance == null) {
            instance = new CallMaker();
        }
        return instance;
    }

    public void makeCall(CallLocal call) {
        if (call == null || TextUtils.isEmpty(call.displayedNumber)) {
            Logger.w("No number to call");
            return;
        }
        Context context = App.getAppContext();
        PhoneControls controls = PhoneControls.getInstance();
        if (call.secure) {
            // A secure call never falls back to a call that is not.
            if (!canSecureCall() || !controls.isSoftphoneReady(true)) {
                controls.startSoftphone(true);
            }
            if (!controls.placeSoftphoneCall(call)) {
                if (canSecureCall()) {
                    controls.placeWhenRegistered(call); // the secure account registers first
                } else {
                    Logger.w("Secure softphone not ready, call not placed");
                }
            }
            return;
        }
        if (call.originCode == 513) {
            // a contact's voicemail box: the platform gives the number that reaches it
            OpenNumber.fetchVoicemailService(context, call.displayedNumber);
            return;
        }
        UserProfile profile = UserProfile.getCurrent();
        boolean gsmAllowed = profile == null || profile.isGSMAllowed;
        boolean cellular = ConnectivityReceiver.isCellularNetwork();
        ConnectivityReceiver.DataNetworkState network = ConnectivityReceiver.getDataNetworkState();
        boolean softphonePreferred = (network.isWifi && Settings.isPreferedSoftphoneOnWifi(context))
                || (network.is4G && Settings.isPreferedSoftphoneOn4G(context));
        if ((softphonePreferred || !gsmAllowed || !cellular) && controls.placeSoftphoneCall(call)) {
            return;
        }
        if (!gsmAllowed || !cellular || Settings.isGSMCallBackActivated(context)) {
            controls.platformMakeCall(call);
            return;
        }
        makeNativeCall(call);
    }

    /** A call by the phone's own dialler (CALL_PHONE), or the dialler filled in without it. */
    public void makeNativeCall(CallLocal call) {
        if (call == null || TextUtils.isEmpty(call.displayedNumber)) return;
        Context context = App.getAppContext();
        boolean canCall = Permission.checkPhonePermission(context);
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(call.displayedNumber)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.e("Cannot start the native call", e);
        }
    }

    /** A push announces a softphone call: register the (secure) account so that it can arrive. */
    public void receiveNotificationIncomingCall(boolean secure) {
        PhoneControls.getInstance().startSoftphone(secure);
    }

    /** Secure (E2EE) softphone calls are possible: the account exists, the user may use it, data is up. */
    public boolean canSecureCall() {
        Context context = App.getAppContext();
        Credentials.SoftphoneCredentials cred = new Credentials().getSoftphoneCredentials(context);
        if (cred == null || TextUtils.isEmpty(cred.E2EE_registerId) || TextUtils.isEmpty(cred.E2EE_devicePassword)) {
            return false;
        }
        UserProfile profile = UserProfile.getCurrent();
        return (profile == null || profile.isSoftphoneSecureAllowed) && ConnectivityReceiver.isDataNetworkConnected();
    }
}
