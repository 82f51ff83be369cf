/*
 * Runs the contacts screen: a pager fragment tagged "list" shows the contact lists, and a search
 * fragment tagged "search" is laid over it while the search action is open. Results arrive as
 * EventBus events. Each handler finds the fragments by tag and sends the data to the search
 * fragment when it exists, otherwise to the pager. When the launch extras carry a true pickable
 * flag they are kept in pickableBundle, passed on to the details and dial screens, and change how
 * the toolbar title is drawn until checkPickableBundle finds the referenced call gone. searchQuery
 * does nothing until searchActionExpand has created the search fragment.
 */
package com.galvevik.vera.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galvevik.vera.R;
import com.galvevik.vera.core.CallContactShower;
import com.galvevik.vera.core.ContactShower;
import com.galvevik.vera.core.LocalContactsFinder;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.fragments.ContactsFragment;
import com.galvevik.vera.fragments.ContactsPagerFragment;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.CallDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Display contacts and everything related with.
 * <p>
 * Contacts are shown in a pager fragment. A second fragment is displayed
 * on top of it to show search results.
 */
public class ContactsActivity extends BaseActivity {

	/**
	 * Tag under which showPagerFragment registers the pager, so getContactsPagerFragment can find
	 * it again.
	 */
	private static String LIST_FRAGMENT_TAG = "list";

	/**
	 * Whether a fragment exists under this tag is what every handler uses to decide that search
	 * mode is active.
	 */
	private static String SEARCH_CONTACTS_FRAGMENT_TAG = "search";

	public static final String CONTACT_URI_TAG = "CONTACT_URI";

	/**
	 * Boolean extra; only when it is true are the launch extras kept as pickableBundle.
	 */
	public static final String PICKABLE_CONTACT_TAG = "PICKABLE_CONTACT";

	public static final String PICKABLE_DISPLAY_TAG = "PICKABLE_DATA";

	/**
	 * Extra holding the id that checkPickableBundle and DialActivity look up in CallState.
	 */
	public static final String PICKABLE_CALLID_TAG = "PICKABLE_CALLID";

	/**
	 * Extra whose value selects one of the three action strings below.
	 */
	public static final String PICKABLE_ACTION_TAG = "PICKABLE_ACTION";

	public static final String PICKABLE_ACTION_ADD_PARTY = "addParty";

	public static final String PICKABLE_ACTION_REDIRECT = "redirect";

	public static final String PICKABLE_ACTION_NEW_CALL = "new_call";

	/**
	 * Launch extras in pick mode, null in normal browsing. It is handed to the details and dial
	 * screens and reset to null once its call no longer exists.
	 */
	public Bundle pickableBundle = null;

	/**
	 * Last query sent to the server, used to skip repeats. It is reset to "" on expand so the
	 * first query after reopening search is always sent.
	 */
	private String previousQuery = "";

