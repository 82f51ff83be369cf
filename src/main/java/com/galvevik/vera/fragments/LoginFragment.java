/*
 * Drives the login screen through one-step and two-step flows. Text watchers on the fields keep
 * the login button enabled only while the needed fields are filled and no authentication is
 * pending. A click or the keyboard's Send action disables the inputs and passes the username, the
 * password or pin code, and an optional phone number to the App's Authentication. When the device
 * has a SIM card a phone number is also required: it is taken from the device if available,
 * otherwise the user is asked for it in an extra field. The start1Step and start2Steps methods
 * switch the visible containers and the twoStepStarted flag, which decides whether the pin code is
 * sent in place of the password.
 */
package com.galvevik.vera.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Sspr;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends EventBusSubscriberFragment
        implements View.OnClickListener, TextWatcher {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText pstnEditText;
    private View layoutPstn;
    private EditText pincodeEditText;
    private Button loginButton;
    private TextView linkPasswordIssues;

    /**
     * Set by the two-step starters and cleared by start1Step and by each submission; while it is
     * true the pin code is sent as the password, and the USSD and SMS starters return early.
     */
    private boolean twoStepStarted = false;
    /**
     * True from sendLogin until setAuthenticationPending(false); while it is true, onTextChanged
     * keeps the login button disabled.
     */
    private boolean authPending = false;

    /**
     * Set on the first text change in any watched field.
     */
    boolean hasBeenSeen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.in();
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    /**
     * The view tree exists by now, so initComponents can look up child views through getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.in();
        initComponents(getView());
    }

    /**
     * Having a SIM card is the only condition for requiring a phone number along with the username
     * and password.
     */
    private boolean askForPhoneNumber() {
        return DeviceProperties.hasASimCard();
    }

    private void initComponents(final View result) {
        usernameEditText = result.findViewById(R.id.username);
        usernameEditText.addTextChangedListener(this);



        passwordEditText = result.findViewById(R.id.password);
        passwordEditText.addTextChangedListener(this);

        pincodeEditText = result.findViewById(R.id.pin_code);
        pincodeEditText.addTextChangedListener(this);



        pstnEditText = result.findViewById(R.id.pstn);
        pstnEditText.setHint(R.string.pstn_hint);
        layoutPstn = result.findViewById(R.id.layout_pstn);
        layoutPstn.setVisibility(View.GONE);

        loginButton = result.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        // Initial state, set before any text watcher has fired.
        loginButton.setEnabled(hasUserNameAndPassword() || hasPincode());

        passwordEditText.setTypeface(usernameEditText.getTypeface());


        // **************** SET LISTENER ON EDITTEXTS *****************

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Logger.in("Click send on password");
                    // With a SIM card, Send on the password field either fills in the phone number
                    // from the device and logs in at once, or, when the device gives none, reveals
                    // the phone field and waits for the user to send from there.
                    if (askForPhoneNumber()) {
                        String phoneNumber = DeviceProperties.getPhoneNumber(getContext());
                        Logger.d("PhoneNumber " + phoneNumber);
                        if(!TextUtils.isEmpty(phoneNumber)) {
                            pstnEditText.setText(phoneNumber);
                            onLoginButtonClicked(passwordEditText);
                        } else {
                            initPstnView();
                        }
                        // Returning false leaves the action unconsumed, so the keyboard's default
                        // Send handling still runs.
                        return false;
                    }
                    onLoginButtonClicked(passwordEditText);
                }
                return false;
            }
        });

        pincodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Whether the pin code is sent depends on twoStepStarted, not on which field
                    // triggered the action; the view passed in is only used to hide the soft
                    // keyboard.
                    onLoginButtonClicked(passwordEditText);
                }
                return false;
            }
        });


        linkPasswordIssues = result.findViewById(R.id.link_password_issues);
        linkPasswordIssues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSsprUrl();
            }
        });
        // Focusing any of the three text fields scrolls the welcome text to the top of the scroll
        // view.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ScrollView sv = result.findViewById(R.id.scrollView);
                    View tv = result.findViewById(R.id.welcome_text);
                    focusOnView(sv, tv);
                }
            }
        };
        usernameEditText.setOnFocusChangeListener(focusListener);
        passwordEditText.setOnFocusChangeListener(focusListener);
        pstnEditText.setOnFocusChangeListener(focusListener);

        final View rootView = result;
        result.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // The root view height minus the visible frame height gives the covered part of
                // the screen. For example, a 2000-pixel root with a visible frame from 0 to 1200
                // gives 800, which passes the check below.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Global layout callbacks fire repeatedly, so the same scroll is repeated on each
                // pass while the covered height stays above 500 pixels.
                if (keypadHeight > 500) {
                    softKeyboardEvent(result);

                }
            }
        });
    }

    private void softKeyboardEvent(View view) {
        ScrollView sv = view.findViewById(R.id.scrollView);
        View tv = view.findViewById(R.id.welcome_text);
        focusOnView(sv, tv);
    }

    private void focusOnView(ScrollView sv, View tv) {
        // Scrolls vertically to the view's top offset, which getTop measures relative to the
        // view's parent.
        sv.smoothScrollTo(0, tv.getTop());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Sspr sspr) {
        // The link is visible only when a non-empty SSPR URL is known; start1Step applies the same
        // rule when it resets the screen.
        linkPasswordIssues.setVisibility((!TextUtils.isEmpty(sspr.sspr))?View.VISIBLE:View.GONE);
    }
    private void openSsprUrl() {
        // Reads the URL from the Sspr singleton at click time.
        String url = Sspr.getInstance().sspr;
        // Each failure (an empty URL, a URL with no scheme, or no browser) shows the same warning
        // popup and logs its own message.
        if (TextUtils.isEmpty(url)) {
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("url is empty");
            return;
        }
        Uri webpage = Uri.parse(url);
        if (webpage.getScheme() == null) {
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("scheme uri is null "+webpage);
            return;
        }
        if(!Ui.hasBrowser(getContext())){
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("No browser on device !");
            return;
        }
        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starting the activity can still fail after the browser check; that failure is only
        // logged.
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Logger.w(e.getLocalizedMessage());
        }
    }

    private void initPstnView() {
        Logger.i("Third parameter login activated. " + "initPstnView ");
        // Returning early here prevents the text watcher and the editor listener from being added
        // again when this is called repeatedly, for example by hasPstnNumber on every keystroke.
        if(layoutPstn.getVisibility()==View.VISIBLE) return;
// ********** Prepare layout *************
        // in normal use keyboard "next" for password
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		//********** Prepare PSTN *************
        pstnEditText.addTextChangedListener(this);
        // Re-enables the field in case onLoginButtonClicked disabled it earlier.
        pstnEditText.setEnabled(true);

        // button Send is visible for validate PSTN
        pstnEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);

        layoutPstn.setVisibility(View.VISIBLE);
        pstnEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Send on the phone field submits the whole form, as the password field does
                    // when no phone number is needed.
                    onLoginButtonClicked(pstnEditText);
                }
                return false;
            }
        });

    }

    /**
     * Only sets the flag and disables the button. Clearing the flag leaves the button as it is;
     * the next text change or start1Step enables it again.
     */
    public void setAuthenticationPending(boolean authPending) {
        if (authPending) {
            this.authPending = true;
            loginButton.setEnabled(false);

        }
        else
        if (this.authPending) {
            this.authPending = false;
        }
    }

    public void start1Step() {
        twoStepStarted = false;
        setAuthenticationPending(false);

        // Returns to the one-step layout: hides the two-step container, clears the pin code and
        // re-enables the inputs that onLoginButtonClicked disabled.
        getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.GONE);
        pincodeEditText.setText("");

        // Recomputed after the pin code is cleared, so the result depends only on username,
        // password and, with a SIM card, the phone number.
        loginButton.setEnabled(hasUserNameAndPassword() || hasPincode());

        passwordEditText.setEnabled(true);
        usernameEditText.setEnabled(true);
        if (askForPhoneNumber()) {
            pstnEditText.setEnabled(true);
        }
        setFieldsandButtonVisible(true);
        linkPasswordIssues.setVisibility((!TextUtils.isEmpty(Sspr.getInstance().sspr))?View.VISIBLE:View.GONE);
        // The welcome text is a format string with the application name inserted into it.
        String welcome = String.format(getString(R.string.text_welcome), getString(R.string.application_name));
        TextView welcome_text = getActivity().findViewById(R.id.welcome_text);
        welcome_text.setText(welcome);
        getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the USSD and SMS starters, this does not check twoStepStarted, so a direct call
     * always redoes its view changes.
     */
    public void start2StepsInputField() {
        twoStepStarted = true;
        authPending = false;

        // The view changes go through Ui.runOnUiThread and are looked up in the activity's view
        // tree, so they need getActivity() to be non-null when the runnable runs.
        Ui.runOnUiThread(getContext(), new Runnable() {
            public void run() {
                getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
                getActivity().findViewById(R.id.loadingProgressBar).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.VISIBLE);

                ((EditText) getActivity().findViewById(R.id.pin_code)).setText("");
                getActivity().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.pin_code).setEnabled(true);

                ((TextView) getActivity().findViewById(R.id.welcome_text))
                        .setText(getResources().getString(
                                R.string.text_2_step_InputField_login));
            }
        });
    }

    /**
     * In the USSD variant the user only waits: the pin code field and the login button are hidden
     * and the password is cleared. It returns early if a two-step flow is already active.
     */
    public void start2StepsUSSD() {
        if (twoStepStarted) return;

        twoStepStarted = true;
        authPending = false;

        getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
        getActivity().findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
        passwordEditText.setText("");
        pincodeEditText.setText("");
        getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.VISIBLE);

        pincodeEditText.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);

        ((TextView) getActivity().findViewById(R.id.welcome_text))
        .setText(getResources().getString(
                R.string.text_2_step_USSD_login_wait));

    }

    /**
     * The SMS variant reuses the pin code input screen; because of the guard, a second call while
     * a two-step flow is running changes nothing.
     */
    public void start2StepsSMS() {
        if (twoStepStarted) return;
        start2StepsInputField();
    }

    /**
     * With a SIM card the phone number is also required. Because && short-circuits, hasPstnNumber
     * runs only once both username and password are filled.
     */
    private boolean hasUserNameAndPassword() {
        if (askForPhoneNumber()) {
            return hasUsername() && //
                    hasPassword() && //
                    hasPstnNumber();
        } else {
            return hasUsername() && //
                    hasPassword();
        }
    }
    private boolean hasUsername() {
        return ! TextUtils.isEmpty(usernameEditText.getText().toString());
    }
    private boolean hasPassword() {
        return ! TextUtils.isEmpty(passwordEditText.getText().toString());
    }
    /**
     * More than a check: an empty number also reveals the phone field through initPstnView.
     */
    private boolean hasPstnNumber() {
        if (TextUtils.isEmpty(pstnEditText.getText().toString())) {
            initPstnView();
            return false;
        }
        return true;
    }

    private boolean hasPincode() {
        return ! TextUtils.isEmpty(pincodeEditText.getText().toString());
    }
    /**
     * Hides with INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
     */
    private void setFieldsandButtonVisible(boolean visible) {
        if (visible) {
            getView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.login_button).setVisibility(View.INVISIBLE);
        }

    }

