package com.galvevik.vera.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.models.groupcalls.GroupCalls;
import com.galvevik.vera.models.groupcalls.GroupCallsDetail;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

/**
 * Class performing executeOpenNumber API single call.<br>
 * <br>
 * Each method starting with 'fetch' gets arguments to construct the textual representation of the wanted service.<br>
 * As the state of the service is a concern of the web server, this one is notified and respond accordingly by sending us a destination to call.<br>
 * If this fails in anyway (network error, service not registered...) then we do not proceed to the call.<br>
 *
 */
public class OpenNumber {

	/**
	 * These values go into the "service" field of the request body.
	 */
	private static final 	String				SERVICE_CALL_AS_GROUP = 		"CallAsGroup";
	private static final 	String				SERVICE_CALL_THIS_NUMBER = 		"CallThisNumber";
	private static final 	String				SERVICE_VMCONTACT = 			"Voicemail";
	private static final 	String				SERVICE_ZOOM_DIAL_IN_NUMBER =	"ZoomDialInNumber";

	
	/**
	 * Holder used to serialize the data to send as request.
	 */
	static class TemplateOpenNumber {
		/**
		 * Gson uses these field names as JSON keys, so renaming one changes the request. With
		 * default Gson a null callingGroupAddress is left out, for example
		 * {"service":"CallThisNumber","destination":"123"}.
		 */
		public final String service;
		public final String destination;
		public final String callingGroupAddress;

		TemplateOpenNumber(String service, String destination) {
			this.service = service;
			this.destination = destination;
			this.callingGroupAddress = null;
		}

		TemplateOpenNumber(String service, String destination, String callingGroupAddress) {
			this.service = service;
			this.destination = destination;
			this.callingGroupAddress = callingGroupAddress;
		}
	}

	static class TemplateZoomDialInNumber {
		public final String service;
		/**
		 * These serialize as the keys service, dialInNumber and conferenceId.
		 */
		public final String dialInNumber;
		public final String conferenceId;

		TemplateZoomDialInNumber(String service, String dialInNumber,
				String conferenceId) {
			this.service = service;
			this.dialInNumber = dialInNumber;
			this.conferenceId = conferenceId;
		}
	}

	/**
	 * Helper method which craft the OpenNumber request for a service requiring only the destination number.
	 */
	public static void fetchVoicemailService(final Context context, final String destination) {
		final TemplateOpenNumber template = new TemplateOpenNumber(SERVICE_VMCONTACT, destination);
		final Gson gson = new Gson();
		// The voicemail and phone-number requests end in a native call. Call-as-group and Zoom
		// requests go through CallMaker.makeCall.
		fetch(context, gson.toJson(template), callbackNativeCall);
	}

	public static void fetchPhoneNumber(final Context context, final String destination) {
		final TemplateOpenNumber template = new TemplateOpenNumber(SERVICE_CALL_THIS_NUMBER, destination);
		final Gson gson = new Gson();
		fetch(context, gson.toJson(template), callbackNativeCall);
	}
	
	public static void fetchCallAsGroup(final Context context, final GroupCalls.Summary summary) {
		// The E164 form is preferred, with remoteNumber used when it is empty.
		final String destination 	= TextUtils.isEmpty(summary.remoteNumberE164)	? summary.remoteNumber : summary.remoteNumberE164;
		final String groupAddress = 	summary.groupAddressNumber;
		fetchCallAsGroup(context, groupAddress, destination);
	}

	public static void fetchCallAsGroup(final Context context, final GroupCallsDetail detail) {
		final String destination	= TextUtils.isEmpty(detail.remoteNumberE164)	? detail.remoteNumber : detail.remoteNumberE164;
		final String groupAddress	= detail.groupAddressNumber;
		fetchCallAsGroup(context, groupAddress, destination);
	}
		
	private static void fetchCallAsGroup(final Context context, final String groupAddress, final String destination) {
		
		// Both values are required. Without them a warning popup is shown and no request is sent.
		if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(groupAddress)) {
			Logger.w("WT? destination or group address is empty! " + destination + " " + groupAddress);
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}
		
		// The whole destination must match Patterns.PHONE, because matches() rather than find() is
		// used.
		if (!android.util.Patterns.PHONE.matcher(destination).matches()) {
			Logger.w("Cannot execute this call. The destination is not a valid phone number " + destination);
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}

		final TemplateOpenNumber template = new TemplateOpenNumber(SERVICE_CALL_AS_GROUP, destination, groupAddress);
		final Gson gson = new Gson();
		fetch(context, gson.toJson(template), callbackNaturalCall);
	}
	
	public static void fetchZoomDialInService(final Context context, final String dialIn, final String conferenceId) {
		final OpenNumber.TemplateZoomDialInNumber template = new OpenNumber.TemplateZoomDialInNumber(SERVICE_ZOOM_DIAL_IN_NUMBER, dialIn, conferenceId);
		final Gson gson = new Gson();
		fetch(context, gson.toJson(template), callbackNaturalCall);
	}

	/**
	 * Calls the Rest service and implements the required data structure to receive the response safely.
	 */
	private static void fetch(final Context context, final String requestData, final RestCallback callback) {
		final String url = ConstsRest.V2_BASE_SERVICE + "openNumber";
		// The application context is used for the request. A null context returns with no popup.
		final Context ctx = context == null ? null : context.getApplicationContext();
		if (ctx == null) {
			Logger.w("Unexpected error. Context is null. this should never happen. Cannot popup any message.");
			return;
		}

		// execute the request
		RestClient.getInstance().executePost(ctx, url, null, requestData, callback);
	}

	/**
	 * The handler when the callback contract receives the response. Places a native call.
	 */
	private static RestCallback callbackNativeCall = new RestCallback(true) {
		@Override
		public void onSuccess(Reader response) {
			// One callback instance is shared by every request. A null response object or an empty
			// numberToCall shows the error popup and places no call.
			final OpenNumber openNumber = new Gson().fromJson(response, OpenNumber.class);
			final String destination = openNumber != null ? openNumber.numberToCall : null;
			if (!TextUtils.isEmpty(destination)) {
				final CallLocal call = CallLocal.createOutgoingCall(destination, 511, null, false);
				CallMaker.getInstance().makeNativeCall(call);

			} else {
				ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			}
		}

		@Override
		public void onError(Exception exception) {
			// A failed request always shows the popup, so the user is told that no call was
			// placed.
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			Logger.w("OpenNumber failed" + exception.getMessage());
		}
	};

	/**
	 * The handler when the callback contract receives the response. Places a call through the call maker.
	 */
	private static RestCallback callbackNaturalCall = new RestCallback(true) {
		@Override
		public void onSuccess(Reader response) {
			// This does the same as callbackNativeCall, except the call is placed through makeCall
			// rather than makeNativeCall.
			final OpenNumber openNumber = new Gson().fromJson(response, OpenNumber.class);
			final String destination = openNumber != null ? openNumber.numberToCall : null;
			if (!TextUtils.isEmpty(destination)) {
				final CallLocal call = CallLocal.createOutgoingCall(destination, 511, null, false);
				CallMaker.getInstance().makeCall(call);

			} else {
				ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			}
		}

		@Override
		public void onError(Exception exception) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			Logger.w("OpenNumber failed" + exception.getMessage());
		}
	};
	
	/**
	 * The destination to call as returned by the webservice server.
	 */
	public String numberToCall = null;
}
