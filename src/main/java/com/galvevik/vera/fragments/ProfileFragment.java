/*
 * Shows one contact's profile inside ProfileActivity: name, presence, photo, a list of detail
 * rows, relations, duties, professional postal addresses and restricted call rules. onStart reads
 * the contact from the host activity and calls fillProfile, which empties every list with
 * clearLayouts, adds one block per non-empty field through the getItem overloads, and fades the
 * scroll view in. The activity can push a newer contact through reloadData. Restricted call rules
 * reach onMessageEvent as a Rule array over EventBus, so registration spans onStart to onStop. On
 * the user's own profile, initCustomPresence and updateCustomPresenceMessage let the custom
 * presence message be edited and sent through UserProfile.updateCustomStatus.
 */
package com.galvevik.vera.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.ProfileActivity;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.RestrictedCallRules;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.ProfileStateImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Both onStart and initCustomPresence cast getActivity() to ProfileActivity, so this fragment can
 * only be hosted by that activity; any other host fails with a ClassCastException.
 */
public class ProfileFragment extends Fragment {

    /**
     * Only used for the character counter: Strings.getCustomMessageCharacterCountLabel receives
     * the current text length and this value to build the counter text.
     */
    private static final int MAX_MESSAGE_LENGTH = 140;

    /**
     * Parent used by every inflate call with attachToRoot false, so rows get layout params from it
     * without being attached to it; it is whatever container onCreateView received, possibly null.
     */
    private ViewGroup mContainer;
    /**
     * These views are bound in onCreateView and must exist before clearLayouts, fillProfile or
     * onMessageEvent touch them.
     */
    private ScrollView scrollView;
    private LinearLayout profileListView, relationListView, dutiesListView, restrictedCallRulesView;
    private LinearLayout professionalPostalAddressesListView;
    private RelativeLayout avatarUpdateLayout;
    private RelativeLayout avatarResetLayout;

    // true if contact detail activity loading is allowed
    boolean allowOpenContactDetail = false;

