package com.galvevik.vera.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LanguagesIVR {

	private static final String url = ConstsRest.V2_BASE_SERVICE.concat("IVRLanguage");
	private static Language[] langs = new Language[0];
	
	private LanguagesIVR() { }
	
	/**
	 * A request is made only on refresh or when nothing is cached. Every path posts langs as a
	 * non-sticky event, so a caller always gets an answer.
	 */
	public static void fetch(final Context context, final boolean refresh) {
		if (refresh || langs.length == 0) {
			Map<String, String> getParams = new HashMap<String, String>();
			// Sends the device language code, for example "fr".
			getParams.put("current", Locale.getDefault().getLanguage());

			RestClient.getInstance().executeGet(context, url, getParams, new RestCallback() {
				@Override
				public void onSuccess(Reader response) {
					Logger.d("Success");
					String body = null;
					try {
						body = Strings.getStringFromReader(response);
						Gson gson = new Gson();
						langs = gson.fromJson(body, Language[].class);

						// Posted from the main thread: the screen fetches in onCreate and registers in
						// onStart of the same main-thread turn, so the answer cannot come before it.
						Ui.runOnUiThread(context, () -> EventBus.getDefault().post(langs));
					}
					catch(Exception e) {
						Logger.w("Invalid Password policy " + body);
						Ui.runOnUiThread(context, () -> EventBus.getDefault().post(langs));
					}
				}			
				@Override
				public void onError(Exception exception) {
					Logger.w("Unexpected error retrieving the user policy");
					Ui.runOnUiThread(context, () -> EventBus.getDefault().post(langs));
				}
			});
		} else {
			// Deferred to a later main-thread turn, so a screen that fetches in onCreate has registered in onStart.
			new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(langs));
		}
	}
	
	public static class Language {
		
		public String code = null;
		public String label = null;
		public String labelCurrent = null;

		public Language()
		{

		}

		
	}



}
