/*
 * Feeds a RecyclerView with contact rows that show name, presence, photo, title or company, search
 * highlights and a call button. Contacts arrive through several loaders. setContacts replaces the
 * list, addContacts appends a page, and addLocalContacts appends device contacts, skipping those
 * whose external ID was recorded from imported entries. setContent and addContentToRange instead
 * fill placeholder slots by index. Each loader reports a count to the
 * UpdatingRangeRecyclerViewScrollListener and redraws the whole list. Rows read mValues,
 * mCallsOngoing and searchText at bind time, and their click handlers cast the context to
 * ContactsActivity to read its pickable bundle.
 */
package com.galvevik.vera.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.core.CallContactShower;
import com.galvevik.vera.core.ContactShower;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.ProfileStateImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Contact}.
 */
public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<ContactRecyclerViewAdapter.ViewHolder> {
    /**
     * Stays null until setCallOngoing receives a non-null list; bind and the call button treat
     * null the same as an empty list, meaning no call is ongoing.
     */
    private List<Call> mCallsOngoing = null;
    /**
     * Space-separated keywords; only read when a bound contact carries matchings, so set it before
     * the search results are bound.
     */
    private String searchText;
    /**
     * External IDs of contacts flagged as imported from local contacts, used by addLocalContacts
     * to drop device entries already present.
     */
    List<String> ids = new ArrayList<>();
    /**
     * Rows in display order; getItemCount, bind and getItemId all index into this list.
     */
    private List<Contact> mValues = new ArrayList<>();
    /**
     * Entries kept after the indexed slot range by addContentToRange; setContent empties it before
     * loading the first page.
     */
    private List<Contact> mLocalContacts = new ArrayList<>();
    private UpdatingRangeRecyclerViewScrollListener mListener;

    /**
     * Stable ids are on, but getItemId returns the position, so an id follows the slot rather than
     * the contact in it.
     */
    public ContactRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener) {
        this.mListener = listener;
        setHasStableIds(true);
    }

    /**
     * A response with null items changes nothing and does not notify the listener. Otherwise the
     * list and ids are both rebuilt, and the listener gets the page length.
     */
    public void setContacts(Contacts resp) {
        if (resp.items != null) {
            mValues = new ArrayList<>();
            mValues.addAll(Arrays.asList(resp.items));
            ids.clear();
            for (Contact c : resp.items){
                // privateInfo is dereferenced without a null check here, so an imported contact
                // must carry it.
                if (c.isLocalContactImported()){
                    ids.add(c.privateInfo.externalID);
                }
            }
            mListener.onLoadingDone(resp.items.length);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends only while the current size does not exceed resp.count. For example, count 120 with
     * 100 held appends, but 130 held ignores the page. Here the listener gets the total size, not
     * the page length.
     */
    public void addContacts(Contacts resp) {
        if (mValues == null) mValues = new ArrayList<>();
        if (resp.items != null && mValues.size() <= resp.count) {
            mValues.addAll(Arrays.asList(resp.items));
            for (Contact c : resp.items){
                if (c.isLocalContactImported()){
                    ids.add(c.privateInfo.externalID);
                }
            }
            mListener.onLoadingDone(mValues.size());
            notifyDataSetChanged();
        }
    }

    /**
     * The list is mutated in place: matching device contacts are removed from the caller's own
     * list before it is appended.
     */
    public void addLocalContacts(ArrayList<Contact> values){
        if (mValues == null) mValues = new ArrayList<>();
        // With an empty list nothing is filtered, so imported IDs only matter once server contacts
        // are already present.
        if (mValues.size() == 0){
            mValues.addAll(values);
        } else {
            Iterator<Contact> iterator = values.iterator();
            while (iterator.hasNext()){
                Contact c = iterator.next();
                // ids.indexOf is a linear scan, so filtering costs the device list size times the
                // imported count; entries without privateInfo or external ID are always kept.
                if (c.privateInfo != null && c.privateInfo.externalID != null && ids.indexOf(c.privateInfo.externalID) != -1){
                    iterator.remove();
                }
            }
            mValues.addAll(values);
        }
        mListener.onLoadingDone(mValues.size());
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers cannot reorder or resize the adapter's list.
     */
    public List<Contact> getmValues() {
        return new ArrayList<>(mValues);
    }

    /**
     * Copies the input, and null becomes an empty list; nothing is redrawn, so the caller must
     * notify the adapter itself.
     */
    public void setmValues(List<Contact> contacts) {
        mValues = contacts == null ? new ArrayList<Contact>(0) : new ArrayList<>(contacts);
    }

    /**
     * Also resets the scroll listener so range loading restarts from the top.
     */
    public void clear(){
        mValues.clear();
        mListener.reset();
        notifyDataSetChanged();
    }

    /**
     * Does not redraw; highlighting changes on the next bind of each row.
     */
    public void setSearchText(String text){
        this.searchText = text;
    }

    /**
     * Sizes the list to the first page, fills it from index 0 and drops any previously kept local
     * contacts.
     */
    public void setContent(Contacts contacts) {
        initContent(contacts.items == null ? 0 : contacts.items.length);
        mLocalContacts.clear();
        addContentToRange(contacts, 0);
    }

    /**
     * Collections.nCopies repeats one Contact instance, so every placeholder slot refers to the
     * same empty object until a page overwrites it.
     */
    private void initContent(int count) {
        Contact emptyContact = new Contact();
        mValues = new ArrayList<>(Collections.nCopies(count, emptyContact));
    }

    /**
     * Keeps the list sized as startIndex plus this page's length plus mLocalContacts, with the
     * slots first and local contacts after them.
     */
    public void addContentToRange(Contacts contacts, int startIndex){
        int itemCount = contacts.items == null ? 0 : contacts.items.length;
        // Despite its name, this is the total size the list should have. For example, startIndex
        // 50, a page of 25 and 3 local contacts gives 78.
        int localContactCount = startIndex + itemCount + mLocalContacts.size();
        // A size mismatch rebuilds the whole list: the slots before startIndex keep what earlier
        // pages filled, the others are placeholders, then come the local contacts.
        if (mValues.size() != localContactCount){
            List<Contact> previous = mValues;
            initContent(startIndex + itemCount);
            // The bound stops copying before the old local entries at the tail. With 53 held (50
            // filled plus 3 local), slots 0..49 are copied, the list becomes 75 then 78 after the
            // locals, and the page fills 50..74.
            for (int i = 0; i < startIndex && i < previous.size() - mLocalContacts.size(); i++) {
                mValues.set(i, previous.get(i));
            }
            for (Contact mLocalContact : mLocalContacts) {
                mValues.add(mLocalContact);

            }
        }
        // When the size already matched, no rebuild happens and the page simply overwrites its
        // slots in place.
        if (contacts.items != null) {
            for (int i = 0; i < contacts.items.length; i++) {
                mValues.set(startIndex + i, contacts.items[i]);
            }
        }
        // The listener receives the page length, not the list size.
        mListener.onLoadingDone(itemCount);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contact_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A null list keeps the previous calls but still redraws every row.
     */
    public void setCallOngoing(List<Call> calls) {
        if (calls != null) {
            mCallsOngoing = new ArrayList<>(calls);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a drawable resource, or -1 to let bind use the telephonic-state drawable instead.
     * The cast means the adapter only works inside a ContactsActivity.
     */
    private int getCallButtonDrawable(Context context){
        int drawable;
        Bundle bundle = ((ContactsActivity)context).pickableBundle;
        if ( bundle != null){
            // A missing action reads as the empty string and falls to the default branch.
            switch (bundle.getString("PICKABLE_ACTION","")){
                case "redirect":
                case "addParty":
                    drawable = R.drawable.pickable_action_button_style;
                    break;
                case "new_call":
                    drawable = R.drawable.call_button_style;
                    break;
                default:
                    Logger.w("Pickable action not handled. This is unexpected.");
                    drawable = R.drawable.call_button_style;
            }

        } else {

            // Outside pick mode, the plain call style is used only when both a new call and a
            // redirect are allowed; every other combination returns -1.
            CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
            boolean hasRedirectAllowed = callDisplay.hasRedirectAllowed;
            boolean hasNewCallAllowed = callDisplay.hasNewCallAllowed;
            if (hasNewCallAllowed && hasRedirectAllowed) {
                drawable = R.drawable.call_button_style;
            } else if (hasNewCallAllowed) {
                drawable = -1;
            } else {
                drawable = -1;
            }
        }
        return drawable;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int index){
        // The id is the position, so the same contact at a different index gets a different id.
        return index;
    }

    public List<Contact> getContactList() {
        // Same copy as getmValues, with an explicit guard for a null list.
        return (mValues == null) ? new ArrayList<Contact>(0) : new ArrayList<>(mValues);
    }

    /**
     * Views are looked up once per holder; mItem is replaced on each bind, so the listeners set in
     * the constructor always act on the contact currently shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mName;
        final TextView mStatusHeader;
        final TextView mNextStatusText;
        final ImageView mImage;
        final ImageButton mCallButton;
        final ProfileStateImageView mProfileColor;
        final TextView mCustomStatusText;
        final TextView mCallButtonTelephonicStateText;
        final TextView company;
        final TextView title;
        final ImageView mSecretIcon;
        final ImageView mStarredIcon;
        final TextView matchingsResult;
        final ImageView secure_call_button;
        Contact mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mName = view.findViewById(R.id.name);
            mStatusHeader = view.findViewById(R.id.status_header);
            mNextStatusText = view.findViewById(R.id.next_status);
            mImage = view.findViewById(R.id.profile_image);
            mCallButton = view.findViewById(R.id.call_button);
            mProfileColor = view.findViewById(R.id.profile_color);
            mCustomStatusText = view.findViewById(R.id.custom_status);
            mCallButtonTelephonicStateText = view.findViewById(R.id.call_button_telephonic_state_text);
            company = view.findViewById(R.id.company);
            title = view.findViewById(R.id.title);
            mSecretIcon = view.findViewById(R.id.secret_icon);
            mStarredIcon = view.findViewById(R.id.starred);
            matchingsResult = view.findViewById(R.id.matchings_result);
            secure_call_button = view.findViewById(R.id.secure_call_button);

            // Captured once for the secure-call preference lookup inside the call button listener.
            final Context context = mView.getContext();
            mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Read at click time, so the contact is the one from the latest bind, not from
                    // construction.
                    Contact contact = mItem;
                    Ui.hideSoftKeyboard(v);
                    Logger.d("Item clicked" + contact.alias);
                    // A contact without an alias opens no detail, but the tap still blocks input
                    // briefly.
                    if(contact.alias != null) {
                    // Local contacts are passed whole; others are passed by restUri so the
                    // receiver can fetch them.
                    if ("LocalContact".equals(contact.alias)) {
                        EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(contact));
                    } else {
                        EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(contact.restUri));
                    }
                }
                    Ui.blockButtonInputTemporarily(v);
                }
            });

            mCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null means bind should have hidden the button; an empty number is hidden by
                    // bind too.
                    String number = mItem.getDefaultNumber();
                    if (number == null){
                        Logger.w("No number to call. Button should not be visible");
                        return;
                    }
                    CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
                    boolean secureCall = false;
                    // The secure preference applies only when no call is ongoing; during a call
                    // secureCall stays false.
                    if (mCallsOngoing == null || mCallsOngoing.size() == 0){
                        // No ongoing call. Use secure call preference to set the secureCall
                        secureCall = Settings.getContactSecureCallPreferred(context, mItem.getDefaultNumber());
                    }


                    // A pickable bundle means the activity was opened to choose a target for an
                    // action on the call named by PICKABLE_CALLID.
                    Bundle bundle = ((ContactsActivity)mView.getContext()).pickableBundle;
                    if (bundle != null) {
                        CallState callState = CallState.initialize();

                        // If the call ID is absent or unknown, the tap is logged and ignored.
                        Call call = callState.getCall(bundle.getString("PICKABLE_CALLID", null));
                        if (call == null) {
                            Logger.w("Unexpected. No call to handle. ");
                            return;
                        }

                        // Picking the party already shown on that call opens the group call
                        // control instead of calling, redirecting or adding them.
                        if (number.equals(call.displayedNumber) ){
                            NavigateTo.groupCallControlActivity(mView.getContext());
                            Ui.blockButtonInputTemporarily(v);
                        } else {

                            switch (bundle.getString("PICKABLE_ACTION","")){
                                case "new_call":
                                    CallsUtils.makeCall(v, number, mItem, secureCall);
                                    break;
                                case "redirect":
                                    CallsUtils.makeRedirect(mView, call, number);
                                    break;
                                case "addParty":
                                    CallsUtils.makeAddParty(mView, call, number);
                                    break;
                                default:
                                    break;
                            }

                        }
                        // Pick mode always ends here, so it never reaches the dialog choices
                        // below.
                        return;

                    }
                    //Go to group call activity, if the contact is the displayed call
                    boolean callIsDisplayed = (callDisplay.callToHandle != null && callDisplay.callToHandle.displayedNumber != null && callDisplay.callToHandle.displayedNumber.equals(mItem.getDefaultNumber()));
                    // This check only runs outside pick mode.
                    if (callIsDisplayed) {
                        NavigateTo.groupCallControlActivity(mView.getContext());
                        Ui.blockButtonInputTemporarily(v);
                        return;
                    }

                    // Both options allowed shows a dialog offering both; redirect only shows it
                    // with the new-call flag false; new call only dials at once without a dialog
                    // or an input block.
                    if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
                        EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mItem, callDisplay.callToHandle, secureCall, true, true));
                        Ui.blockButtonInputTemporarily(v);
                    } else if (callDisplay.hasRedirectAllowed) {
                        EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mItem, callDisplay.callToHandle, secureCall, false, true));
                        Ui.blockButtonInputTemporarily(v);
                    } else if (callDisplay.hasNewCallAllowed) {
                        CallsUtils.makeCall(v, number, mItem, secureCall);
                    } else {
                        Logger.w(String.format("Unexpected. should never happen. %s", callDisplay));
                    }
                }
            });
        }

        /**
         * No event is detected by comparing the formatted string with the no-events resource
         * string. INVISIBLE keeps the row height stable.
         */
        private void displayNextPresenceState(Context context, Contact contact) {
            String timeOfNextState = Strings.getNextPresenceStateTimeString(context, contact.nextCalendarPresenceState, contact.timeNextCalendarPresenceState);
            if (!timeOfNextState.equals(context.getString(R.string.text_nextPresenceState_NO_EVENTS))) {
                mNextStatusText.setText(timeOfNextState);
                mNextStatusText.setVisibility(View.VISIBLE);
            } else {
                //Keep the blank space when there is no next event
                mNextStatusText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Requires publicInfo to be non-null, which bind checks before calling. Presence maps to a
         * colour and to the profile ring; AVAILABLE hides the header text but keeps its space.
         */
        private void displayContactIUser(Context context, Contact contact) {
            String customPresenceState = contact.publicInfo.customPresenceState;
            if (customPresenceState != null && customPresenceState.length() > 0) {
                mCustomStatusText.setText(customPresenceState);
                mCustomStatusText.setVisibility(View.VISIBLE);
            } else {
                //Keep the blank space when there is no custom presence state
                mCustomStatusText.setVisibility(View.INVISIBLE);
            }

            Strings.PresenceState state = Strings.getPresenceState(contact.publicInfo.presenceState);
            int color = PresenceStateToColorConverter.getColorResource(context, state);
            mStatusHeader.setTextColor(color);
            mProfileColor.setState(state);
            String presenceStateString = Strings.getPresenceStateLabel(context, contact.publicInfo.presenceState);
            if (state.equals(Strings.PresenceState.AVAILABLE)) {
                mStatusHeader.setVisibility(View.INVISIBLE);
            } else {
                mStatusHeader.setVisibility(View.VISIBLE);
                mStatusHeader.setText(presenceStateString);
            }
            // contact and mItem are the same object when called from bind, so reading either gives
            // the same photo.
            if (mItem.publicInfo.urlPhoto != null) {
                Ui.setImageView(context, mImage, contact.publicInfo.urlPhoto);
            } else {
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, context.getTheme()));
            }
            mSecretIcon.setVisibility(mItem.publicInfo.isHidden ? View.VISIBLE : View.GONE);
            // Company is always hidden for this contact type; only the title can show.
            company.setVisibility(View.GONE);

            //Display title
            if (mItem.privateInfo != null && mItem.privateInfo.title != null) {
                title.setText(mItem.privateInfo.title);
            }
            // Visibility is set on every bind, so stale text from a recycled row stays hidden when
            // the title is absent.
            title.setVisibility((mItem.privateInfo != null && mItem.privateInfo.title != null) ? View.VISIBLE : View.GONE);
        }

        /**
         * Used for every contact that is not an IUser with publicInfo. Presence views are hidden,
         * and company and title show only when present.
         */
        private void displayContactUserContact(Context context, Contact contact) {
            if (mItem.publicInfo != null && mItem.publicInfo.urlPhoto != null) {
                Ui.setImageView(context, mImage, contact.publicInfo.urlPhoto);
            } else {
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, context.getTheme()));
            }
            mProfileColor.setIsNone();
            mStatusHeader.setVisibility(View.INVISIBLE);
            mNextStatusText.setVisibility(View.INVISIBLE);
            mCustomStatusText.setVisibility(View.INVISIBLE);
            mSecretIcon.setVisibility(View.GONE);

            //DisplayTitle and companyName
            if (mItem.privateInfo != null && mItem.privateInfo.company != null) {
                company.setText(mItem.privateInfo.company);
            }
            company.setVisibility((mItem.privateInfo != null && mItem.privateInfo.company != null) ? View.VISIBLE : View.GONE);
            if (mItem.privateInfo != null && mItem.privateInfo.title != null) {
                title.setText(mItem.privateInfo.title);
            }
            title.setVisibility((mItem.privateInfo != null && mItem.privateInfo.title != null) ? View.VISIBLE : View.GONE);
        }

        /**
         * Runs on every bind, so any notifyDataSetChanged redraws every row by this path.
         * displayNextPresenceState runs first for all contacts; for non-IUser rows
         * displayContactUserContact then hides that text again.
         */
        void bind(int position) {
            mItem = mValues.get(position);
            Context context = mCallButton.getContext();
            String contactNumber = mItem.getDefaultNumber();
            displayNextPresenceState(context, mItem);
            // The secure-call icon needs both the per-number preference and no ongoing call.
            boolean secureCallPreferred = Settings.getContactSecureCallPreferred(context, contactNumber);
            //The secure call button is hidden while a call is ongoing
            secure_call_button.setVisibility((secureCallPreferred && (mCallsOngoing == null || mCallsOngoing.size() == 0)) ? View.VISIBLE : View.GONE);
            if ("IUser".equals(mItem.alias) && mItem.publicInfo != null) {
                displayContactIUser(context, mItem);
            } else {
                displayContactUserContact(context, mItem);
             }
            mStarredIcon.setVisibility((mItem.privateInfo != null && mItem.privateInfo.starred)  ? View.VISIBLE : View.GONE);
            if (mItem.displayName != null) {
                // Name highlighting only happens for contacts that came back with search
                // matchings.
                mName.setText( mItem.matchings == null ? mItem.displayName : getMatchingNameText(context, searchText, mItem.displayName));
            } else {
                mName.setText("");
            }
            if (mItem.matchings != null){
                matchingsResult.setText(getMatchingResultText(context, mItem.matchings, searchText));
                matchingsResult.setVisibility(View.VISIBLE);
            } else {
                matchingsResult.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the button's space so rows stay aligned.
            if (TextUtils.isEmpty(contactNumber)) {
                mCallButton.setVisibility(View.INVISIBLE);
                mCallButtonTelephonicStateText.setVisibility(View.INVISIBLE);
            } else {
                int callButtonDrawable = getCallButtonDrawable(context);
                // Telephonic state is only known for IUser contacts with publicInfo; others pass
                // null and get the layout CallsUtils returns for that.
                CallsUtils.TelephonicStateProperties stateProperties = CallsUtils.getLayoutTelephonicState(
                        "IUser".equals(mItem.alias) && mItem.publicInfo != null ? mItem.publicInfo.telephonicState : null);
                // A -1 from getCallButtonDrawable means the telephonic-state drawable is used
                // instead of an action style.
                mCallButton.setImageDrawable(context.getResources().getDrawable(callButtonDrawable == -1 ? stateProperties.drawableId : callButtonDrawable, context.getTheme()));
                // A colorTint of -1 means the drawable is left untinted.
                if (stateProperties.colorTint != -1){
                    mCallButton.getDrawable().setColorFilter(ContextCompat.getColor(context, stateProperties.colorTint), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }

                mCallButtonTelephonicStateText.setText(stateProperties.stringId);
                mCallButton.setVisibility(View.VISIBLE);
                mCallButtonTelephonicStateText.setVisibility(View.VISIBLE);
            }
            // Each bind posts a hide request, so redrawing the list asks listeners to close any
            // open call dialog.
            EventBus.getDefault().post(new CallContactShower.HideCallDialogMessage());
        }
    }

    /**
     * Keywords come from splitting on single spaces. Only the first case-insensitive occurrence of
     * each keyword is highlighted, spanning the keyword's length. For example, "an li" on "Anna
     * Lind" highlights "An" at 0 and "Li" at 5.
     */
    private Spannable getMatchingNameText(Context context, String searchKeyword, String matchingText) {
        Spannable spannableString = new SpannableString(matchingText);
        int backgroundColor = ContextCompat.getColor(context, R.color.highlight_background);
        int foregroundColor = ContextCompat.getColor(context, R.color.highlight_foreground);
        
        String[] keywords = TextUtils.isEmpty(searchKeyword) ? new String[]{} : searchKeyword.split(" ");
        for (String kw : keywords) {
            int index = matchingText.toLowerCase().indexOf(kw.toLowerCase());
            if (index > -1) {
                spannableString.setSpan(new BackgroundColorSpan(backgroundColor), index, index + kw.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(foregroundColor), index, index + kw.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }
    
    /**
     * Builds one "Label: value" line per matched field in a fixed order, then highlights each
     * keyword's first occurrence within each value. An empty search returns an empty text.
     */
    private Spannable getMatchingResultText(Context context, Contact.Matchings matchings, String searchKeyword) {
        if (TextUtils.isEmpty(searchKeyword)) {
            return new SpannableString("");
        }

        int backgroundColor = ContextCompat.getColor(context, R.color.highlight_background);
        int foregroundColor = ContextCompat.getColor(context, R.color.highlight_foreground);

        String[] keywords = searchKeyword.split(" ");
        List<MatchingText> matchingTextList = new ArrayList<>();
        if (matchings.firstName != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_firstName), matchings.firstName));
        if (matchings.lastName != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_lastName), matchings.lastName));
        if (matchings.nickName != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_nickName), matchings.nickName));
        if (matchings.title != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_title), matchings.title));
        if (matchings.label != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_label), matchings.label));
        if (matchings.addressNumber != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_addressNumber), matchings.addressNumber));
        if (matchings.ivrName != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_ivrName), matchings.ivrName));
        if (matchings.location != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_location), matchings.location));
        if (matchings.company != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_company), matchings.company));
        if (matchings.department != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_department), matchings.department));
        if (matchings.emails != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_emails), matchings.emails));
        if (matchings.workNumbers != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_workNumbers), matchings.workNumbers));
        if (matchings.homeNumbers != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_homeNumbers), matchings.homeNumbers));
        if (matchings.mobileNumbers != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_mobileNumbers), matchings.mobileNumbers));
        if (matchings.websites != null) matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_websites), matchings.websites));

        // Array matches are joined with ", " into one line under a single label.
        if (matchings.tagNames != null && matchings.tagNames.length > 0) {
            String matchingLabel = formatMatchingLabel(context, R.string.search_matching_tagNames);
            StringBuilder matchedTagNames = new StringBuilder();
            for (int i = 0; i < matchings.tagNames.length; i++) {
                matchedTagNames.append(matchings.tagNames[i]);
                if (i < matchings.tagNames.length - 1) {
                    matchedTagNames.append(", ");
                }
            }
            String matchingText = matchedTagNames.toString();
            matchingTextList.add(new MatchingText(matchingLabel, matchingText));
        }

        if (matchings.duties != null && matchings.duties.length > 0) {
            String matchingLabel = formatMatchingLabel(context, R.string.search_matching_duties);
            StringBuilder matchedDuties = new StringBuilder();
            for (int i = 0; i < matchings.duties.length; i++) {
                matchedDuties.append(matchings.duties[i]);
                if (i < matchings.duties.length - 1) {
                    matchedDuties.append(", ");
                }
            }
            String matchingText = matchedDuties.toString();
            matchingTextList.add(new MatchingText(matchingLabel, matchingText));
        }

        if (matchings.pstnNumbers != null && matchings.pstnNumbers.length > 0) {
            String matchingLabel = formatMatchingLabel(context, R.string.search_matching_pstnNumbers);
            StringBuilder matchedPstnNumbers = new StringBuilder();
            for (int i = 0; i < matchings.pstnNumbers.length; i++) {
                // Spaces are removed from numbers before joining, so keywords are matched against
                // the compacted numbers.
                matchedPstnNumbers.append(matchings.pstnNumbers[i].replace(" ", ""));
                if (i < matchings.pstnNumbers.length - 1) {
                    matchedPstnNumbers.append(", ");
                }
            }
            String matchingText = matchedPstnNumbers.toString();
            matchingTextList.add(new MatchingText(matchingLabel, matchingText));
        }

        if (matchings.plmnNumbers != null && matchings.plmnNumbers.length > 0) {
            String matchingLabel = formatMatchingLabel(context, R.string.search_matching_plmnNumbers);
            StringBuilder matchedPlmnNumbers = new StringBuilder();
            for (int i = 0; i < matchings.plmnNumbers.length; i++) {
                matchedPlmnNumbers.append(matchings.plmnNumbers[i].replace(" ", ""));
                if (i < matchings.plmnNumbers.length - 1) {
                    matchedPlmnNumbers.append(", ");
                }
            }
            String matchingText = matchedPlmnNumbers.toString();
            matchingTextList.add(new MatchingText(matchingLabel, matchingText));
        }

        // The full text is built first so that span positions can be computed against it
        // afterwards.
        StringBuilder searchResultsStringBuilder = new StringBuilder();
        for (MatchingText matchingTextItem : matchingTextList) {
            searchResultsStringBuilder.append(matchingTextItem.getFullText());
        }

        Spannable spannableString = new SpannableString(searchResultsStringBuilder.toString());
        int spanOffset = 0;
        for (MatchingText matchingTextItem : matchingTextList) {
            int matchingLabelLength = matchingTextItem.getMatchingLabelLength();
            for (String keyword : keywords) {
                int index = matchingTextItem.getMatchingText().toLowerCase().indexOf(keyword.toLowerCase());
                if (index > -1) {
                    // The start is the characters of earlier lines, plus this line's label, plus
                    // the index in the value. If line one is "First name: Anna\n" (17 chars) and
                    // the label is "Company: " (9), a keyword at index 0 starts at 26.
                    int startIndex = spanOffset + matchingLabelLength + index;
                    int endIndex = startIndex + keyword.length();
                    spannableString.setSpan(new BackgroundColorSpan(backgroundColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(foregroundColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Advances by the whole line including its newline, keeping later offsets aligned with
            // the concatenated text.
            spanOffset += matchingTextItem.getFullText().length();
        }
        return spannableString;
    }

    /**
     * One line of match text; the label already ends in ": ", and its length is what shifts
     * highlight offsets past it.
     */
    public class MatchingText {
        String matchingLabel = null;
        String matchingText = null;
        MatchingText(String matchingLabel, String matchingText) {
            this.matchingLabel = matchingLabel;
            this.matchingText = matchingText;
        }

        String getFullText() {
            return this.matchingLabel + this.matchingText + '\n';
        }

        int getMatchingLabelLength() {
            return (this.matchingLabel == null ? 0 : this.matchingLabel.length());
        }

        String getMatchingText() {
            return this.matchingText;
        }
    }

    private String formatMatchingLabel(Context context, int id) {
        // The appended ": " is counted in getMatchingLabelLength, so changing this suffix changes
        // highlight positions consistently.
        return context.getResources().getString(id) + ": ";
    }

}
