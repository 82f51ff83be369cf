/*
 * Keeps the notification counters for missed calls, text messages, voicemails and group calls,
 * fetched from the history Notifications endpoint and posted as a sticky EventBus event. fetch
 * installs the realtime listener "historyLogL" when needed and runs getData from its callbacks, or
 * else reuses the cached static instance unless a refresh is asked for. After parsing, getData
 * zeroes unread text messages when Matrix is supported, and zeroes missed group calls unless smart
 * group history is on. Matrix unread messages and invites are separate static counters set by
 * callers.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Log {

	private static String	url = ConstsRest.V2_BASE_HISTORY.concat("Notifications");

	/**
	 * These counters are not part of the fetched JSON and are not counted in getMissedEventCount.
	 */
	private static	int							mtrxUnreadMessages = 0;
	private static	int							mtrxNewInvites = 0;

	
	private static Log instance = null;

	public int unreadMissedCalls = 0;
	public int missedGroupsCallsCount = 0;
	public int ongoingGroupsCallsCount = 0;
	public int unreadTextMessages = 0;
	public int unreadVoiceMails = 0;
	public boolean isGSMLastestUnreadMissedCall = false;
	
	private static void getData(final Context context, boolean registerListener) {
		UserProfile profile = UserProfile.getCurrent();
		// Without a current profile, nothing is requested and no event is posted.
		if (profile == null) {
			Logger.i("userProfile null. not executing the fetch log. wait for synch / white login done. ");
			return;
		}
		
		Map<String, String> headers = null;
		
		if (registerListener) {
			headers = new HashMap<String, String>();
			headers.put("listenerName", "historyLogL");
		}

		RestClient.getInstance().executeGet(context, url, headers, new RestCallback() {

			@Override
			public void onError(Exception exception) 
			{
				Logger.w("Error get Logs.");
				// On error an existing instance is kept; only when none exists is an empty one
				// posted through reset.
				if (instance == null) {
					reset();
				}
			}

			@Override
			public void onSuccess(Reader response) {
				String body = null;
				try {
					body = Strings.getStringFromReader(response);
					
					// An empty body leaves the cache and subscribers untouched.
					if (TextUtils.isEmpty(body)) {
						Logger.w("Unexpected error parsing Notifications. Empty response.");
						return;
					}
					Gson gson = new Gson();
					instance = gson.fromJson(body, Log.class);
					
					final UserProfile profile = UserProfile.getCurrent();
					// Example: 4 unread text messages from the server become 0 when the profile
					// supports Matrix. Otherwise the count is kept and a warning is logged.
					if (instance.unreadTextMessages > 0) {
						if (profile != null && profile.isMatrixSupported) {
							Logger.i("Discard Istra unread messages. Matrix enabled.");
							instance.unreadTextMessages = 0;
						} else {
							Logger.w("Instance user profile is null. This should never happen! IM = " + instance.unreadTextMessages);
						}
					}
					
					// Missed group calls count only when the profile has an extension with smart
					// group history enabled.
					if (instance.missedGroupsCallsCount > 0 && (profile == null || profile.extension == null || !profile.extension.isSmartGroupHistory)) {
						Logger.i("Discard Istra missed group calls. smartGroupHistory not activated.");
						instance.missedGroupsCallsCount = 0;
					}

					EventBus.getDefault().postSticky(instance);

				} catch (JsonSyntaxException e) {
					Logger.w("Unexpected error parsing Notifications. [" + body + "] " + e.getMessage());
				}
			}
		});
	}

	/**
	 * With reset the value replaces the total; otherwise it is added. Example: a total of 3, then
	 * (2, false) gives 5, then (0, true) gives 0.
	 */
	public static void setMtrxUnreadMessages(final int mtrxUnreadMsgs, final boolean reset) {
		if (reset) {
			mtrxUnreadMessages	=	mtrxUnreadMsgs;
		} else {
			mtrxUnreadMessages	+=	mtrxUnreadMsgs;
		}
		
		Logger.in(" " + mtrxUnreadMessages);
	}
	
	public static void setMtrxNewInvites(final int mtrxNewInvites, final boolean reset) {
		if (reset) {
			Log.mtrxNewInvites	=	mtrxNewInvites;
		} else {
			Log.mtrxNewInvites	+=	mtrxNewInvites;
		}
		
		Logger.in(" " + Log.mtrxNewInvites);
	}
	
	public static int getMrxUnreadMessages() {
		return mtrxUnreadMessages;
	}
	
	public static int getMtrxNewInvites() {
		return mtrxNewInvites;
	}

	public static void fetch(final Context context, final boolean refresh) {
		final App app = (App)context.getApplicationContext();
		final RealtimeListeners realtime = app.getRealtimeListeners();

		if (!realtime.isListenerReady("historyLogL")) {
			realtime.addListener("historyLogL", new RealtimeListeners.RTCallback() {								
				@Override
				public void realtimeSuccess(String listenerName) {
					getData(context, true);
				}
				
				@Override
				public void realtimeFailed(String listenerName, String reason) {
					Logger.w("Cannot install the realtime");
					getData(context, false);
				}
			});
			
		} else if (refresh || instance == null) {
			getData(context, true);

		} else {
			Logger.d("Return the current Log instance.");
			EventBus.getDefault().postSticky(instance);
		}
	}
	
	/**
	 * Replaces the cache with an all-zero Log and posts it.
	 */
	public static void reset() {
		instance = new Log();
		EventBus.getDefault().postSticky(instance);
	}

	/**
	 * Sums only missed calls, text messages and voicemails, so 2 + 0 + 1 gives 3. Group and Matrix
	 * counters are left out.
	 */
	public int getMissedEventCount() {
		return this.unreadMissedCalls + this.unreadTextMessages + this.unreadVoiceMails;
	}
}
