/*
 * Shows one chat thread: the ChatFragment loads the messages for the id from the launching intent,
 * and this activity manages the heading, the profile picture and which input bar is shown (IM text
 * entry or SMS button). onCreate ends with both bars hidden. The sticky ChatMessages event then
 * picks the bar from the thread's remotes, rebuilds the heading and picture, and replaces
 * recipientID with the thread id that sendIm sends to. Leaving the screen in onStop stops the
 * thread's realtime updates in ChatMessages.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.fragments.ChatFragment;
import com.galvevik.vera.models.ChatMessages;
import com.galvevik.vera.models.TextMessage;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SMSSender;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IstraChatDetailActivity extends BaseActivity {

    /**
     * Used only as the maximum shown by the character count label.
     */
    private final static int MAX_MESSAGE_LENGTH = 900;

    /**
     * Set from the "id" extra and overwritten with the thread id by each successful ChatMessages
     * event; sendIm sends nothing while it is null.
     */
    String recipientID;
    /**
     * Number from the "number" extra; the SMS bar is shown only when it is non-empty, and
     * onSMSClicked passes it to SMSSender.
     */
    String smsNumber;

    /**
     * A thread counts as SMS unless it has exactly one remote whose remoteContactID starts with
     * "IUser-". For example, two remotes give true, one remote with id "IUser-42" gives false, and
     * one remote with a null id gives true.
     */
    public static boolean isSmsMessage(TextMessage.Remote[] remotes) {
        return remotes.length != 1 || remotes[0].remoteContactID == null || !remotes[0].remoteContactID.startsWith("IUser-");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istra_chat_detail);

        Ui.setupToolBar(this, R.id.toolbar_subpage);

        // Without extras, recipientID stays null, the fragment is not initialised and the label
        // keeps its layout text until an event arrives.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            recipientID = b.getString("id");
            smsNumber = b.getString("number");
            setSMSThreadUi(b.getBoolean("smsOnly", false));

            final String title = b.getString("title");
            // A missing or empty title keeps the layout text; a successful ChatMessages event
            // replaces the label with the remotes' names anyway.
            if (title != null && title.length() > 0)
                ((TextView) findViewById(R.id.label)).setText(title);

            // The fragment comes from the layout and gets the same id as the "id" extra, so it
            // loads that thread.
            final ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragment);
            chatFragment.init(recipientID);
        }

        ((EditText) findViewById(R.id.im_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Updates the counter on every edit, including when sendIm clears the field.
                setCharacterCountLabel(charSequence.length());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        findViewById(R.id.sendIM_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendIm();
            }
        });

        // Both bars are hidden here, after the extras call above, so no input shows until
        // onMessageEvent decides which bar applies.
        findViewById(R.id.im_input_layout).setVisibility(View.GONE);
        findViewById(R.id.sms_input_layout).setVisibility(View.GONE);

        setCharacterCountLabel(0);
    }

    private void sendIm() {
        EditText mEditText = findViewById(R.id.im_edit_text);

        // No message is sent until recipientID is known; whitespace-only text is not sent and
        // stays in the field.
        if (recipientID != null) {

            String messageContent = mEditText.getText().toString().trim();
            if (messageContent.length() > 0) {
                ChatMessages.sendIM(getApplicationContext(), messageContent, recipientID);
                // Clearing the field also resets the counter through the TextWatcher.
                mEditText.setText("");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.in();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.in();
        // Stops the ChatMessages realtime updates for this thread whenever the screen leaves view.
        ChatMessages.stopThreadRealtime(this);
    }

    /**
     * A non-empty url is loaded with Ui.setImageView; otherwise a group icon or a single-person
     * placeholder is set. Callers pass "" to force one of the fallbacks.
     */
    private void setProfilePic(final String url, boolean isGroup) {
        final ImageView imageView = findViewById(R.id.profilePic);
        if (url != null && url.length() > 0)
            Ui.setImageView(this, imageView, url);
        else if (isGroup)
            imageView.setImageDrawable(getDrawable(R.drawable.group_icon));
        else
            imageView.setImageDrawable(getDrawable(R.drawable.profile_placeholder));
    }

    /**
     * Exactly one of the two input bars is visible after this call.
     */
    private void setSMSThreadUi(boolean isSMSThread) {
        View smsInputLayout = findViewById(R.id.sms_input_layout);
        View imInputLayout = findViewById(R.id.im_input_layout);

        if (isSMSThread) {
            smsInputLayout.setVisibility(View.VISIBLE);
            imInputLayout.setVisibility(View.GONE);
        } else {
            smsInputLayout.setVisibility(View.GONE);
            imInputLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the sticky {@code ChatMessages} event.
     *
     * @param chatMessage the received chat thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatMessages chatMessage) {

        if (!chatMessage.failedFetch) {

            View smsInputLayout = findViewById(R.id.sms_input_layout);
            View imInputLayout = findViewById(R.id.im_input_layout);

            // set the UI according to the thread remotes
            if (isSmsMessage(chatMessage.remotes)) {
                // SMS threads get the SMS bar only if a number came with the intent and SMSSender
                // reports that SMS is possible; otherwise both bars are hidden and the thread is
                // read-only.
                if (smsNumber != null && smsNumber.length() > 0 && SMSSender.smsPossible(this)) {
                    setSMSThreadUi(true);
                } else {
                    smsInputLayout.setVisibility(View.GONE);
                    imInputLayout.setVisibility(View.GONE);
                }
            } else {
                setSMSThreadUi(false);
            }

            // From here on sendIm sends to the event's thread id rather than the "id" extra.
            recipientID = chatMessage.threadID;
            TextMessage.Remote[] remotes = chatMessage.remotes;
            String heading = "";
            String sep = getResources().getString(R.string.comma_separation);
            // Remotes with neither label nor number are skipped. The separator goes between kept
            // labels.
            for (int i = 0; i < remotes.length; i++) {
                TextMessage.Remote remote = remotes[i];
                String label = null;
                if (remote.remoteLabel != null && remote.remoteLabel.length() > 0)
                    label = remote.remoteLabel;
                else if (remote.smsNumber != null && remote.smsNumber.length() > 0)
                    label = remote.smsNumber;

                // For example, remotes labelled "Sales", unnamed with number "12345", and with
                // neither label nor number produce "Sales" + sep + "12345".
                if (label != null) {
                    if (heading.length() > 0)
                        heading += sep;
                    heading += label;
                }
            }

            // More than one remote gets the group icon, exactly one gets that remote's photo (or
            // the placeholder), and none gets the placeholder.
            if (remotes.length > 1)
                setProfilePic("", true);
            else if (remotes.length == 1)
                setProfilePic(remotes[0].remoteUrlPhoto, false);
            else
                setProfilePic("", false);

            final TextView recipientLabel = findViewById(R.id.label);
            recipientLabel.setText(heading);

        } else {
            // the fetch failed: show the IM input with the keyboard
            EditText mEditText = findViewById(R.id.im_edit_text);
            // On a failed fetch the IM bar is shown with focus and keyboard, so the user can type
            // a first message to the id from the intent.
            mEditText.requestFocus();

            Ui.showSoftKeyboard(this);

            findViewById(R.id.im_input_layout).setVisibility(View.VISIBLE);

            // discard sticky event
            EventBus.getDefault().removeStickyEvent(chatMessage);
        }
    }

    private void setCharacterCountLabel(int characterCount) {
        View characterCountLabel = findViewById(R.id.message_character_count);
        if (characterCountLabel != null && characterCountLabel instanceof TextView) {
            ((TextView) characterCountLabel).setText(Strings.getCustomMessageCharacterCountLabel(this, characterCount, MAX_MESSAGE_LENGTH));
        }
    }

    /**
     * Sends to the number from the intent extras, not to a number from the thread's remotes.
     */
    public void onSMSClicked(View v) {
        SMSSender.sendSMS(this, smsNumber);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // hide the keyboard
        Ui.hideSoftKeyboard(findViewById(R.id.im_edit_text));
    }
}