	// Contacts Loader
	public LocalContactsFinder mLocalContactsFinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts);
		Ui.setupToolBar(this, R.id.toolbar_subpage);
		Ui.setupToolBarBackArrowVisible(this, false);

		if(ContextCompat.checkSelfPermission(App.getAppContext(),
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ) {
			// The finder is created only if READ_CONTACTS is already granted at creation, so it
			// stays null otherwise.
			mLocalContactsFinder = new LocalContactsFinder();
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Extras whose pickable flag is false or missing leave pickableBundle null.
			pickableBundle = !bundle.getBoolean(PICKABLE_CONTACT_TAG, false)
					? null
					: bundle;
		}

		// The pager transaction uses commit(), so it runs later; until then
		// getContactsPagerFragment returns null.
		showPagerFragment();
	}

	@Override
	protected void onStart() {
		super.onStart();
		UserProfile.fetch(this, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_contacts, menu);
		// While searching, the dial item is hidden. Otherwise, a pager with a non-empty query gets
		// focus back on its search field.
		MenuItem item = menu.findItem(R.id.dial);
		if (getSearchContactsFragment() != null) {
			item.setVisible(false);
		} else if (getContactsPagerFragment() != null){
			setTitle(R.string.title_fragment_contacts);
			if (!TextUtils.isEmpty(getContactsPagerFragment().getQuery()))
				getContactsPagerFragment().getSearchFocus();
		}
		return true;
	}

	public void searchQuery(String query) {
		Logger.d("Ask for a search " + query + " / " + previousQuery);
		final ContactsFragment searchContactsFragment = getSearchContactsFragment();
		if (searchContactsFragment == null)
			return;

		// An empty query clears the list and records "" as the previous query, so typing the old
		// query again is not dropped as a repeat.
		if (TextUtils.isEmpty(query)) {
			// If empty, clear results
			previousQuery = query;
			Ui.runOnUiThread(getBaseContext(), new Runnable() {
				@Override
				public void run() {
					searchContactsFragment.clearAdapter();
					searchContactsFragment.showNoResultMessage();
				}
			});
			return;
		}

		// Anti flickering code.
		if (query.equals(previousQuery))
			return;

		// The result comes back later as a Contacts event, handled by onMessageEvent(Contacts).
		previousQuery = query;
		Contacts.fetchSearch(this, query);
	}

	public void searchActionExpand() {
		// Committing a fragment transaction after the activity state is saved throws, so nothing
		// is changed while in background, finishing or destroyed.
		if (LifeCycleFactory.isAppBackground() || isFinishing() || isDestroyed())
			return;
		previousQuery = "";
		// The tabs and pager are hidden and the search container is shown in their place.
		findViewById(R.id.tab_layout).setVisibility(View.GONE);
		findViewById(R.id.pager).setVisibility(View.GONE);
		findViewById(R.id.content_fragment_search).setVisibility(View.VISIBLE);
		// Here, it is necessary to check if search fragment is already exist
		if (getSearchContactsFragment() == null) {
			// commitNow makes the new fragment findable by tag at once, so a searchQuery call
			// right after expanding reaches it.
			Fragment contactsFragment = new ContactsFragment();
			getSupportFragmentManager()
					// Add fragment above
					.beginTransaction()
					.add(R.id.content_fragment_search,
							contactsFragment, SEARCH_CONTACTS_FRAGMENT_TAG)
					.commitNow();
		}
		Ui.showSoftKeyboard(this);
	}

	public void searchActionCollapse() {
		// Remove the search fragment
		Fragment f = getSearchContactsFragment();
		// The search fragment is removed only when resumed; the container is hidden in every case.
		if (f != null && f.isResumed())
			getSupportFragmentManager()
					.beginTransaction()
					.remove(f)
					.commit();
		findViewById(R.id.content_fragment_search).setVisibility(View.GONE);
		findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.pager).setVisibility(View.VISIBLE);
		View view = findViewById(R.id.pager);
		if (view != null)
			Ui.hideSoftKeyboard(view);
		// The pager was hidden during the search, so its current page is refreshed on return.
		ContactsPagerFragment pager = getContactsPagerFragment();
		if (pager != null){
			pager.refreshCurrentFragment();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Contacts contacts) {
		ContactsFragment searchContactsFragment = getSearchContactsFragment();

		// On a failed fetch only the search fragment is cleared; the pager keeps its list.
		if (contacts.failedFetch) {
			if (searchContactsFragment != null) {
				searchContactsFragment.clearAdapter();
				searchContactsFragment.showNoResultMessage();
			}
			Logger.d("Contacts fetch failed!");
			return;
		}

		// If a search fragment is defined, update it.
		if (searchContactsFragment != null) {
			// A refresh with at least one contact replaces the search list. A refresh with count 0
			// falls through to the type check and then to the pager.
			if (contacts.isRefresh && contacts.count > 0) {
				// Refresh this list
				searchContactsFragment.refreshContacts(contacts);
				return;
			}

			// It is the result of the search filter
			if (contacts.typeRequest == Contacts.TYPE_SEARCH_ONALL) {
				// Search fragment has priority if defined
				if (contacts.count == 0) {
					searchContactsFragment.showNoResultMessage();
				} else {
					searchContactsFragment.updateContactList(contacts);
				}
				searchContactsFragment.setSearchText(getContactsPagerFragment() == null
						? ""
						: getContactsPagerFragment().getQuery()
				);
				return;
			}
		}

		// Every event not consumed above reaches the pager, for example list results when no
		// search is open.
		ContactsPagerFragment contactsPagerFragment = getContactsPagerFragment();
		if (contactsPagerFragment != null) {
			contactsPagerFragment.updateContactList(contacts);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Contacts.EventRealtimeActive eventRealtimeActive) {
		ContactsFragment searchContactsFragment = getSearchContactsFragment();
		if (searchContactsFragment != null) {
			// The realtime marker goes to the search fragment when present, otherwise to the
			// pager, never to both.
			searchContactsFragment.setLastRealTimeActive(eventRealtimeActive);
		} else {
			ContactsPagerFragment contactsPagerFragment = getContactsPagerFragment();
			if (contactsPagerFragment != null)
				contactsPagerFragment.setLastRealTimeActive(eventRealtimeActive);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(LocalContactsFinder.LocalContactsList localContacts) {
		Logger.d("RCV localContacts " + localContacts.size());
		ContactsFragment searchContactsFragment = getSearchContactsFragment();
		if (searchContactsFragment != null) {
			// The no-result message appears only when the local list is empty and the search
			// fragment has no items, so an empty local result never hides server results.
			if (localContacts.size() == 0 && !searchContactsFragment.hasItem())
				searchContactsFragment.showNoResultMessage();
			else
				searchContactsFragment.addLocalContacts(localContacts);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(VeraFirebaseMessagingService.ContactsUpdatedMessage message) {
		// The refresh targets the list in view: the search fragment first, else the pager's
		// current page.
		ContactsFragment contactsFragment = null;
		if (getSearchContactsFragment() != null) {
			contactsFragment = getSearchContactsFragment();
		} else if (getContactsPagerFragment() != null) {
			contactsFragment = getContactsPagerFragment().getCurrentFragment();
		}
		if (contactsFragment != null) {

			Contacts contactsCurrent = contactsFragment.getCurrentContacts();
			if (contactsCurrent == null) {
				// Should never happened
				Logger.w("WT? contacts should never be null");
				return;
			}

			// The shown contacts are requested again with the last realtime marker; the answer
			// returns as a Contacts event.
			Contacts.getRefresh(this, contactsCurrent, contactsFragment.getLastRealtimeActive());
		}
	}

	private ContactsPagerFragment getContactsPagerFragment() {
		return (ContactsPagerFragment)getSupportFragmentManager()
				.findFragmentByTag(LIST_FRAGMENT_TAG);
	}

	public ContactsFragment getSearchContactsFragment() {
		return (ContactsFragment)getSupportFragmentManager()
				.findFragmentByTag(SEARCH_CONTACTS_FRAGMENT_TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pickableBundle = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		ContactsFragment fragment = getSearchContactsFragment();
		if (fragment == null) {
			Logger.i("No fragment defined. ignore request permissions.");
			return;
		}

		// For each READ_CONTACTS entry that was granted, the pager's query is applied again to the
		// search fragment.
		if (requestCode == Permission.PERMISSIONS_REQUEST) {
			int length = permissions.length;
			for (int i = 0; i < length; i++) {
				if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						fragment.setSearchText(getContactsPagerFragment() == null
								? ""
								: getContactsPagerFragment().getQuery()
						);
					}
				}
			}
		}
	}

	/**
	 * In BACKGROUND mode this handler may run off the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(ContactShower.ShowDetailContactMessage message) {
		if (message.uriContact != null) {
			String contact = message.uriContact;
			// In pick mode the same pickableBundle is reused and changed, so the other detail key
			// is removed each time. For example, after opening a contact object and then a URI,
			// only CONTACT_URI remains.
			Bundle bundle = pickableBundle != null ? pickableBundle : new Bundle();
			bundle.remove("contactsData");
			bundle.putString(CONTACT_URI_TAG, contact);
			NavigateTo.contactDetailsActivity(this, bundle);
			return;
		}
		if (message.contact != null) {
			Bundle bundle = pickableBundle != null ? pickableBundle : new Bundle();
			bundle.remove(CONTACT_URI_TAG);
			bundle.putSerializable("contactsData", message.contact);
			NavigateTo.contactDetailsActivity(this, bundle);
			return;
		}
		// Reached only when the message has neither a URI nor a contact object; nothing is opened.
		Logger.w("Show detail contact. no uri, no contact object. Unexpected");
	}

	private void showPagerFragment() {
		Fragment currentFragment = new ContactsPagerFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.contentFragment, currentFragment, LIST_FRAGMENT_TAG)
				.commit();
		setTitle(R.string.title_fragment_contacts);
	}

	public void onDialClicked(View view) {
		// pickableBundle may be null here, in which case the dial screen opens in normal mode.
		NavigateTo.dialActivity(this, pickableBundle);
	}

	public void checkPickableBundle(int title) {
		// If CallState no longer holds the call named by PICKABLE_CALLID_TAG, pick mode ends.
		// pickableBundle is set to null before setTitle so the title takes the normal branch.
		if (pickableBundle != null) {
			String callId = pickableBundle.getString(PICKABLE_CALLID_TAG);
			Call call = CallState.initialize().getCall(callId);
			if (call == null) {
				pickableBundle = null;
				this.setTitle(title);
			}

		}
	}

	@Override
	public void setTitle(int titleResId) {
		// In normal mode the action label is hidden and the plain label shown. In pick mode the
		// bundle decides how the title is drawn.
		if (pickableBundle == null) {
			if (findViewById(R.id.label_action) != null)
				findViewById(R.id.label_action).setVisibility(View.GONE);
			findViewById(R.id.label).setVisibility(View.VISIBLE);
			Ui.setToolbarTitle(this, titleResId);
		} else {
			Ui.setToolbarTitleAction(this, pickableBundle, getResources().getString(titleResId));
		}
	}

	// Call Dialog
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CallContactShower.ShowCallDialogMessage message) {
		CallDialog.showCallDialog(this, message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CallContactShower.HideCallDialogMessage message) {
		CallDialog.hide();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MtrxRooms.NewRoomCreated newRoomCreated) {
		Logger.d("RCV NewRoomCreated");
		// The progress popup is hidden for both outcomes, before navigating or showing the error.
		PopupLoadInProgress.hide();
		if (!newRoomCreated.hasError) {
			NavigateTo.roomMessagesActivity(this, newRoomCreated.roomId);
		} else {
			Logger.d("room cannot be created.");
			ErrorManager.showPopup(
					App.getAppContext(),
					R.string.mtrx_error_generic,
					"",
					ErrorManager.ErrorLevel.ERROR
			);
		}
	}
}
