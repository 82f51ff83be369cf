package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.ProfileFragment;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity containing all available information related to a contact
 */
public class ProfileActivity extends AvatarActivity {
    // Information used to present the profile, passed in the start intent
    public static final String CONTACT_DATA = "CONTACT_DATA";
    /**
     * Extra holding the REST URI to fetch when no contact object is passed.
     */
    public static final String CONTACT_URI	= "CONTACT_URI";

    // Contact URI used to fetch data from the server
    private String	contactURI	= null;

    // Contact details
    private Contact	        mContactData = null;

    // Contact kept across pause / resume, keyed by the activity hash code
    private HashMap<Integer, Contact> contactMap = new HashMap<>();

    /**
     * Exactly one source is used: a passed Contact first, otherwise the URI fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity requires a custom toolbar to be initialized (action bar)
	    setContentView(R.layout.activity_profile);
	    Ui.setupToolBar(this, R.id.toolbar_subpage);
	    Ui.setToolbarTitle(this, R.string.title_fragment_contact_details);

	    // Extract information from activity start intent
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
		    // Extract the contact data from the Intent
		    mContactData = (Contact) extras.getSerializable(CONTACT_DATA);
		    // Sticky post so a subscriber registering later still receives the contact; returning
		    // leaves contactURI null, which disables updates.
		    if (mContactData != null) {
			    // check first if contact data is available. In this case display
			    // contact details. Otherwise must fetch then from the server.
			    EventBus.getDefault().postSticky(mContactData);
			    return;
		    }

		    // extract Contact Restful URI for requesting data to the server
		    this.contactURI = extras.getString(CONTACT_URI);
		    if (contactURI != null) {
			    // The fetched contact arrives through onMessageEvent(Contact).
			    Contact.fetch(this, contactURI, true);

			    // Toolbar title for a contact fetched from the server
			    Ui.setToolbarTitle(this, R.string.title_activity_profile);
		    }
	    }
    }

	/**
	 * When activity regains focus, ensure to display everything that has already been collected
	 */
	@Override
	public void onResume() {
		// On the first resume the map holds nothing; the null is logged and ignored.
		super.onResume();

		// If contact data was collected before, just display them again
		handleContactData(contactMap.get(hashCode()));
	}

	@Override
	public void onPause() {
		// The map is an instance field keyed by this activity's own hash code, so it holds at most
		// one entry.
		super.onPause();

		// Save current contact in case onResume is called
		contactMap.put(hashCode(), mContactData);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clear saved contact data
		contactMap.clear();
	}

    /**
     * Event called when user has selected a new avatar. Update avatar once it is locally saved
     * @param data	Avatar update event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvatarUtils.AvatarUpdated data) {
	    Logger.d("RCV Avatar updated");

        // Only the user's own profile is refetched after an avatar change.
        if(mContactData != null && UserProfile.isMyself(mContactData.contactId))
            Contact.fetch(this, mContactData.restUri, false);
    }

    /**
     * Contact information successfully retrieved from server, pass it to the fragment
     * @param contact	Contact fetched from the server
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        handleContactData(contact);
    }

    /**
     * Display contact details in activity or its associated fragment
     * @param contact
     */
	private void handleContactData(Contact contact) {
		if(contact == null) {
			Logger.w("RCV contact null!");
			return;
		}

		mContactData = contact;

		// Without the profile root view the layout is set again; otherwise the existing fragment
		// is refreshed.
		if (findViewById(R.id.activity_profile) == null) {
			try {
				setContentView(R.layout.activity_profile);
				Ui.setupToolBar(this, R.id.toolbar_subpage);
			} catch (Exception  e) {
				Logger.e("Trying to display profile fragment", e);
			}
		} else {
			ProfileFragment f = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_profile);

			if (f != null && f.isAdded()) {
				// If fragment exists, update its data
				f.reloadData(mContactData, isUpdateAllowed());
			}
		}
	}

    public Contact getContactData() {
        return mContactData;
    }

    /**
     * Allow profile data to be updated only on distant contact i.e. when retrieving data from server
     * In this case, the contact URI should have been provided
     * @return	Flag indicating current profile can be updated
     */
	public boolean isUpdateAllowed() {
		// True only when the activity was opened with a contact URI.
		return contactURI != null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AvatarUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AvatarUtils handles the result before the base class.
		AvatarUtils.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		Contact.destroy(this);
	}
}
