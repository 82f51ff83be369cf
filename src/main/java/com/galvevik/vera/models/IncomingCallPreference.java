/*
 * Chooses where incoming calls should ring, GSM ("G"), softphone ("S") or nowhere ("NONE"), and
 * posts the choice as JSON to the IncomingCallPreference service. The rules run in order, and each
 * may set the preference. A user barred from GSM gets a softphone choice when a data network is
 * connected, and NONE otherwise. An ongoing GSM or softphone call then forces that side. Only if
 * nothing is set yet are the settings, the cellular network and the stored softphone credentials
 * consulted. The strict flag is true only for the GSM-barred softphone choice and the ongoing-call
 * choices.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.listeners.NativeGSMCallListener;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;

public class IncomingCallPreference {

	private static final String PREF_GSM = "G";
	private static final String PREF_SOFTPHONE = "S";
	private static final String PREF_NOTHING = "NONE";
	private static final String TEMPLATE_JSON = "{\"preference\": \"%1$s\", \"strict\": false}";
	private static final String TEMPLATE_JSON_STRICT = "{\"preference\": \"%1$s\", \"strict\": true}";


	/**
	 * True only when the active network is connected, is of mobile type, mobile data is connected
	 * and the network type is LTE. A null context or no active network gives false.
	 */
	private static boolean is4G(Context context) {
		if (context == null) {
			Logger.w("Context is null. Unexpected. Cannot proceed.");
			return false;
		}

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean is4G=false;

		NetworkInfo networkInfo=cm.getActiveNetworkInfo();

		if (networkInfo == null) {
			Logger.i("No active network. No 4G!");
			return false;
		}
		
		if(NetworkInfo.State.CONNECTED==networkInfo.getState()
				&& networkInfo.getType()==ConnectivityManager.TYPE_MOBILE
				&& tm.getDataState()==TelephonyManager.DATA_CONNECTED)
		{
			is4G =	tm.getNetworkType()==TelephonyManager.NETWORK_TYPE_LTE;
		}
		return is4G;
	}

	/**
	 * True when the active network is Wi-Fi; no active network gives false.
	 */
	private static boolean isWifi(Context context)
	{
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo=cm.getActiveNetworkInfo();

		if (networkInfo == null) {
			Logger.i("No active network.");
			return false;
		}

		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void sendPreference(final Context context) {
		String url = ConstsRest.V2_BASE_SERVICE + "IncomingCallPreference"; 
		final ApplicationCapabilities capabilities = new ApplicationCapabilities(context);

		// Without the softphoneSettingsV2 capability, nothing is computed or sent.
		if (!capabilities.isSoftphoneSettingsV2Supported()) {
			Logger.w("Capability softphoneSettingsV2 is not supported. Should not receive notification about it. Discard");
			return;
		}

		boolean isWifi = isWifi(context);
		boolean is4G = is4G(context);
		Logger.i("isWifi ?" + isWifi + " is4G ?" + is4G);

		String template = null;
		String preference = null;
		final UserProfile userProfile = UserProfile.getCurrent();

		// With no current profile, GSM is treated as allowed.
		boolean isGsmAllowed = userProfile == null ? true : userProfile.isGSMAllowed;

		if (!isGsmAllowed) {
			if (ConnectivityReceiver.isDataNetworkConnected()) {
				preference = PREF_SOFTPHONE;
				template = TEMPLATE_JSON_STRICT;

			} else {
				Logger.w("Cannot receive any incoming call. No GSM allowed and no data network");
				preference = PREF_NOTHING;
				template = TEMPLATE_JSON;
			}
		}

		// An ongoing call overrides whatever the GSM check chose, and GSM is checked before the
		// softphone.
		if (NativeGSMCallListener.hasCallOngoing()) {
			Logger.i("Call GSM ongoing. Force incoming to GSM.");
			preference = PREF_GSM;
			template = TEMPLATE_JSON_STRICT;

		} else if (PhoneControls.getInstance().hasLocalCalls()) {
			Logger.i("Call Softphone ongoing. Force incoming to Softphone.");
			preference = PREF_SOFTPHONE;
			template = TEMPLATE_JSON_STRICT;
		}

		if (preference == null) {
			//Check preference set in settings
			if ((Settings.isPreferedSoftphoneOn4G(context) && is4G) || (Settings.isPreferedSoftphoneOnWifi(context) && isWifi)) {
				preference = PREF_SOFTPHONE;
				template = TEMPLATE_JSON;

			} else if (ConnectivityReceiver.isCellularNetwork()) {
				preference = PREF_GSM;
				template = TEMPLATE_JSON;

			} else {
				final Credentials credentials = new Credentials();
				final Credentials.SoftphoneCredentials soft = credentials.getSoftphoneCredentials(context.getApplicationContext());
				// The softphone is chosen here only when stored credentials have a device password
				// and a Wi-Fi or LTE connection is present. Otherwise preference stays null and
				// falls to NONE below.
				if (soft != null && !TextUtils.isEmpty(soft.devicePassword) && (isWifi || is4G)) {
					preference = PREF_SOFTPHONE;
					template = TEMPLATE_JSON;
				}
			}
		}

		if (preference == null) {
			Logger.w("Cannot receive any incoming call. no softphone and no cellular network");
			preference = PREF_NOTHING;
			template = TEMPLATE_JSON;
		}

		// Example: preference "G" with TEMPLATE_JSON_STRICT gives {"preference": "G", "strict":
		// true}.
		final String json = String.format(template, preference);
		RestClient.getInstance().executePost(context, url, null, json, new RestCallback(false) {
			@Override
			public void onSuccess(Reader response) {
				Logger.d("On success");
			}
			@Override
			public void onError(Exception exception) {
				// The outcome of the post is only logged here.
				Logger.w("Excpetion sending incoming call preference " + exception.getMessage());
			}
		});
	}
}
