/*
 * Shows one modal dialog at a time with up to three actions for a number or contact: place a new
 * call, redirect an existing call, or add a party to it. The dialog is kept in a static field.
 * Because of this, a second request is ignored while one is showing, and hide() can dismiss the
 * dialog from any caller. Each action dismisses the dialog after it acts.
 */
package com.galvevik.vera.views;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.CallContactShower;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;

public class CallDialog {
    /**
     * One dialog shared by all callers. It is reassigned on each successful show and set to null
     * by hide().
     */
    private static AlertDialog dialog;

    public static void showCallDialog(Activity activity, final CallContactShower.ShowCallDialogMessage message) {
        final Contact contact = message.contact;
        final String number = message.number;
        final Call call = message.call;
        final boolean secureCallPreferred = message.secureCallPreferred;
        final boolean hasNewCallAction = message.hasNewCallAction;
        final boolean hasRedirectAction = message.hasRedirectAction;

        // A missing or finishing activity cannot host a dialog, so any earlier dialog is also
        // dismissed before the request is dropped.
        if (activity == null || activity.isFinishing()) {
            hide();
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }

        // A request that arrives while a dialog is visible is dropped, not queued.
        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View layout = activity.getLayoutInflater().inflate(R.layout.dialog_contacts_call, null, false);
        builder.setView(layout);

        final View callItem = layout.findViewById(R.id.call_item);
        callItem.setVisibility(hasNewCallAction ? View.VISIBLE : View.GONE);
        if (hasNewCallAction) {
            callItem.setOnClickListener((clickedView) -> {
                // Builds an outgoing call from the message's number, contact and secure-call
                // preference, and hands it to the CallMaker instance.
                CallLocal callLocal = CallLocal.createOutgoingCall(number, 511, contact, secureCallPreferred);
                CallMaker.getInstance().makeCall(callLocal);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        View redirectItem = layout.findViewById(R.id.redirect_item);
        redirectItem.setVisibility(hasRedirectAction ? View.VISIBLE : View.GONE);
        if (hasRedirectAction) {
            // The redirect text is replaced only when there is a call with a non-empty label;
            // otherwise the layout's default text stays.
            if (call != null && !TextUtils.isEmpty(call.displayedLabel)) {
                String msg = String.format(activity.getResources().getString(R.string.contact_title_selectionfor_redirect), call.displayedLabel);
                ((TextView) layout.findViewById(R.id.redirect_item_text)).setText(msg);
            }
            redirectItem.setOnClickListener((clickedView) -> {
                CallsUtils.makeRedirect(clickedView, call, number);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        // The divider between the new-call and redirect items appears only when both items are
        // visible.
        boolean hasSplit = hasNewCallAction && hasRedirectAction;
        layout.findViewById(R.id.line).setVisibility(hasSplit ? View.VISIBLE : View.GONE);

        // Add-party depends on what the call itself supports, not on the message flags. The null
        // check here also covers the call.displayedLabel read below.
        boolean hasAddPartyAction = call != null && call.isCallSupportAction(Call.ACTION_ADD_PARTY);
        layout.findViewById(R.id.line1).setVisibility(hasAddPartyAction ? View.VISIBLE : View.GONE);
        View addPartyItem = layout.findViewById(R.id.add_party_item);
        addPartyItem.setVisibility(hasAddPartyAction ? View.VISIBLE : View.GONE);
        if (hasAddPartyAction) {
            if (!TextUtils.isEmpty(call.displayedLabel)) {
                String msg = String.format(activity.getResources().getString(R.string.contact_title_selectionfor_addParty), call.displayedLabel);
                ((TextView) layout.findViewById(R.id.add_party_item_text)).setText(msg);
            }
            addPartyItem.setOnClickListener((clickedView) -> {
                CallsUtils.makeAddParty(clickedView, call, number);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        // The field is set before show, so the click handlers and hide() refer to this dialog.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Works when no dialog exists or it is already dismissed. It always clears the field, so the
     * next showCallDialog builds a new dialog.
     */
    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