    /**
     * Whether the custom message editor is currently open; the edit button flips it on every tap,
     * the IME send action sets it to false and initCustomPresence resets it to false on each fill.
     */
    private boolean isEditCustomMessage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers before filling so that a Rule array posted while fillProfile runs can already
     * reach onMessageEvent; onStop unregisters, keeping one registration per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The contact may not be loaded yet; then the view stays hidden and transparent, as left
        // by clearLayouts in onCreateView, until reloadData delivers it.
        ProfileActivity context = (ProfileActivity) getActivity();
        Contact item = context.getContactData();
        if (item != null) {
            fillProfile(item, context.isUpdateAllowed());
        } else {
            Logger.d("Contact not ready to display!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        mContainer = container;

        scrollView = view.findViewById(R.id.fragment_profile);
        profileListView = view.findViewById(R.id.profile_list);
        relationListView = view.findViewById(R.id.profile_relations_list);
        dutiesListView = view.findViewById(R.id.profile_duties_list);
        restrictedCallRulesView = view.findViewById(R.id.profile_restricted_call_rules);
        professionalPostalAddressesListView = view.findViewById(R.id.profile_professional_postal_addresses_list);
        avatarUpdateLayout = view.findViewById(R.id.avatar_update_button_container);
        avatarResetLayout = view.findViewById(R.id.avatar_reset_button_container);
        // Starts the screen hidden, scrolled to the top and at alpha 0, so the first fillProfile
        // can fade it in.
        clearLayouts();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here and clearing all lists means every restart rebuilds the profile from
        // scratch in onStart.
        EventBus.getDefault().unregister(this);
        clearLayouts();
    }

    /**
     * Resets the screen to the state fillProfile expects before building rows: hidden, at the top,
     * fully transparent, avatar buttons invisible and four detail lists empty. The restricted call
     * rules list is not emptied here; onMessageEvent empties it itself on each delivery.
     */
    private void clearLayouts() {
        scrollView.setVisibility(View.GONE);
        scrollView.smoothScrollTo(0, 0);
        scrollView.setAlpha(0.0f);
        avatarUpdateLayout.setVisibility(View.INVISIBLE);
        avatarResetLayout.setVisibility(View.INVISIBLE);
        profileListView.removeAllViews();
        relationListView.removeAllViews();
        dutiesListView.removeAllViews();
        professionalPostalAddressesListView.removeAllViews();
    }

    /**
     * Entry point for the host activity when the contact changes; before onCreateView has produced
     * a view the call does nothing, and onStart later reads the contact from the activity instead.
     */
    public void reloadData(Contact contactItem, boolean isAllowUpdate) {
        Logger.in();
        if (getView() != null) {
            clearLayouts();
            fillProfile(contactItem, isAllowUpdate);
        }
    }
    /**
     * Shows the custom presence message and, when editing is allowed, turns the edit button into a
     * two-state toggle: the first tap opens the editor, the second sends the text through
     * updateCustomPresenceMessage. isAllowedUpdate is the own-profile flag passed by fillProfile;
     * the activity must also allow updates.
     */
    private void initCustomPresence(final View rootView, boolean isAllowedUpdate, final String customPresenceMessage) {
        ProfileActivity activity = (ProfileActivity) getActivity();
        final TextView customStatusView = rootView.findViewById(R.id.custom_status);
        // A null message shows the placeholder label instead; updateCustomPresenceMessage and the
        // read-only branch below compare against the same string resource to tell the placeholder
        // apart from a real message.
        customStatusView.setText(customPresenceMessage == null ?
                getResources().getString(R.string.label_add_additional_text) : customPresenceMessage);
        customStatusView.setVisibility(View.VISIBLE);

        Button editCustomStatusButton = rootView.findViewById(R.id.button_edit_custom_status);

        // Both checks are needed: the profile must be the user's own and ProfileActivity must
        // currently allow updates.
        if (isAllowedUpdate && activity.isUpdateAllowed()) {
        editCustomStatusButton.setVisibility(View.VISIBLE);
        RelativeLayout mLayoutLabel = rootView.findViewById(R.id.layout_custom_status);
        mLayoutLabel.setBackground(getResources().getDrawable(R.drawable.edit_text_background_style, rootView.getContext().getTheme()));
        final EditText editCustomStatus = rootView.findViewById(R.id.edit_custom_status);
        final TextView messageCharacterCount = rootView.findViewById(R.id.message_character_count);

        final LinearLayout layoutEditCustomStatus = rootView.findViewById(R.id.layout_edit_custom_status);
        // The editor always starts closed, so a rebuilt profile comes back in display mode even if
        // the editor was open before.
        layoutEditCustomStatus.setVisibility(View.GONE);
            editCustomStatusButton.setBackground(getResources().getDrawable(R.drawable.mtrx_edit_room_button, rootView.getContext().getTheme()));
            // Reset so that the first tap on the edit button after a refill opens the editor
            // rather than sending.
            isEditCustomMessage = false;

            // Only onTextChanged does work: the counter is rebuilt from the full current text
            // length on each change.
            editCustomStatus.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    messageCharacterCount.setText(Strings.getCustomMessageCharacterCountLabel(App.getAppContext(),editCustomStatus.getText().length(), MAX_MESSAGE_LENGTH));
                }
            });


