/*
 * Loads the user's groups from the configuration REST endpoint, keeps only ACD groups, counts
 * those where the user is an active member and posts the result as a sticky EventBus event. fetch
 * first makes sure the realtime listener "GroupsL" is installed. Its success or failure callback
 * then runs getData, which sends the listener name as a header only after a successful install.
 * The parsed object is cached in the static instance, and later fetch calls re-post it without a
 * request unless a refresh is asked for.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The class holding all the groups.
 */
public class Groups {

	private static final String URL_GROUPS = ConstsRest.V2_BASE_CONFIG.concat("Group"); ;

	/**
	 * Last fetched groups, instantiated by the GSON parser.
	 */
	private static Groups instance = null;

	public int count = 0;
	public GroupSummary[] results = new GroupSummary[0];
	
	/**
	 * Number of Acd group active for the user.
	 */
	public int countGroupsActive = 0;

	private		final static String			GROUP_TYPE_ACD =			"ACDGroup";
	/**
	 * Contains the summary of a group.It holds all the information needed for the group view.
	 *
	 */
	public class GroupSummary {
		public boolean active;
		public String groupType;
		public String label;
		public int nbClientsInQueue;
		public int nbInPauseOperators;
		public int nbInSyndicalPauseOperators;
		public int nbLoggedOperators;
		public int nbOperators;
		public String urlPhoto;
		public boolean activeMember;
		public String restUri_GroupInfo;

		/**
		 * Login or logout the current operator.
		 */
		public void switchLoginOperator(final Context context) {
			// An active member is logged out and any other operator is logged in, so the path ends
			// in "/logoutUser" when activeMember is true and "/loginUser" otherwise.
			final String url = "/restletrouter/".concat(this.restUri_GroupInfo).concat(this.activeMember ? "/logoutUser" : "/loginUser");

			RestClient.getInstance().executePost(context, url, null, (String) null, new RestCallback() {

				@Override
				public void onSuccess(Reader response) {
					super.onSuccess(response);
				}

				@Override
				public void onError(Exception exception) {
					// Failures are only logged, and activeMember is not changed here in either
					// case.
					Logger.w("Unexpected error on group login/logout operator.");
				}
			});
		}

	}

	private static void getData(final Context context, boolean registerListener) {
		Map<String, String> headers = null;
		if (registerListener) {
			headers = new HashMap<String, String>();
			headers.put("listenerName", "GroupsL");
		}
		
		RestClient.getInstance().executeGet(context, URL_GROUPS, headers, new RestCallback() {
			@Override
			public void onSuccess(Reader response) {
				String body = null;
				try {
					body = Strings.getStringFromReader(response);
					
					Gson gson = new Gson();
					// Gson returns null for an empty body; the next check replaces that with an
					// empty Groups so subscribers still get an event.
					Groups o = gson.fromJson(body, Groups.class);
					
					if (o == null) {
						Logger.i("Groups is null. Unexpected. Response body [" + body + "] ");
						o = new Groups();
					}
					
					if (o.count > 0) {
						List<GroupSummary> groupsToRemove = new LinkedList<>(Arrays.asList(o.results)); //can't remove elements from rest response array -> need a LinkedList instance

						// Iterates the parsed array while removing from the copy. Example: results
						// of an active ACD group, a group of another type and an inactive ACD
						// group leave two entries and countGroupsActive 1. A null groupType is
						// also removed.
						for (GroupSummary gs : o.results) {
							if (!GROUP_TYPE_ACD.equals(gs.groupType)) {
								groupsToRemove.remove(gs);
							} else if (gs.activeMember) o.countGroupsActive++;
						}
						
						// The array is replaced only when at least one non-ACD group was removed.
						if (groupsToRemove.size() < o.results.length) {
							o.results = groupsToRemove.toArray(new GroupSummary[0]);
						}
					}
					
					instance = o;

					EventBus.getDefault().postSticky(instance);
				}
				catch (Exception e) {
					// A read or parse failure still stores a non-null, empty Groups and posts it
					// to subscribers.
					Logger.i("Unexpected error retrieving groups. body [" + body + "] error :" + e.getMessage());
					instance = new Groups();
					EventBus.getDefault().postSticky(instance);
				}
			}
		});
	}


	public static void fetch(final Context context, final boolean refresh) {
		final App app = (App)context.getApplicationContext();
		final RealtimeListeners realtime = app.getRealtimeListeners();

		// There are three cases. With no ready listener, one is installed and the fetch runs from
		// its callback. With a ready listener and either refresh or no cache, the data is fetched
		// again. Otherwise the cached instance is re-posted.
		if (!realtime.isListenerReady("GroupsL")) {
			realtime.addListener("GroupsL", new RealtimeListeners.RTCallback() {								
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
			EventBus.getDefault().postSticky(instance);
		}
	}
	
	/**
	 * Removes the "GroupsL" listener. A failed removal is only logged, and the cached instance is
	 * kept.
	 */
	public static void destroyRealtime(Context context) {
		App app = (App)context.getApplicationContext();
		app.getRealtimeListeners().removeListener("GroupsL", new RealtimeListeners.RTCallback() {
			@Override public void realtimeSuccess(String listenerName) { }
			@Override public void realtimeFailed(String listenerName, String reason) {
				Logger.d("Realtime Groups not correctly removed");
			}
		});
	}
}
