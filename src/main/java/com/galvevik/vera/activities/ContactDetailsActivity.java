/*
 * Shows one contact's details and the actions that can be taken on it. onResume either posts a
 * Contact passed in the intent, posts a contact built from an external id, or starts Contact.fetch
 * with a URI; the Contact subscriber then hands the contact to handleContactData, which fills the
 * header, presence, substitute, favorite and VIP controls, import or sync panel, action buttons
 * and phone rows. Sticky CallState events are stored in currentCallState and refresh the phone
 * rows and the secure-call button once a contact and adapter exist. Click handlers start calls
 * through CallMaker, send PUT requests through RestClient, or ask the Contact to change
 * substitutes, and checkboxes are flipped back when those requests report errors.
 */
package com.galvevik.vera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.PhoneArrayAdapter;
import com.galvevik.vera.core.CallContactShower;
import com.galvevik.vera.core.LocalContactsFinder;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.CallDialog;
import com.galvevik.vera.views.ProfileStateImageView;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact details screen.
 */
public class ContactDetailsActivity extends BaseActivity {

    // *********
    // Constants
    // *********

    public static final String CONTACT_DATA = "contactsData";

    // *********
    // Variables
    // *********

    public Bundle pickableBundle = null;

    // Contact being displayed
    private Contact mContactData;

    // Adapter containing phones list
    private PhoneArrayAdapter mPhoneAdapter;

    // Current call state, null until one is received
    private CallState currentCallState;

    /**
     * Filled from the sticky UserProfile event and compared with each ongoing call's
     * displayedNumber in the secure-call and voicemail handlers, to detect a call that is already
     * going to that number.
     */
    private String mEnterpriseVM = "";

    // Contact saved in onPause and restored in onResume
    private HashMap<Integer, Contact> contactMap = new HashMap<>();

    // ===========================================================
    // Activity startup
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        // The layout must be set before the toolbar setup and initView, because both look up views
        // inside it.
        setContentView(R.layout.activity_contact_details);