// **************** ON BUTTON CLICK TRIGGERS *****************

    public void onLoginButtonClicked(final View v) {
        Logger.in();

        // These inputs stay disabled until start1Step re-enables them.
        passwordEditText.setEnabled(false);
        usernameEditText.setEnabled(false);
        pincodeEditText.setEnabled(false);

        linkPasswordIssues.setVisibility(View.GONE);

        // Stays null without a SIM card, and sendLogin then passes null as the phone number.
        String phoneNumber = null;
        if (askForPhoneNumber()) {
            pstnEditText.setEnabled(false);
            phoneNumber = pstnEditText.getText().toString();
        }
        Ui.hideSoftKeyboard(v);

        String password = passwordEditText.getText().toString();

        // In a two-step flow the pin code replaces the password, so username "user1" and pin
        // "1234" are sent as ("user1", "1234", phone). Clearing the flag means the next submission
        // sends the password again unless a starter sets the flag first.
        if (twoStepStarted) {
            password = pincodeEditText.getText().toString();
            pincodeEditText.setEnabled(false);
            twoStepStarted = false;
        }
        sendLogin(usernameEditText.getText().toString(), password,phoneNumber);

    }

    private void sendLogin(String username,String password,String pstnNumber) {
        // Marks the request as pending before it is handed to Authentication, so the login button
        // stays disabled while waiting.
        setAuthenticationPending(true);
        App application = (App) getActivity().getApplicationContext();

        Authentication authentication = application.getAuthentication();
        // With a SIM card a missing number is sent as ""; without one, null is passed whatever was
        // typed.
        if (pstnNumber == null) pstnNumber = "";
        // The username and the phone number lose all their spaces in trimAndReplace.
        if (askForPhoneNumber())
            authentication.loginByUser( //
                    trimAndReplace(username), //
                    password, //
                    trimAndReplace(pstnNumber) //
            );
        else authentication.loginByUser( //
                trimAndReplace(username), //
                password, //
                null //
        );
    }

    /**
     * Removes every space, not only those at the ends: " 06 12 34 " becomes "061234". This is not
     * applied to the password.
     */
    private String trimAndReplace(String s) {
        return s.trim().replace(" ", "");
    }

    @Override
    public void onClick(View view) {
        // The fragment is registered as click listener only on the login button, but the id is
        // still checked.
        if(view.getId()==R.id.login_button)
            onLoginButtonClicked(view);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Flips to true once and stays true after that.
        if(!hasBeenSeen) {
            hasBeenSeen = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on each keystroke in any watched field. The button needs either a complete username
        // and password set or a pin code, and no pending authentication; for example, a pin of "1"
        // with authPending true keeps it disabled.
        loginButton.setEnabled((hasUserNameAndPassword() || hasPincode()) && !authPending);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
