/*
 * Presents a form for creating a chat room of one of three kinds, public, private or announcement,
 * with its name, topic and encryption and history switches. Each kind and switch is shown, checked
 * or locked according to the Matrix permissions in the current UserProfile. onCreate reads those
 * permissions once, hides kinds the user may not create and, through setRoomsTypeListener,
 * preselects the first visible kind. Each kind's listener checks its radio button and reconfigures
 * the switches. onClickCreateRoom starts creation through CommunityRooms or MtrxRooms behind a
 * loading popup, and the NewRoomCreated subscriber hides the popup and either opens the room or
 * re-enables the button.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.mtrx.CommunityRooms;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxAddRoomActivity extends BaseActivity {

    /**
     * roomName controls whether createRoomButton is enabled and is trimmed before use; roomTopic
     * is read as typed.
     */
    EditText roomName, roomTopic;
    /**
     * onClickCreateRoom counts a switch only while it is VISIBLE; a hidden switch yields false
     * whatever its checked state.
     */
    SwitchCompat switchRoomHistory, switchRoomEncrypted;
    Button createRoomButton;
    /**
     * Role flags computed once in onCreate. Combined with the announcement permissions, they
     * decide whether the announcement kind and its encryption switch are offered.
     */
    boolean isSwitchBoardAllowed = false;
    boolean isChatRoomAdministrator = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_add_room);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_add_room_title);

        roomName = findViewById(R.id.room_name);
        roomName.requestFocus();
        roomTopic = findViewById(R.id.room_topic);

        // Create room button disabled by default
        createRoomButton = findViewById(R.id.create_room_button);
        // Stays disabled until the TextWatcher sees a non-blank name.
        createRoomButton.setEnabled(false);
        switchRoomHistory = findViewById(R.id.switchRoomHistory);
        switchRoomEncrypted = findViewById(R.id.switchRoomEncrypted);

        UserProfile profile = UserProfile.getCurrent();

        // Each step is null-guarded: a missing profile or externalServices gives a null matrix,
        // and a missing profile or extension leaves isSwitchBoardAllowed false.
        UserProfile.Matrix matrix = profile == null || profile.externalServices == null? null : profile.externalServices.Matrix;
        isSwitchBoardAllowed = profile != null && profile.extension != null && profile.extension.isSwitchBoardAllowed;
        isChatRoomAdministrator = matrix != null && matrix.isChatRoomAdministrator;
        // Without Matrix settings the form is hidden and a warning popup is shown. Returning here
        // skips every listener below, so no kind is selected.
        if(matrix == null){
            findViewById(R.id.scroll_add_room).setVisibility(View.GONE);
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // A kind is offered when either its encrypted or its unencrypted variant is allowed.
        // Example: public encrypted allowed and public unencrypted not allowed still shows public,
        // and setPublic then forces encryption on.
        findViewById(R.id.container_add_room_public).setVisibility(matrix.isPublicUnEncryptedAllowed || matrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_add_room_private).setVisibility(matrix.isPrivateUnEncryptedAllowed || matrix.isPrivateEncryptedAllowed? View.VISIBLE : View.GONE);
        // Besides a permission, announcement requires the user to be switchboard-allowed or a chat
        // room administrator.
        findViewById(R.id.container_add_room_announcement).setVisibility((matrix.isAnnoucementUnEncryptedAllowed || matrix.isAnnoucementEncryptedAllowed) && (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);

        // Must run after the visibility lines above, because selectFirstVisibleRadioButton reads
        // those visibilities.
        setRoomsTypeListener(matrix);

        // Enable createRoomButton only if text has at least 1 character
        roomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of the trim, a name of only spaces keeps the button disabled; for
                // example "  " has a trimmed length of 0.
                createRoomButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Show a dialog with encryption information on click
        findViewById(R.id.container_encrypted_room_explanation).setOnClickListener((view) -> {
            String encryptedInformation = view.getContext().getString(R.string.mtrx_add_room_encrypted_information_dialog_text);

            new AlertDialog.Builder(view.getContext())
                    .setMessage(encryptedInformation)
                    .setPositiveButton(R.string.ok, (encryptedInfoView, which) -> {
                        encryptedInfoView.dismiss();
                    })
                    .create()
                    .show();
        });

        // Touching the scroll area hides the keyboard and clears focus from both fields. Returning
        // false lets the touch go on to scroll the view.
        findViewById(R.id.scroll_add_room).setOnTouchListener((view, motionEvent) -> {
            Ui.hideSoftKeyboard(view);
            roomName.clearFocus();
            roomTopic.clearFocus();
            return false;
        });
    }

    public void onClickCreateRoom(View v) {
        Logger.in();
        if (v == null) return;

        String name = roomName.getText().toString().trim();
        // The topic is not trimmed, so spaces are kept as typed. An empty topic becomes "topic-"
        // plus the trimmed name, so the name "Team" gives "topic-Team".
        String topicEditTextValue = roomTopic.getText().toString();
        // set topic only if user types a value. Otherwise, a generated value is stored
        String topic = TextUtils.isEmpty(topicEditTextValue) ? "topic-" + name : topicEditTextValue;

        // The button state comes from the TextWatcher, so the trimmed name is checked again here;
        // a blank name stops before the popup and before the button is disabled.
        if (TextUtils.isEmpty(name)) {
            ErrorManager.showPopup(getApplicationContext(), R.string.mtrx_error_creation_room_name_invalid, "", ErrorManager.ErrorLevel.INFO);
            return;
        }


        FirebaseHandler.logAnalytics(this, "mtrx_create_room");
        // disable button while the room is being created
        createRoomButton.setEnabled(false);
        // The button is re-enabled when a NewRoomCreated event reports an error or no room type is selected.
        PopupLoadInProgress.show(MtrxAddRoomActivity.this);

        // Encryption counts only while its switch is visible, so a kind whose encrypted variant is
        // not allowed always sends false.
        boolean isEncrypted = switchRoomEncrypted.getVisibility() == View.VISIBLE && switchRoomEncrypted.isChecked();

        // Only the private call uses allowGuest, and setPublic and setAnnouncement hide this
        // switch, so it is false for those kinds.
        boolean allowGuest = switchRoomHistory.getVisibility() == View.VISIBLE && switchRoomHistory.isChecked();

        // Public and announcement both go through CommunityRooms.create, with the third argument
        // false for public and true for announcement; only private uses MtrxRooms.createRoom.
        if(((RadioButton) findViewById(R.id.add_room_public)).isChecked()){
            // ROOM TYPE == PUBLIC
            CommunityRooms.create(name, topic, false, isEncrypted);
        }else if(((RadioButton) findViewById(R.id.add_room_private)).isChecked()){
            // ROOM TYPE == PRIVATE
            MtrxRooms.createRoom(this, name, topic, isEncrypted, allowGuest);
        }else if(((RadioButton) findViewById(R.id.add_room_announcement)).isChecked()){
            // ROOM TYPE == CHANNEL
            CommunityRooms.create(name, topic, true, isEncrypted);
        }else{
            // ERROR STATE: fallback
            Logger.w( "Channel type not selected. Unexpected error.");
            PopupLoadInProgress.hide();
            createRoomButton.setEnabled(true);
        }





    }

    /**
     * Not sticky, so only results posted while this activity is registered arrive here. On error
     * the form keeps its values and the button returns so the user can retry. On success the new
     * room id opens its message screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated event) {
        Logger.d("RCV new Room created hasError ? " + event.hasError + " id " + event.roomId);
        // Stop loading popup
        PopupLoadInProgress.hide();
        if (event.hasError) {
            createRoomButton.setEnabled(true);
        } else {

            NavigateTo.roomMessagesActivity(this, event.roomId);
        }
    }

    /**
     * Handle room type selection.
     */

    private void setRoomsTypeListener(UserProfile.Matrix matrix) {
        findViewById(R.id.add_room_public).setOnClickListener((view) -> {
            listenerPublic(matrix);
        });

        findViewById(R.id.add_room_private).setOnClickListener((view) -> {
            listenerPrivate(matrix);
        });

        findViewById(R.id.add_room_announcement).setOnClickListener((view) -> {
            listenerAnnouncement(matrix);
        });

        findViewById(R.id.container_add_room_public).setOnClickListener((view) -> {
            listenerPublic(matrix);
        });

        findViewById(R.id.container_add_room_private).setOnClickListener((view) -> {
            listenerPrivate(matrix);
        });

        findViewById(R.id.container_add_room_announcement).setOnClickListener((view) -> {
            listenerAnnouncement(matrix);
        });

        // Runs after the listeners are installed, so the default kind is configured by the same
        // code as a user click.
        selectFirstVisibleRadioButton(matrix);
    }

    /**
     * Order of preference is public, private, then announcement. If none is visible, no type is
     * selected and creating a room only logs a warning and restores the form.
     */
    private void selectFirstVisibleRadioButton(UserProfile.Matrix matrix) {
        // Example: public hidden and private visible checks private and lets setPrivate configure
        // the switches.
        if (findViewById(R.id.container_add_room_public).getVisibility() == View.VISIBLE) {
            listenerPublic(matrix);
        } else if (findViewById(R.id.container_add_room_private).getVisibility() == View.VISIBLE) {
            listenerPrivate(matrix);
        } else if (findViewById(R.id.container_add_room_announcement).getVisibility() ==View.VISIBLE)  {
            listenerAnnouncement(matrix);
        }
    }

    /**
     * Each listener makes its radio the only checked one, then reconfigures the switches for that
     * kind. The radio and its container call the same method, so tapping either has the same
     * effect.
     */
    private void listenerPublic(UserProfile.Matrix matrix) {
        radioButtonListener(findViewById(R.id.add_room_public));
        setPublic(matrix);
    }

    private void listenerPrivate(UserProfile.Matrix matrix) {
        RadioButton privateRadioButton = findViewById(R.id.add_room_private);
        radioButtonListener(privateRadioButton);
        setPrivate(matrix);
    }

    private void listenerAnnouncement(UserProfile.Matrix matrix) {
        RadioButton announcementRadioButton = findViewById(R.id.add_room_announcement);
        radioButtonListener(announcementRadioButton);
        setAnnouncement(matrix);
    }

    /**
     * Set the value of the radio button
     */
    private void radioButtonListener(View radioButton) {
        // Exclusivity is kept by hand: all three radios are unchecked before the chosen one is
        // checked.
        uncheckAllChannelsType();
        ((RadioButton) radioButton).setChecked(true);
    }

    private void uncheckAllChannelsType() {
        ((RadioButton) findViewById(R.id.add_room_public)).setChecked(false);
        ((RadioButton) findViewById(R.id.add_room_private)).setChecked(false);
        ((RadioButton) findViewById(R.id.add_room_announcement)).setChecked(false);
    }

    /**
     * Public rooms never offer history. Clearing the listener keeps setChecked below from running
     * the private-room listener left by setPrivate.
     */
    private void setPublic(UserProfile.Matrix matrix) {
        // Remove the OnCheckedChangeListener before updating the switches
        switchRoomEncrypted.setOnCheckedChangeListener(null);

        switchRoomHistory.setVisibility(View.GONE);
        // The encryption switch and its explanations appear only when public encrypted rooms are
        // allowed, and the switch then starts checked.
        switchRoomEncrypted.setVisibility(matrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(matrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(matrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        switchRoomEncrypted.setChecked(matrix.isPublicEncryptedAllowed);

        // Editable only when both public variants are allowed. If only encrypted is allowed, the
        // switch stays checked and locked; if only unencrypted is allowed, it is hidden and
        // onClickCreateRoom sends false.
        switchRoomEncrypted.setEnabled(matrix.isPublicUnEncryptedAllowed && matrix.isPublicEncryptedAllowed);
    }

    private void setPrivate(UserProfile.Matrix matrix) {
        // Shows history only for an unencrypted private room the user may create. Example: with
        // both variants allowed, unchecking encryption reveals history and checking it again hides
        // it.
        CompoundButton.OnCheckedChangeListener onSwitchRoomEncryptedCheckedChangeListener = (compoundButton, b) -> {
            switchRoomHistory.setVisibility(matrix.isPrivateUnEncryptedAllowed && !switchRoomEncrypted.isChecked() ? View.VISIBLE : View.GONE);
        };

        // Remove the OnCheckedChangeListener before updating the switches
        switchRoomEncrypted.setOnCheckedChangeListener(null);
        // Attached before setChecked below, so a state change there runs this listener and
        // re-evaluates history visibility after the line that first sets it.
        switchRoomEncrypted.setOnCheckedChangeListener(onSwitchRoomEncryptedCheckedChangeListener);

        // Initial history visibility: shown when encrypted private rooms are not allowed, the case
        // in which the encryption switch is hidden.
        switchRoomHistory.setVisibility(!matrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        switchRoomEncrypted.setVisibility(matrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(matrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(matrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        switchRoomEncrypted.setChecked(matrix.isPrivateEncryptedAllowed);

        // Same lock rule as public: editable only when both private variants are allowed.
        switchRoomEncrypted.setEnabled(matrix.isPrivateUnEncryptedAllowed && matrix.isPrivateEncryptedAllowed);
    }

    private void setAnnouncement(UserProfile.Matrix matrix) {
        // Remove the OnCheckedChangeListener before updating the switches
        switchRoomEncrypted.setOnCheckedChangeListener(null);

        // Encryption is offered for announcements only when the encrypted variant is allowed and a
        // role qualifies. The switch then starts checked.
        boolean isAnnouncementDisplayed = matrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator);
        switchRoomHistory.setVisibility(View.GONE);
        switchRoomEncrypted.setVisibility(isAnnouncementDisplayed ? View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(isAnnouncementDisplayed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(isAnnouncementDisplayed ? View.VISIBLE : View.GONE);

        switchRoomEncrypted.setChecked(isAnnouncementDisplayed);


        // Editable only when both announcement variants are allowed and a role qualifies;
        // otherwise a visible switch stays checked and locked.
        switchRoomEncrypted.setEnabled(matrix.isAnnoucementUnEncryptedAllowed && matrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator));
    }
}