        // Setup action bar
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_fragment_contact_details);

        // Content stays hidden behind the dot loader until handleContactData receives a contact
        // with an alias.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the screen comes back after onPause, the contact stored under this activity's
        // hashCode is drawn again at once; handleContactData returns early if that entry is null.
        if (contactMap.size() != 0) {
            Contact contactResumed = contactMap.get(hashCode());
            handleContactData(contactResumed);
        }

        // The extras are read on every resume, not only the first, so the contact is posted or
        // fetched again each time the screen returns to the foreground.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The bundle is kept only when PICKABLE_CONTACT is true; it is later passed to
            // PhoneArrayAdapter and checked by the CallState subscriber.
            pickableBundle = bundle.getBoolean("PICKABLE_CONTACT", false) ? bundle : null;
            if (pickableBundle != null) {
                String message = getResources().getString(R.string.title_fragment_contact_details);
                Ui.setToolbarTitleAction(this, pickableBundle, message);
            }

            // If a _Contact_ has been passed, use it
            Contact newCon = (Contact) bundle.getSerializable(CONTACT_DATA);
            // Posting the contact, rather than calling handleContactData directly, sends it
            // through the main-thread Contact subscriber; the return skips the URI branch.
            if (newCon != null) {
                EventBus.getDefault().post(newCon);
                return;
            }

            // otherwise use what ever uri has been passed to fetch new contact
            String contactUri = bundle.getString("CONTACT_URI");
            if (contactUri != null) {
                if (contactUri.startsWith("EXTERNAL_CONTACT")) {
                    // The id is the piece after the first slash, so "EXTERNAL_CONTACT/abc" gives
                    // "abc"; any later segments are dropped.
                    String externalContactId = contactUri.split("/")[1];
                    Contact c = Contact.createFakeExternalContact(externalContactId);
                    EventBus.getDefault().post(c);
                } else {
                    // fetch the contact from its URI
                    Contact.fetch(this, contactUri, true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shown contact is stored under this activity's own hashCode, and onResume draws it
        // again from there.
        contactMap.put(hashCode(), mContactData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping these references in onDestroy leaves no contact, adapter or call state attached
        // to a destroyed screen.
        pickableBundle = null;
        mContactData = null;
        mPhoneAdapter = null;
        currentCallState = null;
        contactMap.clear();
    }


    // Hide content views until the contact is loaded
    private void initView() {
        // INVISIBLE rather than GONE keeps the space for these controls, so the header layout does
        // not shift when handleContactData shows them.
        findViewById(R.id.favorite_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.vip_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.profile_pic_info).setVisibility(View.INVISIBLE);

        // Hide components we don't want visible before content load
        findViewById(R.id.line).setVisibility(View.INVISIBLE);
        // Show loading animation until content load
        findViewById(R.id.dot_loader).setVisibility(View.VISIBLE);
    }

    // ===========================================================
    // Messages events
    // ===========================================================

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile profile) {
        // Sticky, so the most recent profile already posted is delivered too, and the enterprise
        // voicemail number is known before any call button is pressed.
        mEnterpriseVM = profile.ent.enterpriseVM;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.ShowCallDialogMessage msg) {
        CallDialog.showCallDialog(this, msg);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.HideCallDialogMessage msg) {
        // Hide current pop up view
        CallDialog.hide();
    }

    // Do something on Contact fetch error
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact.Error error) {
        // do something custom depending on the error type
        switch (error.type) {
            // For these two error types, the spinner shown by onSubstituteClick is stopped and the
            // checkbox is reset from the contact's stored substitute flag, which undoes the toggle
            // made in the click handler.
            case 10:
            case 15:
                // Change back the enabled or disabled state of the button
                showLoadingSubstitute(false);
                CheckBox cb = findViewById(R.id.substitute_button);
                cb.setChecked(mContactData.isMySubstitute());
                break;
            default:
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contactData) {
        handleContactData(contactData);
    }

    /**
     * The shown contact is fetched again only when one is loaded and has a restUri; otherwise the
     * push is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VeraFirebaseMessagingService.ContactUpdatedMessage message) {
        // The ContactL push (the listener installed by the fetch): the shown contact is fetched again.
        if (mContactData != null && mContactData.restUri != null) Contact.fetch(this, mContactData.restUri, true);
    }

    // Add data to views
    private void handleContactData(Contact contactData) {
        // A contact without an alias cannot be classified as local, internal or IUser, so it is
        // ignored and the screen keeps whatever it showed before.
        if (contactData == null || contactData.alias == null) {
            return;
        }

        mContactData = contactData;

        boolean isImportContactSupported = new ApplicationCapabilities(this).isContactImportSupported();
        // The alias decides every visibility choice below: isInternal covers both IUser and
        // UserContact, while isLocal is true only for LocalContact.
        final boolean isLocal = "LocalContact".equals(mContactData.alias);
        final boolean isInternal = "IUser".equals(mContactData.alias) || "UserContact".equals(mContactData.alias);
        final boolean isShared = "shared".equals(mContactData.visibility);

        // Stop loading indicator
        showProfilePictureLoading(false);
        // The loader is removed only here, so it keeps spinning until a contact with an alias
        // arrives.
        findViewById(R.id.dot_loader).setVisibility(View.GONE);
        // Show loaded views
        findViewById(R.id.line).setVisibility(View.VISIBLE);

        TextView tv = this.findViewById(R.id.name);
        tv.setText(mContactData.displayName);
        // The secret icon needs both a publicInfo and its isHidden flag; a contact without
        // publicInfo never shows it.
        findViewById(R.id.secret_icon).setVisibility(mContactData.publicInfo != null
                && mContactData.publicInfo.isHidden ? View.VISIBLE: View.GONE);

        // Show Presence if it is not a local or user contact with publicInfo
        if (!"UserContact".equals(mContactData.alias) && !isLocal && mContactData.publicInfo != null) {
            // Presence is drawn only when publicInfo exists and the alias is neither LocalContact
            // nor UserContact.
            setupLayoutPresenceState();
        }

        // Find public info
        final ImageView profile_image = findViewById(R.id.profile_image);
        if (mContactData.publicInfo != null && mContactData.publicInfo.urlPhoto != null) {
            Ui.setImageView(this, profile_image, mContactData.publicInfo.urlPhoto);
        } else {
            // Contacts without publicInfo or without a photo URL get the placeholder, which also
            // replaces a photo left over from a contact shown earlier.
            profile_image.setImageDrawable(getResources().getDrawable(R.drawable.profile_placeholder, getTheme()));
        }

        // Show profile detail screen if it is an IUser contact
        if ("IUser".equals(mContactData.alias)) {
            // Only IUser contacts get a photo that opens the profile screen, together with the
            // info marker.
            showProfileDetail(profile_image);
            findViewById(R.id.profile_pic_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.profile_pic_info).setVisibility(View.INVISIBLE);
        }

        // A spinner left running by onSubstituteClick is cleared before the checkbox is reset from
        // the new contact data.
        showLoadingSubstitute(false);
        setupLayoutSubstitute();
        setupFavoriteAndVipLayout(isInternal, isShared);

        // Need to check if it is a local or internal contact
        if (isImportContactSupported) {
            // A LocalContact is offered import; an imported contact may be offered sync; any other
            // contact leaves both panels as they were.
            if (isLocal) {
                setupLayoutImportContact(true);
            } else if (mContactData.isLocalContactImported()) {
                setupLayoutImportContact(false);
            }
        }


        // The phone list is built last, and setupPhoneAdapter applies any call state that arrived
        // before the contact did.
        setupButtonsView();
        setupPhoneAdapter();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated newRoom) {
        Logger.d("RCV NewRoomCreated");
        // Closes the progress popup opened by startMtrDirectChat, whether the room was created or
        // not.
        PopupLoadInProgress.hide();
        if (newRoom.hasError){
            Logger.d("room cannot be created.");
            ErrorManager.showPopup(App.getAppContext(),R.string.mtrx_error_generic,"",ErrorManager.ErrorLevel.ERROR);
        } else {
            // If success
            NavigateTo.roomMessagesActivity(this, newRoom.roomId);
        }

    }

    // Finds availability
    private void setupLayoutPresenceState() {
        String availabilityText = Strings.getPresenceStateLabel(this, mContactData.publicInfo.presenceState);
        TextView availability = findViewById(R.id.availability);
        // Presence is worked out from the same raw value twice, once for the label and once for
        // the color; the label is hidden only for AVAILABLE.
        if (Strings.getPresenceState(mContactData.publicInfo.presenceState).equals(Strings.PresenceState.AVAILABLE)) {
            availability.setVisibility(View.GONE);
        } else {
            availability.setText(availabilityText);
            availability.setVisibility(View.VISIBLE);
        }

        ProfileStateImageView color = findViewById(R.id.profile_color);
        Strings.PresenceState presenceState = Strings.getPresenceState(mContactData.publicInfo.presenceState);

        availability.setTextColor(PresenceStateToColorConverter.getColorResource(this, presenceState));
        color.setState(presenceState);

        TextView customStatus = findViewById(R.id.custom_status);
        // The custom status view is shown whenever this method runs, even if customPresenceState
        // is empty.
        customStatus.setText(mContactData.publicInfo.customPresenceState);
        customStatus.setVisibility(View.VISIBLE);

        TextView nextStateTextView = findViewById(R.id.next_status);
        String nextStateTime = Strings.getNextPresenceStateTimeString(this, mContactData.nextCalendarPresenceState, mContactData.timeNextCalendarPresenceState);

        // The helper returns the no-events text when nothing is scheduled; that exact string hides
        // the line instead of being shown.
        if(!nextStateTime.equals(getString(R.string.text_nextPresenceState_NO_EVENTS))) {
            nextStateTextView.setText(nextStateTime);
            nextStateTextView.setVisibility(View.VISIBLE);
        } else {
            nextStateTextView.setVisibility(View.GONE);
        }
    }

    private void setupLayoutSubstitute() {
        // set checked state
        CheckBox cb = findViewById(R.id.substitute_button);
        // The checkbox always follows the contact's stored flag, even when the substitute row is
        // hidden.
        cb.setChecked(mContactData.isMySubstitute());

        // setup the add substitute button to call the rest api to add substitute
        if (mContactData.canBeSubstitute()) {
            // The listener is on the whole row, not the checkbox, so onSubstituteClick flips the
            // checkbox itself.
            findViewById(R.id.substitute_layout).setOnClickListener(this::onSubstituteClick);
            findViewById(R.id.substitute_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.substitute_layout).setVisibility(View.GONE);
        }
    }

    private void setupFavoriteAndVipLayout(boolean isInternal, boolean isShared) {
        CheckBox cb = findViewById(R.id.favorite_button);

        // A missing privateInfo counts as not starred and not VIP.
        cb.setChecked(mContactData.privateInfo != null && mContactData.privateInfo.starred);

        cb = findViewById(R.id.vip_button);
        cb.setChecked(mContactData.privateInfo != null && mContactData.privateInfo.applyVipService);

        // allow favoriting internal contacts that are not shared
        if (isInternal && !isShared) {
            // The favorite row only for internal contacts that are not shared; a shared internal
            // contact keeps a checked state but cannot be tapped.
            findViewById(R.id.favorite_layout).setOnClickListener(this::onFavoriteClick);
            findViewById(R.id.favorite_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.favorite_layout).setVisibility(View.INVISIBLE);
        }

        if (isInternal) {
            // VIP is attached to the checkbox itself, so by the time onVIPClicked runs the box has
            // already toggled and its state is the value to send.
            findViewById(R.id.vip_button).setOnClickListener(this::onVIPClicked);
            findViewById(R.id.vip_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vip_button).setVisibility(View.INVISIBLE);
        }
    }

    // Import and sync options to turn LC into IC
    private void setupLayoutImportContact(boolean canImport) {
        // Both panels are hidden first, so at most one of them is visible after this call.
        findViewById(R.id.import_layout).setVisibility(View.GONE);
        findViewById(R.id.sync_layout).setVisibility(View.GONE);

        if (canImport) {
            View.OnClickListener importListener = view -> {
                findViewById(R.id.import_layout).setVisibility(View.GONE);
                showProfilePictureLoading(true);
                // The photo area shows a loader while the import runs; the loader is hidden again
                // when handleContactData receives a contact.
                Contacts.importLocalContact(mContactData.privateInfo, mContactData.publicInfo != null ? mContactData.publicInfo.urlPhoto : null);
            };

            findViewById(R.id.import_layout).setOnClickListener(importListener);

            TextView tv = this.findViewById(R.id.explanation_import);
            // The application name is placed into the formatted explanation text.
            String txt = String.format(this.getString(R.string.contact_detail_localcontact_import_text), this.getString(R.string.application_name));
            tv.setText(txt);
            findViewById(R.id.import_layout).setVisibility(View.VISIBLE);
        } else {
            // The matching device contact is found by the stored externalID; if the device no
            // longer has it, no sync panel is shown.
            Contact localContact = LocalContactsFinder.getLocalContactByLookUpKey(mContactData.privateInfo.externalID);
            if (localContact == null) {
                return;
            }
            // Sync is offered when any non-null field of the shown contact differs from the device
            // copy; for example, equal names but different mobileNumbers arrays still show the
            // panel, while null fields on the shown contact are never compared.
            if (((mContactData.privateInfo.lastName != null && !mContactData.privateInfo.lastName.equals(localContact.privateInfo.lastName)) ||
                    (mContactData.privateInfo.firstName != null && !mContactData.privateInfo.firstName.equals(localContact.privateInfo.firstName)) ||
                    (mContactData.privateInfo.defaultNumber != null && !mContactData.privateInfo.defaultNumber.equals(localContact.privateInfo.defaultNumber)) ||
                    (mContactData.privateInfo.mobileNumbers != null && !Arrays.equals(mContactData.privateInfo.mobileNumbers, localContact.privateInfo.mobileNumbers)) ||
                    (mContactData.privateInfo.defaultEmail != null && !mContactData.privateInfo.defaultEmail.equals(localContact.privateInfo.defaultEmail)) ||
                    (mContactData.privateInfo.emails != null && !Arrays.equals(mContactData.privateInfo.emails, localContact.privateInfo.emails)))) {
                View.OnClickListener synchronizeListener = view -> {
                    Contact.PrivateInfo localPrivateInfo = localContact.clonePrivateInfo();
                    // local contact equals to contact + favorite information
                    localPrivateInfo.starred = mContactData.privateInfo.starred;

                    findViewById(R.id.sync_layout).setVisibility(View.GONE);
                    showProfilePictureLoading(true);
                    mContactData.synchronizeLocalContact(localPrivateInfo, LocalContactsFinder.getLocalContactPhotoByLookUpKey(mContactData.privateInfo.externalID));
                };

                findViewById(R.id.sync_layout).setOnClickListener(synchronizeListener);

                TextView tv = this.findViewById(R.id.explanation_sync);
                String txt = String.format(this.getString(R.string.contact_detail_localcontact_synchronize_text), this.getString(R.string.application_name));
                tv.setText(txt);
                findViewById(R.id.sync_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupButtonsView() {
        // Each of the four action buttons is shown only when its data exists; listeners are
        // attached even to hidden buttons.
        boolean hasEmail = mContactData.getDefaultEmail() != null;
        // Here only IUser counts as internal, which is narrower than the isInternal used in
        // handleContactData.
        final boolean isInternal = "IUser".equals(mContactData.alias);
        // Secure calls need both device support from CallMaker and permission on the contact.
        boolean canSecureCall = (CallMaker.getInstance()).canSecureCall() && mContactData.isSoftphoneSecureAllowed;
        boolean hasVoicemail = mContactData.publicInfo != null && mContactData.publicInfo.addressNumber != null;

        // IM is only offered for Matrix-enabled or IUser contacts
        boolean canIm = (UserProfile.getCurrent() != null) && !UserProfile.isMyself(mContactData.contactId)
                && (mContactData.isMatrixAllowed() || isInternal);

        View includeLayout = findViewById(R.id.layout_4_buttons);
        includeLayout.setVisibility(View.VISIBLE);
        // setCurrentCallState later hides this button again whenever any call is ongoing.
        includeLayout.findViewById(R.id.secure_call_layout).setVisibility(canSecureCall ? View.VISIBLE : View.GONE);
        includeLayout.findViewById(R.id.secure_call_layout).setOnClickListener(this::onSecureCallClicked);
        includeLayout.findViewById(R.id.im_layout).setVisibility(canIm ? View.VISIBLE : View.GONE);
        includeLayout.findViewById(R.id.im_layout).setOnClickListener(view1 -> onIMClicked());
        includeLayout.findViewById(R.id.email_layout).setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        includeLayout.findViewById(R.id.email_layout).setOnClickListener(this::onEmailClicked);
        includeLayout.findViewById(R.id.voicemail_layout).setVisibility(hasVoicemail ? View.VISIBLE : View.GONE);
        includeLayout.findViewById(R.id.voicemail_layout).setOnClickListener(this::onVoiceMailClicked);
    }

    // Create and add phone array to views
    private void setupPhoneAdapter() {
        // The adapter receives pickableBundle, so the rows are built with the current pick state.
        mPhoneAdapter = new PhoneArrayAdapter(this, mContactData, mContactData.getPhoneNumbers(), pickableBundle);

        LinearLayout l = findViewById(R.id.phone_list);
        // Rows are rebuilt from scratch with no recycled views, so calling this again never leaves
        // duplicate rows.
        l.removeAllViews();
        int size = mPhoneAdapter.getCount();
        for (int i = 0; i < size; i++) {
            l.addView(mPhoneAdapter.getView(i, null, null));
        }

        // If there is call when the phone list is created then check
        if (currentCallState != null) {
            // Applies a call state that came in before the contact; the CallState subscriber skips
            // its update while the adapter is still null.
            setCurrentCallState(currentCallState);
        }
    }

    private void showLoadingSubstitute(boolean loading) {
        // INVISIBLE keeps the checkbox's space while the spinner replaces it, so the row does not
        // jump.
        findViewById(R.id.substitute_button).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.substitute_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showProfilePictureLoading(boolean loading) {
        findViewById(R.id.profile_image).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.profile_image_dot_loader).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showProfileDetail(ImageView image) {
        // The listener reads mContactData when tapped, so it opens the profile of whichever
        // contact is shown at that moment.
        image.setOnClickListener(v -> NavigateTo.profileActivity(v.getContext(), mContactData));
    }

    // Keep the call state and drop the pickable bundle once its call has ended
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        // The state is stored even when no contact is loaded yet, so setupPhoneAdapter can apply
        // it later.
        this.currentCallState = callState;
        if (this.pickableBundle != null) {
            String pickableCallId = this.pickableBundle.getString("PICKABLE_CALLID");
            // The pick is kept only while its call id is still found in the current call list.
            Call pickableCallFromCallState = CallState.initialize().getCall(pickableCallId);
            // If null, the pickable call no longer exists, so reset the toolbar action
            if (pickableCallFromCallState == null) {
                this.pickableBundle = null;
                // With the pick gone, the toolbar shows the dial title instead of the pick action.
                Ui.setToolbarTitleAction(this, getResources().getString(R.string.title_fragment_dial).toUpperCase(), true);
            }
        }
        // Both must be set, because setCurrentCallState uses the adapter and the contact's
        // secure-call flag.
        if (mPhoneAdapter != null && mContactData != null) {
            setCurrentCallState(callState);
        }
    }

    /**
     * Needs mPhoneAdapter and mContactData to be set. It is called from setupPhoneAdapter and the
     * CallState subscriber, after both are assigned.
     */
    private void setCurrentCallState(CallState callState) {
        // The adapter marks ongoing calls first, then every row is rebuilt so the marks appear.
        mPhoneAdapter.setCallOngoing(callState.getCalls());
        LinearLayout l = findViewById(R.id.phone_list);
        l.removeAllViews();
        int size = mPhoneAdapter.getCount();
        for (int i = 0; i < size; i++) {
            l.addView(mPhoneAdapter.getView(i, null, null));
        }


        boolean canSecureCall = (CallMaker.getInstance()).canSecureCall() && mContactData.isSoftphoneSecureAllowed;
        // do not display the secure call button if there is an ongoing call
        canSecureCall = callState.getCalls().size() > 0 ? false : canSecureCall;
        View includeLayout = this.findViewById(R.id.layout_4_buttons);
        includeLayout.findViewById(R.id.secure_call_layout).setVisibility(canSecureCall ? View.VISIBLE : View.GONE);
    }

    private void onIMClicked(){
        UserProfile up = UserProfile.getCurrent();
        // With no current profile it is unknown which messaging path applies, so a warning popup
        // is shown instead.
        if (UserProfile.getCurrent() == null){
            // unexpected if the user does not have a profile
            Logger.w("UserProfile current is null. Unexpected Cannot determine if IM is Matrix or Istra one");
            ErrorManager.showPopup(App.getAppContext(),R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
            return;
        } else if (up.isMatrixSupported){
            // When the profile supports Matrix, a contact that does not allow Matrix gets no chat
            // here.
            if (mContactData.isMatrixAllowed()){
                // Matrix direct chat
                String matrixId = mContactData.externalServices.Matrix.userID;
                startMtrDirectChat(matrixId);
            }
        } else {
            // default messaging
            NavigateTo.messagesActivity(this, mContactData.contactId, mContactData.getDefaultNumber(), false, mContactData.displayName);
        }
    }

    private void startMtrDirectChat(String matrixId){
        // The popup stays up until the NewRoomCreated subscriber hides it.
        PopupLoadInProgress.show(this);
        MtrxRooms.createOneToOneRoom(matrixId);
    }
    /**
     * Click listeners
     */
    public void onSecureCallClicked(View v) {
        if (mContactData == null) {
            Logger.w("Cannot execute a secure call on this contact. Contact is null. The button should not be visible");
            return;
        }

        String phone = null;
        // The dedicated secure number takes priority; the public address number is used only when
        // that is null.
        if(mContactData.softphoneSecurePhoneNumber != null)
        {
            phone = mContactData.softphoneSecurePhoneNumber;
        }
        else if(mContactData.publicInfo != null && mContactData.publicInfo.addressNumber != null ) {
            phone = mContactData.publicInfo.addressNumber;
        }

        if (phone == null) {
            Logger.w("Cannot execute a secure call on this contact. The button should not be visible ");
            return;
        }

        // Check if there is an ongoing call
        for (Call call : CallState.initialize().getCalls()) {

            // A call already on the default number, the enterprise voicemail number or this
            // contact matches; only a secured match opens call control, and any match stops a
            // second call from being started.
            if (call.displayedNumber.equals(mContactData.getDefaultNumber())
                    || call.displayedNumber.equals(mEnterpriseVM)
                    || (call.getContact() != null && call.getContact().contactId.equals(mContactData.contactId))) {

                if (call.isSecuredCall()) {
                    NavigateTo.groupCallControlActivity(this);
                }
                return;
            }
        }
        // The final argument is true here and false in onVoiceMailClicked.
        CallLocal call = CallLocal.createOutgoingCall(phone, 511 ,mContactData, true);
        (CallMaker.getInstance()).makeCall(call);
        Ui.blockButtonInputTemporarily(v);
    }

    public void onEmailClicked(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // The analytics event is logged before the email checks, so it counts taps, not sent
        // emails.
        FirebaseHandler.logAnalytics(this, "send_email");

        if (mContactData.getDefaultEmail() == null) {
            Logger.w("Cannot send an email to this contact. The button should not be visible ");
        }

        // The recipient array is built even when getDefaultEmail returned null.
        String[] recipients = new String[]{mContactData.getDefaultEmail()};
        Intent intent = new Intent (Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // The intent is started only if some app can handle it; otherwise the tap does nothing
        // visible.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        Ui.blockButtonInputTemporarily(v);
    }

    public void onVoiceMailClicked(View v) {
        if (mContactData == null || mContactData.publicInfo == null || mContactData.publicInfo.addressNumber == null) {
            Logger.w("Cannot call contact. The button should not be visible ");
            return;
        }

        // Check if there is an ongoing call
        for (Call call : CallState.initialize().getCalls()) {
            // Unlike the secure-call check, the default number is not matched here: a call to the
            // enterprise voicemail or to this contact opens call control, whether secured or not.
            if (call.displayedNumber.equals(mEnterpriseVM)
                    || (call.getContact() != null && call.getContact().contactId.equals(mContactData.contactId))) {
                NavigateTo.groupCallControlActivity(this);
                return;
            }
        }
        CallLocal call = CallLocal.createOutgoingCall(mContactData.publicInfo.addressNumber, 513 ,mContactData, false);
        (CallMaker.getInstance()).makeCall(call);
        Ui.blockButtonInputTemporarily(v);
    }

    public void onSubstituteClick(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // The spinner runs until handleContactData draws a new contact or the Contact.Error
        // subscriber handles error type 10 or 15.
        showLoadingSubstitute(true);

        CheckBox cb = v.findViewById(R.id.substitute_button);
        // The listener is on the row, so the checkbox is flipped here and its new state decides
        // whether to add or remove.
        cb.setChecked(!cb.isChecked());

        if (cb.isChecked()) {
            mContactData.addToMySubstitutes();
        } else {
            mContactData.removeFromMySubstitutes();
        }
    }

    public void onFavoriteClick(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        final CheckBox cb = v.findViewById(R.id.favorite_button);
        // The box is toggled before the request; onError flips it back on the UI thread, and
        // onSuccess leaves it as it is.
        cb.setChecked(!cb.isChecked());

        JSONObject starred = new JSONObject();
        try {
            starred.put("starred", cb.isChecked());
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        JSONObject json = new JSONObject();
        try {
            // The body sent is {"privateInfo":{"starred":true}} or false, matching the new
            // checkbox state.
            json.put("privateInfo", starred);
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        // The path is "/restletrouter/" plus the contact's restUri.
        RestClient.getInstance().executePut(this, "/restletrouter/" + mContactData.restUri, null, json.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
            }

            @Override
            public void onError(Exception error) {
                Logger.d(error.getMessage());
                // Change back the enabled or disabled state of the button
                Ui.runOnUiThread(ContactDetailsActivity.this.getBaseContext(), () -> cb.setChecked(!cb.isChecked()));
            }
        });
    }

    private void onVIPClicked(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // The view is the checkbox itself, already toggled by the click, so its current state is
        // sent as-is.
        final CheckBox cb = (CheckBox) v;

        JSONObject vipService = new JSONObject();
        try {
            vipService.put("applyVipService", cb.isChecked());
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }
        JSONObject json = new JSONObject();
        try {
            // The body is {"privateInfo":{"applyVipService":...}} with the checkbox state.
            json.put("privateInfo", vipService);
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }
        RestClient.getInstance().executePut(App.getAppContext(), "/restletrouter/" + mContactData.restUri, null, json.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("set vip");
            }

            @Override
            public void onError(Exception error) {
                Logger.d(error.getMessage());
                // Change back the enabled or disabled state of the button
                Ui.runOnUiThread(App.getAppContext(), () -> cb.setChecked(!cb.isChecked()));
            }
        });
    }

}
