/*
 * Shows a dialog of actions for one chat room member: start a call, open a direct chat, or view
 * their contact details, and goes straight to the details screen when the member is the current
 * user. The call action stores a pending EventMemberAction, subscribes to the EventBus and
 * requests a contact fetch; the Contact handler starts the call once the matching contact arrives.
 * The direct-chat action subscribes and asks for a one-to-one room, and the NewRoomCreated handler
 * opens it or shows an error. Both handlers end by calling destroy, which unsubscribes, drops the
 * pending action and hides the loading popup.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxPopupMemberActions {
    /**
     * The call request still waiting for its Contact event; while null, every incoming Contact
     * event is ignored.
     */
    private EventMemberAction eventAction = null;
    /**
     * Returns true only when the sender id is non-null and converts to a non-null id; setPopupMenu
     * uses it as its guard before building anything.
     */
    public static boolean isPopupDisplayable(String senderId) {
        if (senderId == null) {
            Logger.w("Sender ID is null. This is unexpected");
            return false;
        }
        String istraUSerId = LinkIstraUtils.convertToIstraUserId(senderId);
        if (istraUSerId == null) {
            Logger.w("Convert matrixID to istraID error. Unexpected matrixID = " + senderId);
            return false;
        }
        return true;
    }

    /**
     * Ends a pending call or chat flow; both event handlers call it once they have acted, so the
     * object stops receiving bus events.
     */
    public void destroy() {
        unregister();
        eventAction = null;
        PopupLoadInProgress.hide();
    }

    private void register() {
        // The check avoids a second registration, which EventBus rejects with an exception when
        // the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    private void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void setPopupMenu(final String senderId, final Activity activity) {
        Logger.in();

        LayoutInflater inflater = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!isPopupDisplayable(senderId)) {
            return;
        }
        // Clears an action left over from an earlier popup so a late Contact event cannot start a
        // call the user did not request here.
        eventAction = null;
        final String istraUSerId = LinkIstraUtils.convertToIstraUserId(senderId);
        // For the current user no dialog is built, and the own contact URI goes directly to the
        // details screen.
        if (senderId.equals(MtrxControl.getInstance().getMyMtrxUserId())) {
            // current user: open own contact details directly
            Bundle bundle = new Bundle();
            bundle.putString("CONTACT_URI", ConstsRest.V2_BASE_CONTACTS + istraUSerId);
            NavigateTo.contactDetailsActivity(activity, bundle);
            return;
        }

        // The inflated layout must contain call_item, direct_chat_item and details_item, the three
        // ids the shared listener switches on.
        final View dialogView = inflater.inflate(R.layout.dialog_mtrx_user_actions, null, false);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The pending action and the subscription are set before the fetch, so a
                    // Contact event posted in response finds both in place.
                    case R.id.call_item:
                        PopupLoadInProgress.show(activity);
                        eventAction = new EventMemberAction(senderId, EventMemberAction.START_CALL);
                        register();
                        Contact.fetch(App.getAppContext(), ConstsRest.V2_BASE_CONTACTS + istraUSerId, false);
                        break;
                    // No eventAction is set here, so Contact events are ignored and only the
                    // NewRoomCreated handler reacts to this choice.
                    case R.id.direct_chat_item:
                        PopupLoadInProgress.show(activity);
                        register();
                        MtrxRooms.createOneToOneRoom(senderId);
                        break;
                    // Details needs no bus round trip, so nothing is registered and no loading
                    // popup is shown.
                    case R.id.details_item:
                        Bundle bundle = new Bundle();
                        bundle.putString("CONTACT_URI", ConstsRest.V2_BASE_CONTACTS + istraUSerId);
                        NavigateTo.contactDetailsActivity(activity, bundle);
                        break;
                    default:
                        eventAction = null;
                        Logger.w("Unexpected click item!");
                }
                // Runs after every branch, so the dialog closes whichever item was tapped.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        dialogView.findViewById(R.id.call_item).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.direct_chat_item).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.details_item).setOnClickListener(onClickListener);

        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact){
        // Contacts that arrive with no call pending, such as during a direct-chat request, are
        // dropped.
        if (eventAction == null || contact == null || contact.publicInfo == null) {
            Logger.d("contact is null");
            return;
        }
        // Only the contact whose Matrix user id equals the stored sender id is used; on a mismatch
        // the subscriber stays registered and keeps waiting.
        if (! eventAction.senderId.equals(contact.externalServices.Matrix.userID)) {
            Logger.w("Mismatch contact / eventAction. discard");
            return;
        }
        if (eventAction.action == EventMemberAction.START_CALL) {
            // start istra call
            String defaultNumber = contact.getDefaultNumber();
            // With no default number no call is placed, but destroy below still runs so the flow
            // ends.
            if (! TextUtils.isEmpty(defaultNumber)) {
                CallLocal call = CallLocal.createOutgoingCall(defaultNumber, 511, null, false);
                CallMaker.getInstance().makeCall(call);
            }
        } else {
            Logger.w("unknown user eventAction");
        }

        destroy();
    }


    /**
     * Delivered on a background thread; destroy runs first so the subscription ends on both the
     * error and the success path, and both outcomes use the application context.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MtrxRooms.NewRoomCreated event) {
        destroy();
        if (event.hasError) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            NavigateTo.roomMessagesActivity(App.getAppContext(), event.roomId);
        }
    }

    /**
     * Immutable pair of the member's sender id and an action code, held while a contact fetch is
     * outstanding; START_CALL is the only code defined.
     */
    static class EventMemberAction {
        static final int START_CALL = 0;

        final String senderId;
        final int action;

        EventMemberAction(String senderId, int action) {
            this.senderId = senderId;
            this.action = action;
        }


    }
}
