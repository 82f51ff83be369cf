/*
 * Binds a contact's phone numbers to rows of an ArrayAdapter and decides what the call button does
 * on tap. In pick mode (a non-null pickable bundle), the bundle's call id and action tag pick the
 * target call and the operation. Otherwise, the ongoing calls given through setCallOngoing go to
 * CallsUtils.getCallToHandle, which says whether a redirect or a new call is allowed. In both
 * modes, tapping the number already in the handled call opens call control.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.core.CallContactShower;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Rows of a contact's phone numbers, each with a call button. In pick mode the button applies
 * the pick action (new call, redirect, add party) to the picked call; otherwise it calls, or
 * offers new call / redirect while a call is ongoing. Rows may be built without a parent.
 */
public class PhoneArrayAdapter extends ArrayAdapter<String> {

    private final Contact mContact;
    private final Bundle mPickableBundle;
    private List<Call> mCallsOngoing = null;

    public PhoneArrayAdapter(Context context, Contact contact, List<String> phoneNumbers, Bundle pickableBundle) {
        // A null number list becomes an empty one, so the adapter starts with no rows.
        super(context, R.layout.item_contact_phone, phoneNumbers == null ? new ArrayList<String>() : phoneNumbers);
        mContact = contact;
        mPickableBundle = pickableBundle;
    }

    public void setCallOngoing(List<Call> calls) {
        // The calls are copied, so later changes to the caller's list reach the adapter only
        // through another setCallOngoing. Null stays null and counts as no ongoing call.
        mCallsOngoing = calls == null ? null : new ArrayList<>(calls);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; otherwise a new one is inflated, and parent may be null here.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_contact_phone, parent, false);
        final String number = getItem(position);
        ((TextView) view.findViewById(R.id.phone_number)).setText(number);

        ImageButton callButton = view.findViewById(R.id.call_button);
        String action = mPickableBundle == null ? "" : mPickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, "");
        // Only redirect and add-party use the pick icon. A new-call pick action, an empty action
        // or a missing bundle keeps the plain call icon.
        boolean pickAction = ContactsActivity.PICKABLE_ACTION_REDIRECT.equals(action) || ContactsActivity.PICKABLE_ACTION_ADD_PARTY.equals(action);
        callButton.setImageResource(pickAction ? R.drawable.pickable_action_button_style : R.drawable.call_button_style);
        callButton.setOnClickListener(v -> onCallClicked(v, number));
        return view;
    }

    private void onCallClicked(View v, String number) {
        // A null or empty number does nothing.
        if (number == null || number.isEmpty())
            return;

        if (mPickableBundle != null) {
            Call call = CallState.initialize().getCall(mPickableBundle.getString(ContactsActivity.PICKABLE_CALLID_TAG, null));
            // If the call state holds no call with the picked id, the tap only logs a warning.
            if (call == null) {
                Logger.w("No call to handle any more.");
                return;
            }
            // Picking the number of the call itself goes back to the call.
            if (number.equals(call.displayedNumber)) {
                NavigateTo.groupCallControlActivity(v.getContext());
                Ui.blockButtonInputTemporarily(v);
                return;
            }
            switch (mPickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, "")) {
                case ContactsActivity.PICKABLE_ACTION_NEW_CALL:
                    CallsUtils.makeCall(v, number, mContact, false);
                    break;
                case ContactsActivity.PICKABLE_ACTION_REDIRECT:
                    CallsUtils.makeRedirect(v, call, number);
                    break;
                case ContactsActivity.PICKABLE_ACTION_ADD_PARTY:
                    CallsUtils.makeAddParty(v, call, number);
                    break;
                // An unrecognised action tag does nothing.
                default:
                    break;
            }
            return;
        }

        CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
        // Outside pick mode, a tap on the number of the call being handled likewise opens call
        // control instead of placing another call.
        if (callDisplay.callToHandle != null && number.equals(callDisplay.callToHandle.displayedNumber)) {
            NavigateTo.groupCallControlActivity(v.getContext());
            Ui.blockButtonInputTemporarily(v);
            return;
        }

        // The stored secure-call preference applies only when no call is ongoing.
        boolean secureCall = (mCallsOngoing == null || mCallsOngoing.isEmpty())
                && Settings.getContactSecureCallPreferred(v.getContext(), number);
        // An allowed redirect takes precedence. A dialog message is posted, built from the whole
        // contact when the number is its default number and from the bare number otherwise.
        if (callDisplay.hasRedirectAllowed) {
            CallContactShower.ShowCallDialogMessage message = number.equals(mContact.getDefaultNumber())
                    ? new CallContactShower.ShowCallDialogMessage(mContact, callDisplay.callToHandle, secureCall, callDisplay.hasNewCallAllowed, true)
                    : new CallContactShower.ShowCallDialogMessage(number, callDisplay.callToHandle, secureCall, callDisplay.hasNewCallAllowed, true);
            EventBus.getDefault().post(message);
            Ui.blockButtonInputTemporarily(v);
        } else if (callDisplay.hasNewCallAllowed) {
            // When only a new call is allowed, the call is placed at once with the secureCall
            // value computed above.
            CallsUtils.makeCall(v, number, mContact, secureCall);
        } else {
            // When neither is allowed, the tap is logged and nothing else happens.
            Logger.w("Neither new call nor redirect allowed. " + callDisplay);
        }
    }
}
