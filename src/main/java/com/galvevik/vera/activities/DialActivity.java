/*
 * Provides a dial pad whose call button is wired again from the typed number and the ongoing calls
 * each time the text changes or a sticky CallState event arrives. In pick mode the button applies
 * the bundle's action (redirect, add party or new call) to the call named by the bundle's call id.
 * When the first ongoing call supports redirect, the button posts a call dialog event that this
 * activity shows itself. Otherwise the button places a plain call. mCallsOngoing is set only by
 * the CallState handler, so before that event the plain-call branch is used unless in pick mode.
 */
package com.galvevik.vera.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.CallContactShower;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.SMSSender;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.CallDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Simple dial.
 *
 */
public class DialActivity extends BaseActivity {

	public Bundle pickableBundle = null;

	/**
	 * Latest call list from CallState; null until the first event arrives.
	 */
	private List<Call> mCallsOngoing = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dial);
		Ui.setupToolBar(this, R.id.toolbar_subpage);
		Ui.setToolbarTitle(this, R.string.title_fragment_dial);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Same rule as ContactsActivity: only a true pickable flag keeps the extras.
			pickableBundle = !bundle.getBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, false)
					? null
					: bundle;
			if (pickableBundle != null) {
				Ui.setToolbarTitleAction(this, pickableBundle,
						getResources().getString(R.string.title_fragment_dial));
			}
		}
		EditText nameEdit = findViewById(R.id.dial_field);
		Button erase = findViewById(R.id.dialer_edit_text_x);
		ImageView sms = findViewById(R.id.sms_button);
		ImageView call = findViewById(R.id.call_button);
		Context context = sms.getContext();

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not used
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Update SMS button background based on presence of Editable data
				sms.setBackground(getResources().getDrawable(s.length() > 0
						? R.drawable.sms_button_style
						: R.drawable.sms_button_style_disabled, context.getTheme()));
				// Update Call button background based on presence of Editable data
				call.setBackground(getResources().getDrawable(s.length() > 0
						? R.drawable.call_button_style
						: R.drawable.call_button_style_disabled, context.getTheme()));
				// Update X button visibility based on presence of Editable data
				erase.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the text change, we need to update call button function
				setCallButtonClickListener();
			}
		});

		erase.setOnClickListener(v -> nameEdit.getText().clear());

		sms.setOnClickListener(v -> {
			String number = nameEdit.getText().toString();
			// A tap with an empty field sends nothing.
			if (number.isEmpty())
				return;
			SMSSender.sendSMS(context, number);
			Ui.blockButtonInputTemporarily(v);
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bring up keyboard after full UI is set up.
		findViewById(R.id.dial_field).postDelayed(() -> {
			Ui.showPhoneSoftKeyboard(this, findViewById(R.id.dial_field));
		}, 200);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hide keyboard when leaving this activity.
		Ui.hideSoftKeyboard(findViewById(R.id.dial_container));
	}

	/**
	 * Because the subscriber is sticky, the last CallState posted before registration is delivered
	 * at once, so the button knows the ongoing calls without waiting for a change.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CallState callState) {
		// Pick mode ends when its call is gone; the title becomes the upper-cased dial title.
		if (pickableBundle != null) {
			String callId = pickableBundle.getString(ContactsActivity.PICKABLE_CALLID_TAG);
			Call call = CallState.initialize().getCall(callId);
			if (call == null) {
				pickableBundle = null;
				String title = this.getResources().getString(R.string.title_fragment_dial).toUpperCase();
				Ui.setToolbarTitleAction(this, title, true);
			}
		}

        if (callState != null) {
        	mCallsOngoing = callState.getCalls();
        	setCallButtonClickListener();
		}
	}

	private void setCallButtonClickListener() {
		ImageView call = findViewById(R.id.call_button);
		String numberToDial;
		EditText dialer = findViewById(R.id.dial_field);
		// A missing field is treated as an empty number.
		if (dialer == null || dialer.getText() == null)
			numberToDial = "";
		else
			numberToDial = dialer.getText().toString();

		final View view = findViewById(R.id.dial_container);

		// Three branches: pick mode; an ongoing list whose first call supports redirect; otherwise
		// a plain call.
		if (pickableBundle != null) {
			Call callToHandle = CallState.initialize()
					.getCall(pickableBundle.getString(ContactsActivity.PICKABLE_CALLID_TAG, null));
			// Returning here sets no new listener, so the one set earlier stays attached.
			if (callToHandle == null) {
				Logger.w("Unexpected. No call to handle. ");
				return;
			}

			// For a redirect, the button is enabled only when a number is entered
			if (ContactsActivity.PICKABLE_ACTION_REDIRECT.equals(
					pickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, ""))) {
				call.setBackground(getResources().getDrawable(dialer != null && dialer.getText().toString().length() > 0
								? R.drawable.pickable_action_button_style
								: R.drawable.pickable_action_button_disabled_style,
						getTheme()));
				call.setEnabled(dialer != null && dialer.getText().toString().length() > 0);
			}

			// Copy captured by the lambda, fixed to the text at build time.
			String numberToDialFinal = numberToDial;
			call.setOnClickListener(v -> {
				if (callToHandle == null) {
					Logger.w("Unexpected. No call to handle. ");
					return;
				}
				if (numberToDialFinal.isEmpty())
					return;
				// Dialing the number of the handled call opens group call control instead of
				// acting on it.
				if (numberToDialFinal.equals(callToHandle.displayedNumber)) {
					NavigateTo.groupCallControlActivity(this);
					Ui.blockButtonInputTemporarily(v);
					return;
				}
				// An action string matching none of the three constants does nothing.
				switch (pickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, "")) {
					case ContactsActivity.PICKABLE_ACTION_REDIRECT:
						CallsUtils.makeRedirect(view, callToHandle, numberToDialFinal);
						break;
					case ContactsActivity.PICKABLE_ACTION_ADD_PARTY:
						CallsUtils.makeAddParty(view, callToHandle, numberToDialFinal);
						break;
					case ContactsActivity.PICKABLE_ACTION_NEW_CALL:
						CallsUtils.makeCall(view, numberToDialFinal, null, false);
						break;
				}

			});
		} else if (mCallsOngoing != null && mCallsOngoing.size() > 0 &&
				mCallsOngoing.get(0).isCallSupportAction(Call.ACTION_REDIRECT)) {
			call.setEnabled(true);

			boolean isCallingToOngoing = false;
			// Any ongoing call showing the typed number switches the button to group call control.
			// For example, with an ongoing call shown as "1234", typing "1234" opens that screen.
			for (Call call1ToCheck : mCallsOngoing) {
				if (call1ToCheck != null && call1ToCheck.displayedNumber != null &&
						call1ToCheck.displayedNumber.equals(numberToDial))
					isCallingToOngoing = true;
			}
			if (isCallingToOngoing) {
				call.setOnClickListener(v -> {
					NavigateTo.groupCallControlActivity(this);
					Ui.blockButtonInputTemporarily(v);
				});
			} else {
				String numberToDialFinal = numberToDial;
				call.setOnClickListener(v -> {
					if (numberToDialFinal.isEmpty())
						return;
					// The chosen call and allowed actions go into the dialog event, which this
					// activity's own subscriber shows.
					CallsUtils.CallDisplay callDisplay =
							CallsUtils.getCallToHandle(mCallsOngoing);
					EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(
							numberToDialFinal,
							callDisplay.callToHandle,
							false,
							callDisplay.hasNewCallAllowed,
							callDisplay.hasRedirectAllowed));
					Ui.blockButtonInputTemporarily(v);
				});
			}
		} else {
			call.setEnabled(true);
			if (!numberToDial.isEmpty())
				call.setBackground(getResources().getDrawable(R.drawable.call_button_style, getTheme()));

			String numberToDialFinal = numberToDial;
			call.setOnClickListener(v -> {
				if (numberToDialFinal.isEmpty())
					return;
				CallsUtils.makeCall(v, numberToDialFinal, null, false);
				Ui.hideSoftKeyboard(view);
			});

			// Hide any call dialog still shown
			EventBus.getDefault().post(new CallContactShower.HideCallDialogMessage());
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
}
