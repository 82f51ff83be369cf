/*
 * Shows one call-forwarding rule and lets the user create, edit or delete it, or only view it.
 * onCreate reads the rule from the intent extras and picks a mode from the rule and the app
 * capabilities. It then builds either an editable form through setEditableMode, which runs the
 * five setup methods, or a read-only summary. The setup methods bind radio groups and text fields
 * to a WorkingForwardingRule copy, turn each choice into the rule's string codes and refresh the
 * summary labels. saveForwarding checks that copy and passes it to ForwardingRule.create or
 * update, while typing in the two contact fields queues searches whose Contacts.SearchResult
 * events fill the shared autocomplete adapter.
 */
package com.galvevik.vera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.adapters.AutoCompleteContactAdapter;
import com.galvevik.vera.core.ContactSearchHandler;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.AvailableServices;
import com.galvevik.vera.models.Contacts;
import com.galvevik.vera.models.ForwardingRule;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays single forwarding rule in CRUD format
 * <p>
 * There are three modes - Creation, Update and Read Only. Depending on initialized mode layout is displays different form.
 * DELETE feature is displayed in menu when UPDATE mode is activated, or for an updatable rule forwarding to a service.
 * Rules, which has {@link ForwardingRule#forwardOnService} enabled cannot be updated - displays in readonly mode.
 */
public class ForwardingRuleDetailActivity extends BaseActivity {

    /**
     * Created only in setEditableMode. It holds the last query text and a search queue that both
     * contact fields and onMessageEvent drive.
     */
    ContactSearchHandler mSearchHandler;
    /**
     * One adapter is shared by the specific-caller field and the other-contact field.
     * onMessageEvent refills it with whichever field has focus.
     */
    AutoCompleteContactAdapter autoCompleteAdapter;

    /**
     * Rule passed in through the "fwdObject" extra; null in creation mode. Read-only display,
     * update and delete all work from this object.
     */
    private ForwardingRule mForwardingRule = null;
    /**
     * Editable copy that the form listeners write into. In creation mode it starts as a new
     * WorkingForwardingRule, otherwise it comes from mForwardingRule.createWorkingFowardingRule().
     */
    private ForwardingRule.WorkingForwardingRule workingForwardingRule = null;
    /**
     * Second copy used only when creating a rule that forwards to a service. It stays null in
     * update and read-only modes, so code that touches it must be limited to creation mode.
     */
    private ForwardingRule.WorkingForwardingRule workingServiceForwardingRule = null;

    /**
     * isCreationMode holds when there is no rule and CRUD is allowed. After the guard in onCreate,
     * that means simply "no rule".
     */
    private boolean isCreationMode = false;
    /**
     * Update mode needs an existing rule that allows updates, CRUD support, and a rule whose
     * forwardOnService flag is off.
     */
    private boolean isUpdateMode = false;
    /**
     * Controls whether the delete menu is inflated. It is true in update mode, and also for
     * updatable rules whose destination is a service, which are still shown read-only.
     */
    private boolean isDeleteMode = false;
    /**
     * Copied from the rule's forwardOnService flag. When set, update mode is ruled out and the
     * read-only view shows only the services section.
     */
    private boolean isFwdtoService = false;


    /**
     * Maps the rule's filter code to the "which calls" radio button. "S" has no filter value of
     * its own: a specific caller is stored as filter "A" plus a non-empty specificCaller.
     */
    private static  HashMap<String, Integer> mapFwdFilterToWichRadioButton = new HashMap<>();
    /**
     * Maps the forwardType code to the "when" radio button. setupEditableWhen falls back to
     * "always" for any code not in this map.
     */
    private static  HashMap<String, Integer> mapFwdForwardTypeToWhenRadioButton = new HashMap<>();
    /**
     * Keys are no-answer delays in milliseconds, so 15000 selects the 15-second button. Only these
     * five exact values preselect a button.
     */
    private static  HashMap<Integer, Integer> mapFwdNADelayToSecondsRadioButton = new HashMap<>();
    /**
     * Maps each service radio button to its destination string. setupEditableService uses it to
     * show only services the account currently has, and the radio listener uses it to turn a
     * choice back into a destination.
     */
    private static  HashMap<Integer, String> mapRadioButtonServicesToDestination= new HashMap<>();

    /**
     * Fills the static lookup tables once, when the class loads. All instances share them
     * read-only afterwards.
     */
    static
    {
        mapFwdFilterToWichRadioButton.put("A", R.id.call_all);
        mapFwdFilterToWichRadioButton.put("X", R.id.call_anonymous);
        mapFwdFilterToWichRadioButton.put("E", R.id.call_external);
        mapFwdFilterToWichRadioButton.put("I", R.id.call_internal);
        mapFwdFilterToWichRadioButton.put("S", R.id.call_specific);

        mapFwdForwardTypeToWhenRadioButton.put("AL", R.id.always);
        mapFwdForwardTypeToWhenRadioButton.put("OB", R.id.busy);
        mapFwdForwardTypeToWhenRadioButton.put("NA", R.id.no_answer);
        mapFwdForwardTypeToWhenRadioButton.put("UR", R.id.unreachable);

        mapFwdNADelayToSecondsRadioButton.put(15000, R.id.second_15);
        mapFwdNADelayToSecondsRadioButton.put(30000, R.id.second_30);
        mapFwdNADelayToSecondsRadioButton.put(45000, R.id.second_45);
        mapFwdNADelayToSecondsRadioButton.put(60000, R.id.second_60);
        mapFwdNADelayToSecondsRadioButton.put(120000, R.id.second_120);

        mapRadioButtonServicesToDestination.put(R.id.service_AwayAttendant, "~AwayAttendant");
        mapRadioButtonServicesToDestination.put(R.id.service_AvailabilityAttendant, "~AvailabilityAttendant");
        mapRadioButtonServicesToDestination.put(R.id.service_BossSecretary, "~BossSecretary");
        mapRadioButtonServicesToDestination.put(R.id.service_CallBackOnBusy, "~CallBackOnBusy");
        mapRadioButtonServicesToDestination.put(R.id.service_CallBackOnNoAnswer, "~CallBackOnNoAnswer");
        mapRadioButtonServicesToDestination.put(R.id.service_CallQueuingService, "~CallQueuingService");
        mapRadioButtonServicesToDestination.put(R.id.service_CallScreeningService, "~CallScreeningService");
        mapRadioButtonServicesToDestination.put(R.id.service_PersonalAttendantService, "~PersonalAttendantService");
        mapRadioButtonServicesToDestination.put(R.id.service_RingBackTone, "~RingBackTone");
    }


    /* LIFETIME EVENTS */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first, so the activity is set up before the layout is
        // inflated and views are looked up.
        super.onCreate(savedInstanceState);

        Logger.in();
        setContentView(R.layout.activity_forwarding_rules_crud);

        // The rule arrives as a Serializable extra. A missing extra or key leaves mForwardingRule
        // null, which later selects creation mode.
        Bundle extra = getIntent().getExtras();
        if (extra != null && extra.containsKey("fwdObject")) {
            mForwardingRule = (ForwardingRule) extra.getSerializable("fwdObject");
            // The null check keeps a "fwdObject" key that maps to null from throwing here.
            isFwdtoService = (mForwardingRule != null && mForwardingRule.forwardOnService);
        } else {
            mForwardingRule = null;
            isFwdtoService = false;
        }

        // Without CRUD support there is nothing to create. The app can only show an existing rule,
        // so a missing rule ends the activity after a warning popup.
        ApplicationCapabilities capabilities = new ApplicationCapabilities(this);
        boolean isForwardingCRUDAllowed = capabilities.isForwardingCRUDSupported();
        if (!isForwardingCRUDAllowed && mForwardingRule == null) {
            Logger.w("WT?. Forwarding rule is null and CRUD not allowed. Should never enter to detail.");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            finish();
            return;
        }


        /*
         *  Three possible current mode:
         *  No rule exists and allowed to create --> Create mode (mForwardingRule==null and forwardingCRUD is  allowed)
         *  Rule exits  and displayed with allowed edit form --> Update mode  (isForwardingCRUDSupported and mForwardingRule != null and mForwardingRule.isUpdateAllowed)
         *  Rule exits  and displayed with not allowed edit form  --> Read Only mode (Forwarding rule is allowed but mForwardingRule.isNotUpdateAllowed)
         */

        isCreationMode = mForwardingRule == null && isForwardingCRUDAllowed;
        // The earlier return guarantees mForwardingRule is non-null whenever isCreationMode is
        // false, so the dereference here is reached only for an existing rule.
        isUpdateMode = !isCreationMode && mForwardingRule.isUpdateAllowed() && isForwardingCRUDAllowed && !isFwdtoService;
        // Example: an updatable service-destination rule with CRUD allowed gets isUpdateMode
        // false, because it is a service rule, but isDeleteMode true. It is shown read-only with a
        // delete menu.
        isDeleteMode = isUpdateMode || (!isCreationMode && mForwardingRule.isUpdateAllowed() && isForwardingCRUDAllowed && (ForwardingRuleConverter.isDestinationAsService(mForwardingRule.destination)));

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Logger.d("FWD C  " + isCreationMode +  " U" + isUpdateMode + "D" + isDeleteMode + " isService " + isFwdtoService);

        // Creation mode needs both working copies, because the user may still switch between a
        // normal rule and a service rule before saving.
        if (isCreationMode) {
            workingForwardingRule = new ForwardingRule.WorkingForwardingRule();
            workingServiceForwardingRule = new ForwardingRule.WorkingForwardingRule();
            setEditableMode();
        } else if (isUpdateMode && isDeleteMode) {
            workingForwardingRule = mForwardingRule.createWorkingFowardingRule();
            setEditableMode();
        } else{
            workingForwardingRule = mForwardingRule.createWorkingFowardingRule();
            setReadOnlyMode();
        }




        // The "not allowed" note shows only when CRUD is supported but the rule can be neither
        // updated nor deleted.
        boolean isNotShowText = !isForwardingCRUDAllowed || isCreationMode || isUpdateMode || isDeleteMode;
        findViewById(R.id.not_allowed_text).setVisibility(isNotShowText ? View.GONE : View.VISIBLE);
    }

    /**
     * Releases the rule and its working copy. Listeners that run after this point would find them
     * null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mForwardingRule = null;
        workingForwardingRule = null;
    }

    /**
     * Gives Ui.hideKeyboardDispatchTouchEvent a look at every touch before normal dispatch, so the
     * keyboard can be dismissed on touches outside the inputs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Ui.hideKeyboardDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /* ACTIONBAR MENU EVENTS */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Returning true without inflating leaves the toolbar without the delete item in create,
        // update-less and read-only views.
        if (!isDeleteMode) return true;
        getMenuInflater().inflate(R.menu.menu_forwarding_rules, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The delete only happens after the user confirms in the dialog.
            case R.id.item_delete_forwarding_rules:
                confirmDeleteForwardingRule();
                return false;
            default:
                return (super.onOptionsItemSelected(item));
        }
    }

    /**
     * Wires the "forward to service" switch and the service radio group that write
     * workingServiceForwardingRule. It must return before touching that field in update mode,
     * where the field is null.
     */
    private void setupEditableService() {
        List<String> currentServicesAsList = AvailableServices.getCurrentServicesAsList();

        final RadioGroup radioGroupServices = findViewById(R.id.radiogroup_services);

        // Both the switch and the list are hidden when the account has no services, and in update
        // mode, where a normal rule cannot be turned into a service rule.
        if (currentServicesAsList.size() == 0 || isUpdateMode) {
            findViewById(R.id.set_service_switch).setVisibility(View.GONE);
            findViewById(R.id.layout_services).setVisibility(View.GONE);
            return;
        }
        boolean isHidden = true;
        // Shows only buttons whose destination is in the current service list. In creation mode,
        // the first shown button in HashMap iteration order, which need not follow the put order,
        // is preselected and stored as the destination.
        for (Integer radioButtonId: mapRadioButtonServicesToDestination.keySet()) {
            String destination = mapRadioButtonServicesToDestination.get(radioButtonId);
            if (currentServicesAsList.contains(destination)) {
                (findViewById(radioButtonId)).setVisibility(View.VISIBLE);
                if (isCreationMode && isHidden) {
                    isHidden = false;
                    workingServiceForwardingRule.destination = destination;
                    radioGroupServices.check(radioButtonId);
                }
            }
            else
                (findViewById(radioButtonId)).setVisibility(View.GONE);
        }
        final TextView selectedService = findViewById(R.id.forwarding_services);

        // The summary label is set from the stored destination because the preselection above did
        // not go through the radio listener.
        selectedService.setText(ForwardingRuleConverter.getForwardingDestinationLabel(App.getAppContext(), workingServiceForwardingRule.destination));


        ((SwitchCompat)findViewById(R.id.set_service_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning the switch on hides the which/when/where sections and shows the service
                // list. saveForwarding reads the same switch to choose which working copy to
                // create.
                findViewById(R.id.layout_which).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                findViewById(R.id.layout_when).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                findViewById(R.id.layout_where).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                findViewById(R.id.layout_services).setVisibility(isChecked ? View.VISIBLE : View.GONE);


            }
        });

        radioGroupServices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id comes from this group's buttons, all of which are keys of the
                // map, so the lookup yields that button's destination.
                String destination = mapRadioButtonServicesToDestination.get(checkedId);
                workingServiceForwardingRule.destination = destination;

                selectedService.setText(ForwardingRuleConverter.getForwardingDestinationLabel(App.getAppContext(), destination));

            }
        });

    }


    /**
     * Swaps the read-only name label for the edit field and copies every edit into the working
     * label. In creation mode it copies into both working copies, so either one can be saved with
     * a name.
     */
    private void setupEditLabel() {

        findViewById(R.id.forwarding_name).setVisibility(View.GONE);
        final EditText forwardingEditName = findViewById(R.id.edit_text_forwarding_name);

        if (isUpdateMode) {
            // The label is preferred, and displayLabel is the fallback when it is null. The same
            // rule is used in read-only mode and in the delete dialog.
            forwardingEditName.setText(mForwardingRule.label ==null ? mForwardingRule.displayLabel : mForwardingRule.label );
        } else {
            forwardingEditName.setText("");
        }
        // setText above runs before this watcher is added, so the prefilled name does not pass
        // through it.
        forwardingEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button appears whenever the field holds any text and disappears when
                // it is emptied, including through clearForwardingName.
                findViewById(R.id.button_clear_forwarding_name).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

                workingForwardingRule.label = s.toString();
                // workingServiceForwardingRule exists only in creation mode, so this guard keeps
                // the null copy in update mode from being written.
                if (isCreationMode)
                    workingServiceForwardingRule.label = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        forwardingEditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the keyboard's Done action the field gives up focus and the keyboard is
                // hidden. Returning false still lets the default action handling run.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    forwardingEditName.clearFocus();

                    Ui.hideSoftKeyboard(findViewById(R.id.edit_text_forwarding_name));

                }
                return false;
            }
        });
        findViewById(R.id.layout_edit_forwarding_name).setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the "which calls" group from the working filter and specificCaller. All the initial
     * check calls happen before the listener is attached, so setup does not rewrite the working
     * rule.
     */
    private void setupEditableWhich() {
        RadioGroup radioGroupWhichCall = findViewById(R.id.radiogroup_which_call);
        final TextView forwardingWhich = findViewById(R.id.forwarding_which);

        // Defaults to "all calls". The lookup below overrides this when the working filter has a
        // mapped code.
        radioGroupWhichCall.check(R.id.call_all);
        final AutoCompleteTextView specificCaller = findViewById(R.id.edit_text_which_call_number);
        // A threshold of 1 lets the autocomplete drop-down appear after the first typed character.
        specificCaller.setThreshold(1);
        specificCaller.setAdapter(autoCompleteAdapter);

        forwardingWhich.setText(ForwardingRuleConverter.getForwardingWhichLabel(this, workingForwardingRule.filter, workingForwardingRule.specificCaller));

        if (mapFwdFilterToWichRadioButton.containsKey(workingForwardingRule.filter)) {
            // Filter "A" with a non-empty caller selects the specific-caller button. For example,
            // filter "A" with caller "5551234" checks call_specific and shows the number field,
            // while filter "X" with a caller still checks call_anonymous.
            int checkedRadio = TextUtils.isEmpty(workingForwardingRule.specificCaller) || !"A".equals(workingForwardingRule.filter) ?
                    mapFwdFilterToWichRadioButton.get(workingForwardingRule.filter) : mapFwdFilterToWichRadioButton.get("S");
            radioGroupWhichCall.check(checkedRadio);

            if (checkedRadio == R.id.call_specific) {
                findViewById(R.id.layout_which_call_number).setVisibility(View.VISIBLE);
                // Filling the caller field here runs before its TextWatcher is added, so no
                // contact search is queued during setup.
                specificCaller.setText(workingForwardingRule.specificCaller);
            }
        }

        radioGroupWhichCall.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The number field is hidden first and shown again only in the call_specific case,
                // so every other choice leaves it hidden.
                findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);

                switch (checkedId) {
                    case R.id.call_all:
                        workingForwardingRule.filter = "A";
                        workingForwardingRule.specificCaller = null;
                        break;
                    case R.id.call_anonymous:
                        workingForwardingRule.filter = "X";
                        workingForwardingRule.specificCaller = null;
                        break;
                    case R.id.call_external:
                        workingForwardingRule.filter = "E";
                        workingForwardingRule.specificCaller = null;
                        break;
                    case R.id.call_internal:
                        workingForwardingRule.filter = "I";
                        workingForwardingRule.specificCaller = null;
                        break;
                    // Takes specificCaller from the caller field; the other choices clear it. Later
                    // edits to the caller text are stored by the TextWatcher below.
                    case R.id.call_specific:
                        workingForwardingRule.filter = "A";
                        workingForwardingRule.specificCaller = specificCaller.getText().toString();
                        findViewById(R.id.layout_which_call_number).setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }

                // The summary is rebuilt from the stored codes after every choice, so it always
                // matches what will be saved.
                forwardingWhich.setText(ForwardingRuleConverter.getForwardingWhichLabel(App.getAppContext(),
                        workingForwardingRule.filter, workingForwardingRule.specificCaller));
            }
        });
        // Any edit to the caller field forces filter "A" with the typed caller, even if another
        // radio button is checked. The summary shows the raw text instead of the converted label.
        specificCaller.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.in();
                workingForwardingRule.filter = "A";
                workingForwardingRule.specificCaller = s.toString();
                forwardingWhich.setText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is lower-cased with the default locale. It is compared with the
                // handler's last filter text, so a search is queued only when the text really
                // changes and is not empty.
                String query = specificCaller.getText().toString().toLowerCase(Locale.getDefault());
                if (!mSearchHandler.getFilterText().equals(query)) {
                    mSearchHandler.setFilterText(query);

                    if (query.length() > 0) {
                        // Results come back later as a Contacts.SearchResult bus event, handled by
                        // onMessageEvent.
                        mSearchHandler.getQueue().setNextSearch(query);
                    }
                }

            }
        });
        specificCaller.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    specificCaller.clearFocus();
                    Ui.hideSoftKeyboard(findViewById(R.id.label_forwarding_name));

                }
                return false;
            }
        });

    }

    /**
     * Sets up the "when" group and the nested no-answer delay group. Both initial selections are
     * made before their listeners exist, so setup leaves forwardType and noAnswerForwardingDelay
     * unchanged.
     */
    private void setupEditableWhen() {
        RadioGroup radioGroupWhenCall = findViewById(R.id.radiogroup_when_call);
        final TextView forwardingWhen = findViewById(R.id.forwarding_when);

        forwardingWhen.setText(ForwardingRuleConverter.getForwardingWhenLabel(this,
                workingForwardingRule.forwardType, workingForwardingRule.noAnswerForwardingDelay));
        // Any forwardType not in the map, including null, falls back to the "always" button
        // without changing the stored code.
        int checkedRadio = (mapFwdForwardTypeToWhenRadioButton.containsKey(workingForwardingRule.forwardType))
                ? mapFwdForwardTypeToWhenRadioButton.get(workingForwardingRule.forwardType).intValue() :
                R.id.always;
        radioGroupWhenCall.check(checkedRadio);

        radioGroupWhenCall.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The delay choices are hidden for every option except no-answer, which shows them
                // again below.
                findViewById(R.id.layout_when_no_answer).setVisibility(View.GONE);
                switch (checkedId) {
                    case R.id.always:
                        workingForwardingRule.forwardType = "AL";
                        break;
                    case R.id.busy:
                        workingForwardingRule.forwardType = "OB";
                        break;
                    case R.id.unreachable:
                        workingForwardingRule.forwardType = "UR";
                        break;
                    case R.id.no_answer:
                        findViewById(R.id.layout_when_no_answer).setVisibility(View.VISIBLE);
                        workingForwardingRule.forwardType = "NA";
                        break;
                    default:
                        break;
                }
                // The label takes both the type and the delay, so changing either group refreshes
                // the same summary.
                String whenLabel = ForwardingRuleConverter.getForwardingWhenLabel(App.getAppContext(), workingForwardingRule.forwardType,
                        workingForwardingRule.noAnswerForwardingDelay);
                forwardingWhen.setText(whenLabel);

            }
        });
        RadioGroup radiogroupWhenNoAnswerCall = findViewById(R.id.radiogroup_when_no_answer_call);
        // The delay button is preselected only for a positive delay that exactly matches a key.
        // For example, 30000 checks second_30, while 20000 or 0 leaves no delay button checked.
        if (workingForwardingRule.noAnswerForwardingDelay > 0)
            if (mapFwdNADelayToSecondsRadioButton.containsKey(workingForwardingRule.noAnswerForwardingDelay))
                radiogroupWhenNoAnswerCall.check(mapFwdNADelayToSecondsRadioButton.get(workingForwardingRule.noAnswerForwardingDelay));

        radiogroupWhenNoAnswerCall.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each button writes its delay in milliseconds. The no-answer delay is kept even
                // when another forward type is chosen later.
                switch (checkedId) {
                    case R.id.second_15:
                        workingForwardingRule.noAnswerForwardingDelay = 15000;
                        break;
                    case R.id.second_30:
                        workingForwardingRule.noAnswerForwardingDelay = 30000;
                        break;
                    case R.id.second_45:
                        workingForwardingRule.noAnswerForwardingDelay = 45000;
                        break;
                    case R.id.second_60:
                        workingForwardingRule.noAnswerForwardingDelay = 60000;
                        break;
                    case R.id.second_120:
                        workingForwardingRule.noAnswerForwardingDelay = 120000;
                        break;

                    default:
                        break;
                }
                String whenLabel = ForwardingRuleConverter.getForwardingWhenLabel(App.getAppContext(), workingForwardingRule.forwardType,
                        workingForwardingRule.noAnswerForwardingDelay);
                forwardingWhen.setText(whenLabel);
            }
        });
        // The initial check did not fire the listener, so the delay section's visibility is set
        // here to match the preselected "when" button.
        findViewById(R.id.layout_when_no_answer).setVisibility(radioGroupWhenCall.getCheckedRadioButtonId() == R.id.no_answer ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the destination section. Receptionist and voicemail are fixed codes; any other
     * destination is typed into the contact field, and service destinations leave the section
     * collapsed.
     */
    private void setupEditableWhere() {
        final TextView forwardingWhere = findViewById(R.id.forwarding_where);

        // The summary is set from the existing destination before the radio group is initialised.
        forwardingWhere.setText(ForwardingRuleConverter.getForwardingDestinationLabel(this, workingForwardingRule.destination));

        final RadioGroup radioGroupWhereCall = findViewById(R.id.radiogroup_where_call);
        final AutoCompleteTextView editTextWhereOtherContact = findViewById(R.id.edit_text_where_other_contact);

        editTextWhereOtherContact.setThreshold(1);
        editTextWhereOtherContact.setAdapter(autoCompleteAdapter);

        // A switch on a String throws NullPointerException for null, so
        // workingForwardingRule.destination must be non-null when this runs.
        switch (workingForwardingRule.destination) {
            case "ENT_RCPT":
                radioGroupWhereCall.check(R.id.receptionist);
                findViewById(R.id.expand_forwarding_where).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                break;
            case "ENT_VM":
                radioGroupWhereCall.check(R.id.voicemail);
                findViewById(R.id.expand_forwarding_where).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                break;
            default:
                // A destination that is not a service is treated as a number or contact and shown
                // in the other-contact field. That setText runs before the watcher is added, so it
                // does not change the destination or queue a search.
                if (!ForwardingRuleConverter.isDestinationAsService(workingForwardingRule.destination)) {
                    radioGroupWhereCall.check(R.id.other_contact);
                    editTextWhereOtherContact.setText(workingForwardingRule.destination);
                    findViewById(R.id.expand_forwarding_where).setVisibility(View.VISIBLE);
                } else
                    findViewById(R.id.expand_forwarding_where).setVisibility(View.GONE);
                break;

        }


        radioGroupWhereCall.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // Choosing "other contact" only reveals the input and keeps the previous
                    // destination until the user types.
                    case R.id.other_contact:
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.VISIBLE);
                        break;
                    case R.id.receptionist:
                        // Fixed destination codes are stored directly, and the summary uses
                        // matching string resources instead of the converter.
                        workingForwardingRule.destination = "ENT_RCPT";
                        forwardingWhere.setText(R.string.text_forwardingDest_ENT_RCPT);
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                        break;
                    case R.id.voicemail:
                        workingForwardingRule.destination = "ENT_VM";
                        forwardingWhere.setText(R.string.text_forwardingDest_ENT_VOICEMAIL);
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

            }
        });

        editTextWhereOtherContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    editTextWhereOtherContact.clearFocus();
                    hideSoftKeyboard();

                }
                return false;
            }
        });
        // Each keystroke stores the raw text as the destination and relabels the summary.
        // afterTextChanged then queues a contact search the same way the caller field does.
        editTextWhereOtherContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                workingForwardingRule.destination = s.toString();
                forwardingWhere.setText(ForwardingRuleConverter.getForwardingDestinationLabel(App.getAppContext(),
                        workingForwardingRule.destination));
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = editTextWhereOtherContact.getText().toString().toLowerCase(Locale.getDefault());

                if (!mSearchHandler.getFilterText().equals(query)) {
                    mSearchHandler.setFilterText(query);

                    if (query.length() > 0) {
                        mSearchHandler.getQueue().setNextSearch(query);
                    }
                }

            }
        });
    }

    /**
     * Shows the stored rule without any editing controls. It reads mForwardingRule directly rather
     * than the working copy.
     */
    private void setReadOnlyMode() {
        findViewById(R.id.save).setEnabled(false);
        // The save button is both disabled and hidden, so it cannot trigger saveForwarding in this
        // mode.
        findViewById(R.id.save).setVisibility(View.GONE);

        Ui.setToolbarTitle(this, R.string.forwarding_activity_title_readonly);

        ((TextView) findViewById(R.id.forwarding_name)).setText(mForwardingRule.label == null ? mForwardingRule.displayLabel : mForwardingRule.label);
        findViewById(R.id.forwarding_name).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_edit_forwarding_name).setVisibility(View.GONE);
        findViewById(R.id.set_service_switch).setVisibility(View.GONE);
        // INVISIBLE keeps the expand arrows' space in the layout while hiding them, so the rows
        // keep their alignment.
        findViewById(R.id.expand_forwarding_which).setVisibility(View.INVISIBLE);
        findViewById(R.id.expand_forwarding_when).setVisibility(View.INVISIBLE);
        findViewById(R.id.expand_forwarding_where).setVisibility(View.INVISIBLE);
        findViewById(R.id.expand_forwarding_services).setVisibility(View.INVISIBLE);

        // Service rules show only the services section with the destination label, matching what
        // the service switch shows when turned on.
        if (isFwdtoService) {
            findViewById(R.id.layout_which).setVisibility(View.GONE);
            findViewById(R.id.layout_when).setVisibility(View.GONE);
            findViewById(R.id.layout_where).setVisibility(View.GONE);
            findViewById(R.id.layout_services).setVisibility(View.VISIBLE);

            TextView selectedService = findViewById(R.id.forwarding_services);
            selectedService.setText(ForwardingRuleConverter.getForwardingDestinationLabel(this,
                    mForwardingRule.destination));
        } else {

            findViewById(R.id.layout_which).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_when).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_where).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_services).setVisibility(View.GONE);

            TextView forwardingWhich = findViewById(R.id.forwarding_which);
            TextView forwardingWhen = findViewById(R.id.forwarding_when);
            TextView forwardingWhere = findViewById(R.id.forwarding_where);

            forwardingWhich.setText(ForwardingRuleConverter.getForwardingWhichLabel(this,
                    mForwardingRule.filter, mForwardingRule.specificCaller));
            forwardingWhen.setText(ForwardingRuleConverter.getForwardingWhenLabel(this,
                    mForwardingRule.forwardType, mForwardingRule.noAnswerForwardingDelay));
            forwardingWhere.setText(ForwardingRuleConverter.getForwardingDestinationLabel(this, mForwardingRule.destination));
        }
    }


    /**
     * The search handler and autocomplete adapter are created before the setup methods, because
     * setupEditableWhich and setupEditableWhere attach the adapter and their watchers use the
     * handler.
     */
    private void setEditableMode() {
        Ui.setToolbarTitle(this, isCreationMode ? R.string.forwarding_activity_title_create : R.string.forwarding_activity_title_update);

        mSearchHandler = new ContactSearchHandler(this, SEARCH_RESULT_NR_OF_VALUES);
        autoCompleteAdapter = new AutoCompleteContactAdapter(this, R.layout.autocomplete_contact_item, null);

        setupEditLabel();
        setupEditableWhich();
        setupEditableWhen();
        setupEditableWhere();
        // setupEditableService comes last among the setup calls and either hides the service
        // controls or wires them to the service working copy.
        setupEditableService();

        findViewById(R.id.save).setEnabled(true);
        findViewById(R.id.save).setVisibility(View.VISIBLE);
    }



    /**
     * Asks for confirmation before deleting, naming the rule by its label or displayLabel. On OK
     * the rule's delete call is made and the activity closes at once.
     */
    private void confirmDeleteForwardingRule() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ForwardingRuleDetailActivity.this);
        builder.setMessage(getString(R.string.forwarding_dialog_delete_text, mForwardingRule.label == null ? mForwardingRule.displayLabel : mForwardingRule.label));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
                mForwardingRule.delete();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /* SECTION EVENTS */

    public void toggleWhichLayout(View v) {
        // Public with a View parameter, the signature Android needs for a method named in a
        // layout's onClick attribute.
        toggleLayout(R.id.layout_which_expanded, R.id.expand_forwarding_which);
    }

    public void toggleWhenLayout(View v) {
        toggleLayout(R.id.layout_when_expanded, R.id.expand_forwarding_when);
    }

    public void toggleWhereLayout(View v) {
        toggleLayout(R.id.layout_where_expanded, R.id.expand_forwarding_where);
    }

    public void toggleServicesLayout(View v) {
        toggleLayout(R.id.layout_services_expanded, R.id.expand_forwarding_services);
    }

    /**
     * Flips the section between shown and hidden and turns its arrow by 180 degrees. The rotation
     * adds up, so 0 becomes 180 and then 360, which looks the same as 0.
     */
    private void toggleLayout(int layoutRes, int layoutArrowRes) {
        // Visibility is read before any change, so the toggle always goes to the opposite state.
        // INVISIBLE counts as not visible and becomes VISIBLE.
        boolean isVisible = findViewById(layoutRes).getVisibility() == View.VISIBLE;

        findViewById(layoutArrowRes).setRotation(findViewById(layoutArrowRes).getRotation() + 180);
        findViewById(layoutRes).setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Setting empty text also runs the name watcher, which stores an empty label. saveForwarding
     * then refuses to save until a new name is typed.
     */
    public void clearForwardingName(View v) {
        ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
        findViewById(R.id.edit_text_forwarding_name).clearFocus();
        findViewById(R.id.button_clear_forwarding_name).setVisibility(View.GONE);

        Ui.hideSoftKeyboard(findViewById(R.id.edit_text_forwarding_name));
    }

    /**
     * Hides the keyboard using the name label's view. The other-contact field's Done action uses
     * this helper.
     */
    private void hideSoftKeyboard() {
        Ui.hideSoftKeyboard(findViewById(R.id.label_forwarding_name));
    }

    /* MISC BUTTONS */

    public void saveForwarding(View v) {
        // A name is required for both rule kinds. In creation mode the name watcher copies it into
        // the service copy as well, so checking this copy covers both.
        if (TextUtils.isEmpty(workingForwardingRule.label)) {
            ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_label, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        // A service rule is created as soon as the switch is on, skipping the caller and
        // destination checks, which apply only to normal rules.
        if (isCreationMode && ((SwitchCompat)findViewById(R.id.set_service_switch)).isChecked() ){
            ForwardingRule.create(workingServiceForwardingRule);
            finish();
            return;
        }
        // Only filter "A" can carry a specific caller, so this check is skipped for "X", "E" and
        // "I". An empty caller means all calls and is not checked.
        if ("A".equals(workingForwardingRule.filter) && !TextUtils.isEmpty(workingForwardingRule.specificCaller) && !Patterns.PHONE.matcher(workingForwardingRule.specificCaller).matches()) {
            ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_whichNumber, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        // Service destinations skip the phone check. Every other destination must match Android's
        // Patterns.PHONE before the rule is created or updated.
        if (!ForwardingRuleConverter.isDestinationAsService(workingForwardingRule.destination) && !Patterns.PHONE.matcher(workingForwardingRule.destination).matches()) {
            ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_whereNumber, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        // Creation passes the working copy to the static create call, and update passes it to the
        // existing rule. The activity closes right after either call.
        if (isCreationMode)
            ForwardingRule.create(workingForwardingRule);
        else
            mForwardingRule.update(workingForwardingRule);
        finish();
    }

    /* BUS EVENTS */


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts.SearchResult event) {
        // The queue's wait is ended first, whatever the result, so a failed or empty search does
        // not block later ones.
        mSearchHandler.getQueue().stopWaiting();

        // Results are used only when the fetch succeeded and returned at least one contact.
        // Otherwise the adapter keeps its previous list.
        if (event != null && event.contacts != null && !event.contacts.failedFetch && event.contacts.items != null && event.contacts.items.length > 0 ) {
            AutoCompleteTextView specificCaller = findViewById(R.id.edit_text_which_call_number);
            AutoCompleteTextView editTextWhereOtherContact = findViewById(R.id.edit_text_where_other_contact);

            Editable text = null;
            String filter = "";

            // The focused field decides the filter text. With neither field focused, the filter
            // stays "" and the adapter filters the new list with an empty string.
            if ( specificCaller.hasFocus()) {
                text = specificCaller.getText();
                filter = text.toString();
            }
            else if (editTextWhereOtherContact.hasFocus()) {
                text = editTextWhereOtherContact.getText();
                filter = text.toString();
            }
            // The array is copied into a new ArrayList before being handed to the adapter, and is
            // then filtered by the focused field's text.
            autoCompleteAdapter.updateList(new ArrayList<>(Arrays.asList(event.contacts.items)));
            autoCompleteAdapter.getFilter().filter(filter, null);
        }
        // Always runs, even for failed or empty results, so a search queued while this one was in
        // flight still runs.
        mSearchHandler.getQueue().doNextSearch(true);
    }


    /* STATIC */

    static final int SEARCH_RESULT_NR_OF_VALUES = 5;

}