            // The keyboard send action submits directly and closes the edit mode, so the next
            // button tap opens the editor again. Returning false leaves the action unconsumed for
            // default handling.
            editCustomStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        updateCustomPresenceMessage();
                        isEditCustomMessage = false;
                    }
                    return false;
                }
            });

            // The flag is flipped after either branch: false to true after opening, true to false
            // after sending.
            editCustomStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(!isEditCustomMessage) {
                        v.setBackground(getResources().getDrawable(R.drawable.mtrx_send_button_style, v.getContext().getTheme()));
                        customStatusView.setVisibility(View.GONE);
                        layoutEditCustomStatus.setVisibility(View.VISIBLE);
                        editCustomStatus.setHorizontallyScrolling(false);
                        editCustomStatus.setVerticalScrollBarEnabled(false);
                        // The field starts at one line and can grow up to five lines, wrapping
                        // instead of scrolling sideways.
                        editCustomStatus.setLines(1);
                        editCustomStatus.setMaxLines(5);
                        // Prefills with the message captured when initCustomPresence ran, not the
                        // text currently shown on the label; null leaves the field empty.
                        editCustomStatus.setText(customPresenceMessage);
                        // Places the cursor at the end of the prefilled text, or at 0 when there
                        // is none.
                        editCustomStatus.setSelection(TextUtils.isEmpty(customPresenceMessage) ? 0 : editCustomStatus.getText().length());
                        Ui.setFocusAndShowKeyboard(editCustomStatus);
                    }
                    else {
                        updateCustomPresenceMessage();
                    }
                    isEditCustomMessage = !isEditCustomMessage;
                }
            });
        }
        else {
            // Read-only case: without a real message the label would only show the placeholder, so
            // the whole label is hidden.
            editCustomStatusButton.setVisibility(View.GONE);
            if(customStatusView.getText().equals(getResources().getString(R.string.label_add_additional_text))) {
                customStatusView.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Closes the editor and restores the label, then sends the text only if it differs from what
     * is shown. While the request runs the label and edit button are hidden and the dot loader is
     * shown; fillProfile hides the loader again and initCustomPresence makes the label and button
     * visible on the next fill.
     */
    private void updateCustomPresenceMessage() {

        View view = getView();
        // This can run from the keyboard listener after the view has been destroyed, so a missing
        // view ends it early.
        if(view == null) return;

        Button editCustomStatusButton = view.findViewById(R.id.button_edit_custom_status);
        final EditText editCustomStatus = view.findViewById(R.id.edit_custom_status);
        final TextView customStatus = view.findViewById(R.id.custom_status);
        final LinearLayout layoutEditCustomStatus = view.findViewById(R.id.layout_edit_custom_status);
        editCustomStatusButton.setBackground(getResources().getDrawable(R.drawable.mtrx_edit_room_button, view.getContext().getTheme()));
        layoutEditCustomStatus.setVisibility(View.GONE);
        customStatus.setVisibility(View.VISIBLE);
        // The editor is closed before the change check, so even an unchanged message leaves
        // display mode restored.
        Ui.hideSoftKeyboard(editCustomStatus);
        // Line breaks are turned into spaces, e.g. "a\nb" becomes "a b", so the message is sent as
        // one line.
        String updatedStr = editCustomStatus.getText().toString().replace('\n', ' ');
        String defaultStr = getResources().getString(R.string.label_add_additional_text);
        // Two no-change cases: empty input while the placeholder is shown, or input equal to the
        // shown label. An empty input while a real message is shown passes this check and is sent
        // as an empty string.
        if((TextUtils.isEmpty(updatedStr) && customStatus.getText().toString().equals(defaultStr)) ||
                updatedStr.contentEquals(customStatus.getText())) {
            return;
        }

        UserProfile item = UserProfile.getCurrent();
        // Without a current user profile nothing is sent; the editor is already closed at this
        // point.
        if(item == null) return;


        FirebaseHandler.logAnalytics(App.getAppContext(),"cli_changes" );

        customStatus.setVisibility(View.GONE);
        editCustomStatusButton.setVisibility(View.INVISIBLE);
        // The loader stands in for the hidden label and button until the profile is refilled.
        view.findViewById(R.id.dot_loader).setVisibility(View.VISIBLE);
        item.updateCustomStatus(App.getAppContext(),updatedStr);
    }


    /**
     * Runs on the main thread because it changes views; the view is emptied first so repeated
     * deliveries never stack duplicate blocks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RestrictedCallRules.Rule[] rules) {
        restrictedCallRulesView.removeAllViewsInLayout();

        // An empty array hides the whole section.
        if (rules.length == 0) {
            restrictedCallRulesView.setVisibility(View.GONE);
        } else {
            ArrayList<String> rcr = new ArrayList<>();
            UserProfile myProfile = UserProfile.getCurrent();

            // When the user's enterprise allows private billing of restricted calls from a mobile
            // phone, the first line states whether the user has it switched on.
            if(myProfile != null && myProfile.user != null && myProfile.ent.allowPrivateBillOnRestrictedCallFromMobilePhone) {
                rcr.add(getLabel(myProfile.user.privateBillOnRestrictedCallFromMobilePhone ? R.string.fragment_profile_rcr_invoice_active : R.string.fragment_profile_rcr_invoice_inactive));
            }

            // Only activated rules that apply to calls, SMS or both are listed. Example for a rule
            // labelled X: both flags give "X (<call label>,<sms label>)"; calls only first give "X
            // (<call label>," and the trailing comma is replaced by ")", giving "X (<call
            // label>)"; SMS only gives "X (<sms label>)".
            for (RestrictedCallRules.Rule rule : rules) {
                if (rule.activated && (rule.applyToSMS || rule.applyToVoiceCall)) {
                    String ruleString = rule.label + " (";
                    if (rule.applyToVoiceCall) {
                        ruleString += getLabel(R.string.fragment_profile_rcr_call_label);
                        ruleString += ",";
                    }
                    if (rule.applyToSMS) {
                        ruleString += getLabel(R.string.fragment_profile_restricted_rcr_sms_label);
                    }
                    if(ruleString.endsWith(",")) {
                        ruleString = ruleString.substring(0, ruleString.length() - 1) + ")";
                    } else {
                        ruleString = ruleString + ")";
                    }
                    rcr.add(ruleString);
                }
            }
            if (rcr.size() > 0) {
                Logger.d("RCR = "+rcr.toArray(new String[0]).length+" "+rcr.size());
                // All lines go into one titled block through the String array getItem, which trims
                // each line and skips empty ones.
                restrictedCallRulesView.addView(getItem(rcr.toArray(new String[0]), getLabel(R.string.fragment_profile_rcr_label)));
                restrictedCallRulesView.setVisibility(View.VISIBLE);
            }
        }
    }


    private void fillProfile(@Nullable final Contact contactItem, boolean isAllowedUpdate) {
// Safety net if contactItem is null
        if (contactItem == null) {
            Logger.d("Contact not initialzed yet");
            return;
        }
        // Capability check and view lookups below both rely on this view existing.
        View rootView = getView();

        // Rules are requested only when the app supports profile updates; their result arrives
        // through onMessageEvent, not as a return value.
        if(rootView != null && new ApplicationCapabilities(rootView.getContext()).isProfileUpdateSupported()) {
            RestrictedCallRules.fetch(rootView.getContext(), false);
        }

        scrollView.setVisibility(View.GONE);
        // Own profile drives three things: the avatar buttons, editing of the custom message, and
        // whether relation rows open contact details on tap.
        boolean isMyProfile = UserProfile.isMyself(contactItem.contactId);
        allowOpenContactDetail = isMyProfile;
        // Clearing again also restores alpha 0, so the fade at the end always starts from fully
        // transparent.
        clearLayouts();

        final String name = contactItem.displayName;

        TextView nameView = rootView.findViewById(R.id.name);
        TextView statusView = rootView.findViewById(R.id.availability);
        ImageView topImageView = rootView.findViewById(R.id.profile_image);
        // Hides the loader shown by updateCustomPresenceMessage, so a refill after the update ends
        // the waiting state.
        rootView.findViewById(R.id.dot_loader).setVisibility(View.GONE);
        avatarUpdateLayout.setVisibility((isMyProfile && isAllowedUpdate) ? View.VISIBLE : View.INVISIBLE);
        avatarResetLayout.setVisibility((isMyProfile && isAllowedUpdate) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.profile_line).setVisibility(View.VISIBLE);

        ProfileStateImageView statusImage = rootView.findViewById(R.id.profile_color);
        // Without public info only the name and the placeholder photo are shown; every detail list
        // stays empty.
        if (contactItem.publicInfo != null) {
            Contact.PublicInfo publicInfo = contactItem.publicInfo;
            String presenceStateStrVal = Strings.getPresenceStateLabel(getActivity(), publicInfo.presenceState);
            Strings.PresenceState presenceState = Strings.getPresenceState(publicInfo.presenceState);
            int resId = PresenceStateToColorConverter.getColorResource(getActivity(), presenceState);
            // The available state shows no status text; every other state shows its label in the
            // colour mapped to that state.
            if (Strings.getPresenceState(publicInfo.presenceState).equals(Strings.PresenceState.AVAILABLE)) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setText(presenceStateStrVal);
                statusView.setTextColor(resId);
                statusView.setVisibility(View.VISIBLE);
            }

            nameView.setText(name);

            // Passes isMyProfile, not isAllowedUpdate; the latter only gates the avatar buttons
            // here, while initCustomPresence checks the activity's own update flag.
            initCustomPresence(rootView, isMyProfile, publicInfo.customPresenceState);

            statusImage.setState(presenceState);

            // A null or empty photo URL both fall back to the placeholder image.
            if (publicInfo.urlPhoto == null || TextUtils.isEmpty(publicInfo.urlPhoto)) {
                topImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_placeholder));
            } else {
                Ui.setImageView(getActivity(), topImageView, publicInfo.urlPhoto);
            }

            // Each single-value field gets its own row only when non-empty; the order of these
            // checks is the on-screen order.
            if (!TextUtils.isEmpty(publicInfo.nickName)) {
                profileListView.addView(getItem(publicInfo.nickName, getLabel(R.string.fragment_profile_nickName)));
            }

            if (!TextUtils.isEmpty(publicInfo.department)) {
                profileListView.addView(getItem(publicInfo.department, getLabel(R.string.fragment_profile_department)));
            }

            if (!TextUtils.isEmpty(publicInfo.title)) {
                profileListView.addView(getItem(publicInfo.title, getLabel(R.string.fragment_profile_job_title)));
            }

            if (!TextUtils.isEmpty(publicInfo.additionalExplanations)) {
                profileListView.addView(getItem(publicInfo.additionalExplanations, getLabel(R.string.fragment_profile_additionalExplanations)));
            }

            if (!TextUtils.isEmpty(publicInfo.addressNumber)) {
                profileListView.addView(getItem(publicInfo.addressNumber, getLabel(R.string.fragment_profile_phone_label)));
            }

            // Array fields need a non-null array with at least one element; empty entries inside
            // it are skipped later by getItem.
            if (isValid(publicInfo.homeNumbers)) {
                profileListView.addView(getItem(publicInfo.homeNumbers, getLabel(R.string.fragment_profile_external_number_one_label)));
            }
            if (isValid(publicInfo.mobileNumbers)) {
                profileListView.addView(getItem(publicInfo.mobileNumbers, getLabel(R.string.fragment_profile_external_number_two_label)));
            }

            // Fixed and mobile numbers share one label: when both arrays have entries they are
            // concatenated into one block, otherwise whichever exists is shown.
            if (isValid(publicInfo.pstnNumbers) && isValid(publicInfo.plmnNumbers)) {
                profileListView.addView(getItem(Strings.stringArrayConcat(publicInfo.pstnNumbers
                        , publicInfo.plmnNumbers),
                        getLabel(R.string.fragment_profile_my_numbers_label)));
            } else if (isValid(publicInfo.pstnNumbers)) {
                profileListView.addView(getItem(publicInfo.pstnNumbers, getLabel(R.string.fragment_profile_my_numbers_label)));
            } else if (isValid(publicInfo.plmnNumbers)) {
                profileListView.addView(getItem(publicInfo.plmnNumbers, getLabel(R.string.fragment_profile_my_numbers_label)));
            }

            if (isValid(publicInfo.emails)) {
                profileListView.addView(getItem(publicInfo.emails, getLabel(R.string.fragment_profile_email_label)));
            }

            // The section becomes visible whenever the array is non-null, so an empty array leaves
            // it visible with no rows.
            if (publicInfo.professionalPostalAddresses != null) {
                professionalPostalAddressesListView.setVisibility(View.VISIBLE);
                if (isValid(publicInfo.professionalPostalAddresses)) {
                    professionalPostalAddressesListView.addView(getItem(publicInfo.professionalPostalAddresses, getLabel(R.string.fragment_profile_addresses_title)));
                }
            }

            if (publicInfo.duties != null) {
                dutiesListView.setVisibility(View.VISIBLE);
                if (isValid(publicInfo.duties)) {
                    dutiesListView.addView(getItem(publicInfo.duties, getLabel(R.string.fragment_profile_duties)));
                }
            }

            // Each of the six relation kinds becomes its own collapsible block of contact rows,
            // added only when that array has entries.
            if (publicInfo.relations != null) {
                relationListView.setVisibility(View.VISIBLE);
                Contact.Relations relations = publicInfo.relations;
                if (isValid(relations.assistantOf)) {
                    relationListView.addView(getItem(relations.assistantOf, getLabel(R.string.fragment_profile_relation_assistant_of)));
                }
                if (isValid(relations.assistants)) {
                    relationListView.addView(getItem(relations.assistants, getLabel(R.string.fragment_profile_relation_assistants)));
                }
                if (isValid(relations.substituteOf)) {
                    relationListView.addView(getItem(relations.substituteOf, getLabel(R.string.fragment_profile_relation_substitute_of)));
                }
                if (isValid(relations.substitutes)) {
                    relationListView.addView(getItem(relations.substitutes, getLabel(R.string.fragment_profile_relation_substitutes)));
                }
                if (isValid(relations.superiorOf)) {
                    relationListView.addView(getItem(relations.superiorOf, getLabel(R.string.fragment_profile_relation_superior_of)));
                }
                if (isValid(relations.superiors)) {
                    relationListView.addView(getItem(relations.superiors, getLabel(R.string.fragment_profile_relation_superiors)));
                }
            }
        } else {
            topImageView.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.profile_placeholder));

            nameView.setText(name);
        }
        // Made visible at alpha 0, then faded to full opacity over 300 ms.
        scrollView.setVisibility(View.VISIBLE);
// smooth transition
        scrollView.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * True only for a non-null array with at least one element; length is never negative, so <= 0
     * means empty.
     */
    private boolean isValid(String[] stringArray) {
        if (stringArray == null || stringArray.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as the String array overload, for relation contact arrays.
     */
    private boolean isValid(Contact[] contacts) {
        if (contacts == null || contacts.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Same rule again, for postal address arrays; a separate overload is needed because each
     * getItem overload takes its own array type.
     */
    private boolean isValid(Contact.ProfessionalPostalAddresses[] professionalPostalAddresses) {
        if (professionalPostalAddresses == null || professionalPostalAddresses.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds a details block with one untrimmed text row. A null title hides both the title and
     * the expand icon; otherwise the icon keeps its layout visibility, since no expand behaviour
     * is attached here.
     */
    private View getItem(String label, String title) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.item_profile_details, mContainer, false);
        final ImageView expandIcon = view.findViewById(R.id.expand_icon);

        final TextView tv = view.findViewById(R.id.label);
        if (title != null) {
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
            expandIcon.setVisibility(View.GONE);
        }

        LinearLayout messagesListView = view.findViewById(R.id.messages_list);

        View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_text, mContainer, false);
        TextView messageView = layoutView.findViewById(R.id.messages);
        messageView.setText(label);
        messagesListView.addView(layoutView);

        return view;
    }

    /**
     * Builds a details block with one row per entry: entries are trimmed and null or empty ones
     * skipped, e.g. {" 12 ", "", null} gives one row "12". If every entry is skipped the block
     * shows only its title.
     */
    private View getItem(String[] stringarray, String title) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.item_profile_details, mContainer, false);
        final ImageView expandIcon = view.findViewById(R.id.expand_icon);

        final TextView tv = view.findViewById(R.id.label);
        if (title != null) {
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
            expandIcon.setVisibility(View.GONE);
        }

        LinearLayout messagesListView = view.findViewById(R.id.messages_list);

        for (String label : stringarray) {
            if (!TextUtils.isEmpty(label)) {
                View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_text, mContainer, false);
                TextView messageView = layoutView.findViewById(R.id.messages);
                messageView.setText(label.trim());
                messagesListView.addView(layoutView);
            }
        }

        return view;
    }

    /**
     * Builds a collapsible block of contact rows that starts collapsed; tapping the title area
     * toggles it with a fade and rotates the arrow icon. Rows open the contact's details only when
     * allowOpenContactDetail was set by fillProfile for the user's own profile.
     */
    private View getItem(final Contact[] contacts, String title) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.item_profile_details, mContainer, false);
        final ImageView expandIcon = view.findViewById(R.id.expand_icon);

        final TextView tv = view.findViewById(R.id.label);
        final LinearLayout listView = view.findViewById(R.id.messages_list);
        LinearLayout labelExpand = view.findViewById(R.id.label_expand);
        // A one-element array so the anonymous listeners can change the flag, which a captured
        // local boolean would not allow.
        final boolean[] expand = {true};

        if (title != null) {
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
            expandIcon.setVisibility(View.VISIBLE);
            // The tag records which arrow the current rotation stands for and is flipped each time
            // a rotation finishes.
            expandIcon.setTag(R.drawable.down_arrow);
        } else {
            tv.setVisibility(View.GONE);
            expandIcon.setVisibility(View.GONE);
        }

        // Collapsed and transparent at first, so the first tap takes the expand branch and fades
        // in from alpha 0.
        listView.setVisibility(View.GONE);
        listView.setAlpha(0.0f);

        labelExpand.setOnClickListener(new View.OnClickListener() {

// expand[0] blocks a new toggle until the running icon animation has ended
@Override
            public void onClick(View view) {
                if (expand[0]) {
                    expand[0] = false;

                    // Collapsing fades out first and sets GONE only when the fade ends; expanding
                    // must set VISIBLE before fading in, because a GONE view would not show the
                    // fade.
                    if (listView.getVisibility() == View.VISIBLE) {
                        listView.animate()
                                .alpha(0.0f)
                                .setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        listView.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        listView.animate()
                                .alpha(1.0f).setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                    }
                    // Asks the parent chain to treat the list as the focused child so a scrolling
                    // ancestor can bring it into view.
                    listView.getParent().requestChildFocus(listView, listView);
                    // Adds 180 degrees per toggle, so the icon goes 0, 180, 360 and so on instead
                    // of jumping back.
                    expandIcon.animate().rotation(expandIcon.getRotation() + 180f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    expand[0] = true;
                                    expandIcon.setTag((Integer)expandIcon.getTag() == R.drawable.down_arrow ? R.drawable.up_arrow : R.drawable.down_arrow);
                                }
                            });
                }
            }
        });

        for (final Contact contact : contacts) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_list_item, mContainer, false);
            itemView.findViewById(R.id.profile_line).setVisibility(View.GONE);
            // Tapping a row passes the contact's restUri under "CONTACT_URI" to the contact
            // details screen.
            if (allowOpenContactDetail) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.d("restUri : "+contact.restUri);
                        final Bundle bundle = new Bundle();
                        bundle.putString("CONTACT_URI", contact.restUri);
                        NavigateTo.contactDetailsActivity(v.getContext(), bundle);
                        Ui.blockButtonInputTemporarily(v);
                    }
                });
            }

            TextView nameView = itemView.findViewById(R.id.name);
            TextView statusHeader = itemView.findViewById(R.id.status_header);
            TextView statusNextView = itemView.findViewById(R.id.next_status);
            ImageView profileImageView = itemView.findViewById(R.id.profile_image);
            ProfileStateImageView statusImageColor = itemView.findViewById(R.id.profile_color);
            TextView customStatusView = itemView.findViewById(R.id.custom_status);
            ImageView hiddenStatusImage = itemView.findViewById(R.id.secret_icon);
            ImageButton callButton = itemView.findViewById(R.id.call_button);
            TextView callButtonState = itemView.findViewById(R.id.call_button_telephonic_state_text);

            // Calls cannot be started from this list, so the call button and its state text are
            // hidden while keeping their space.
            callButton.setVisibility(View.INVISIBLE);
            callButtonState.setVisibility(View.INVISIBLE);


            nameView.setText(contact.displayName);

            // A contact without public info shows only its name and the placeholder photo and
            // skips all presence handling.
            if (contact.publicInfo == null) {
                profileImageView.setImageDrawable(
                        ContextCompat.getDrawable(getActivity(), R.drawable.profile_placeholder));
                listView.addView(itemView);
                continue;
            }

            Strings.PresenceState presenceState = Strings.getPresenceState(contact.publicInfo.presenceState);
            int resId = PresenceStateToColorConverter.getColorResource(getActivity(), presenceState);
            statusHeader.setTextColor(resId);
            statusImageColor.setState(presenceState);

            String statusTitleLabel = Strings.getPresenceStateLabel(getActivity(), contact.publicInfo.presenceState);

            // INVISIBLE keeps the header's space in the row, unlike the profile header, which
            // removes its status text with GONE.
            if (presenceState.equals(Strings.PresenceState.AVAILABLE)) {
                statusHeader.setVisibility(View.INVISIBLE);
            } else {
                statusHeader.setVisibility(View.VISIBLE);
                statusHeader.setText(statusTitleLabel);
            }

            // Only null is treated as missing here; the profile header also treats an empty URL as
            // missing.
            if (contact.publicInfo.urlPhoto != null) {
                Ui.setImageView(getActivity(), profileImageView, contact.publicInfo.urlPhoto);
            } else {
                profileImageView.setImageDrawable(
                        ContextCompat.getDrawable(getActivity(), R.drawable.profile_placeholder));
            }

            // The hidden marker is only switched on; otherwise it keeps whatever visibility the
            // row layout gives it.
            if (contact.publicInfo.isHidden) {
                hiddenStatusImage.setVisibility(View.VISIBLE);
            }

            String nextCal = Strings.getNextPresenceStateTimeString(getActivity(), contact.nextCalendarPresenceState,
                    contact.timeNextCalendarPresenceState);

            // The next calendar change is shown unless the helper returned the localized "no
            // events" text, which is compared as a string.
            if (!nextCal.equals(getLabel(R.string.text_nextPresenceState_NO_EVENTS))) {
                statusNextView.setText(nextCal);
                statusNextView.setVisibility(View.VISIBLE);
            } else {
                statusNextView.setVisibility(View.INVISIBLE);
            }

            String customStatus = contact.publicInfo.customPresenceState;

            // A null or empty custom message hides the text while keeping its space.
            if (customStatus != null && customStatus.length() > 0) {
                customStatusView.setText(customStatus);
                customStatusView.setVisibility(View.VISIBLE);
            } else {
                customStatusView.setVisibility(View.INVISIBLE);
            }

            listView.addView(itemView);
        }

        return view;
    }

    /**
     * @param professionalPostalAddresses data source
     * @param title                       title of the item
     * @return item
     */
    private View getItem(Contact.ProfessionalPostalAddresses[] professionalPostalAddresses, String title) {

        // Builds a collapsible block of postal addresses with the same toggle behaviour as the
        // contact block; the title is always shown, since there is no null check here.
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.item_profile_details, mContainer, false);
        final ImageView expandIcon = view.findViewById(R.id.expand_icon);

        final TextView tv = view.findViewById(R.id.label);
        final LinearLayout listView = view.findViewById(R.id.messages_list);
        LinearLayout labelExpand = view.findViewById(R.id.label_expand);
        final boolean[] expand = {true};

        tv.setText(title);
        tv.setVisibility(View.VISIBLE);
        expandIcon.setVisibility(View.VISIBLE);
        expandIcon.setTag(R.drawable.down_arrow);

        listView.setVisibility(View.GONE);
        listView.setAlpha(0.0f);

        labelExpand.setOnClickListener(new View.OnClickListener() {

// expand[0] blocks a new toggle until the running icon animation has ended
@Override
            public void onClick(View view) {
                if (expand[0]) {
                    expand[0] = false;

                    if (listView.getVisibility() == View.VISIBLE) {
                        listView.animate()
                                .alpha(0.0f)
                                .setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        listView.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        listView.animate()
                                .alpha(1.0f).setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                    }
                    listView.getParent().requestChildFocus(listView, listView);
                    expandIcon.animate().rotation(expandIcon.getRotation() + 180f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    expand[0] = true;
                                    expandIcon.setTag((Integer)expandIcon.getTag() == R.drawable.down_arrow ? R.drawable.up_arrow : R.drawable.down_arrow);
                                }
                            });
                }
            }
        });

        for (final Contact.ProfessionalPostalAddresses address : professionalPostalAddresses) {
            // skip items without a type or with the default type
            if (address.type == null || address.type.equals("defaultNoSubPostalAddress")) {
                continue;
            }

            StringBuilder fullAddress = new StringBuilder();
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_address_list_item, mContainer, false);

            TextView addressTitleView = itemView.findViewById(R.id.full_address);

            // compute the address type
            switch (address.type) {
                // The billing, postal and visiting types map to localized headings; any other type
                // is shown as its raw value.
                case "billing":
                    fullAddress.append(getText(R.string.fragment_profile_billing_address));
                    break;
                case "postal":
                    fullAddress.append(getText(R.string.fragment_profile_postal_address));
                    break;
                case "visiting":
                    fullAddress.append(getText(R.string.fragment_profile_visiting_address));
                    break;
                default:
                    fullAddress.append(address.type);
            }


            // set the address
            if (address.name != null) {
                // Lines are joined with the platform line separator, and " :" follows the heading
                // only when a name is present. Example: type "postal", name X, city Y gives
                // "<postal heading> :", X, Y on three lines; without a name the next present part
                // starts straight on a new line after the heading.
                fullAddress.append(" :");
                fullAddress.append(System.getProperty("line.separator"));
                fullAddress.append(address.name);
            }
            if (address.address1 != null) {
                fullAddress.append(System.getProperty("line.separator"));
                fullAddress.append(address.address1);
            }
            if (address.district != null) {
                fullAddress.append(System.getProperty("line.separator"));
                fullAddress.append(address.district);
            }
            if (address.city != null) {
                fullAddress.append(System.getProperty("line.separator"));
                fullAddress.append(address.city);
            }
            if (address.country != null) {
                fullAddress.append(System.getProperty("line.separator"));
                fullAddress.append(address.country);
            }

            addressTitleView.setText(fullAddress);

            listView.addView(itemView);
        }

        return view;
    }
    /**
     * Reads strings through the activity, so it needs the fragment to be attached; every caller
     * runs while views exist.
     */
    private String getLabel(int id) {
        Activity activity = getActivity();
        return activity.getString(id);
    }
}
