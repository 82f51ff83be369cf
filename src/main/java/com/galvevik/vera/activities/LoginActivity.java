/*
 * Drives the login screen from sticky Authentication.State events. A loading state shows a
 * progress bar; logged off and activation success both fetch Sspr and start the first login step
 * in LoginFragment; a two-step state starts the matching second step; logged in opens the next
 * screen and finishes. The activation code flow maps the typed code through
 * RestTarget.ACTIVATION_CODES_LIST to a domain, stores it and posts an ActivationSuccessMessage.
 * On a rooted device onStart shows rootedLayout and does not register here with EventBus.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.fragments.LoginFragment;
import com.galvevik.vera.models.ApplicationRestricted;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.Sspr;
import com.galvevik.vera.rest.RestTarget;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.OnBoardingHandler;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    /**
     * Copied from App.isRooted in onCreate and read by onStart and the state handler.
     */
    boolean rooted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.in();
        super.onCreate(savedInstanceState);

        rooted = ((App) getApplication()).isRooted;
        Logger.i("Device rooted detected.");

        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onStart() {
        Logger.in();

        super.onStart();
        // Only devices that are not rooted register here for the events handled below.
        if (rooted) {
            findViewById(R.id.rootedLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rootedLayout).setVisibility(View.GONE);
            EventBus.getDefault().register(this);
        }
    }

    private void hookActivationCode() {
        final View okButton = findViewById(R.id.activationCode_button);

        final EditText activationCode = findViewById(R.id.activationCode);
        // The keyboard's Send action triggers the OK button's click handler; returning false
        // leaves the default editor action handling in place.
        activationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    okButton.callOnClick();
                }
                return false;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View source) {
                String code = activationCode.getText().toString();
                // The code is a key into ACTIVATION_CODES_LIST. An empty or unknown code yields
                // null and shows a warning popup instead.
                final String domain = code != null && !TextUtils.isEmpty(code) ?
                        RestTarget.ACTIVATION_CODES_LIST.get(code) : null;

                if (domain != null) {
                    // The domain is stored before the event is posted, so it is already saved when
                    // the handler starts the login step.
                    Domain.storeDomain(getApplicationContext(), domain);

                    Ui.hideSoftKeyboard(source);
                    // Reaches onMessageEvent(ActivationSuccessMessage) on the main thread, which
                    // hides the activation layout and shows the login step.
                    EventBus.getDefault().post(new ActivationSuccessMessage());

                } else {
                    ErrorManager.showPopup(getApplicationContext(), R.string.prelogin_activationcode_error, "", ErrorManager.ErrorLevel.WARNING);
                }
            }
        });

        findViewById(R.id.activationCodeLayout).setVisibility(View.VISIBLE);

    }

    /**
     * Handles event {@code LoginActivity.ActivationSuccessMessage}
     *
     * @param message the posted activation success.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActivationSuccessMessage message) {
        findViewById(R.id.activationCodeLayout).setVisibility(View.GONE);

        displayLoginFragment();
    }

    /**
     * Empty marker type; EventBus dispatches on its class alone.
     */
    static final class ActivationSuccessMessage {
    }

    /**
     * Handles event {@code Authentication.State}
     *
     * @param state the current authentication state.
     */
    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Authentication.State state) {

        // On rooted devices the state is only logged and nothing is shown or navigated.
        if (rooted) {
            Logger.i("Device rooted.");
        } else {
            Logger.d("RCV authentication.state" + state.getState());
            int currentState = state.getState();

            // auto login in progress
            if (currentState == Authentication.State.STATE_LOADING &&
                    ConnectivityReceiver.isDataNetworkConnected()) {
                findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
            }
            // logged in
            if (currentState == Authentication.State.STATE_LOGGED_IN) {
                // Restricted applications go to the restricted main screen and return right away.
                if (ApplicationRestricted.isApplicationRestricted(this)) {
                    NavigateTo.mainRestrictedActivity(this);
                    FirebaseHandler.logAnalytics(this, "loginRestrictedApp");
                    return;
                } else {
                    FirebaseHandler.logAnalytics(this, "login");
                    // Onboarding opens when OnBoardingHandler says page 1 should show, and the
                    // bundle asks for pages 1 and 2; otherwise the main screen opens.
                    if (OnBoardingHandler.shouldDisplay(this, 1)) {
                        Bundle bundle = new Bundle();
                        bundle.putIntArray("onBoardingPages", new int[]{1, 2});
                        NavigateTo.onBoardingActivity(this, bundle);
                    } else NavigateTo.mainActivity(this);
                }
                // Finishing keeps login out of the back stack behind the screen just opened.
                finish();
                return;
            }
            // logged off
            if (currentState == Authentication.State.STATE_LOGGED_OFF) {
                findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);

                Logger.d("User logged off. display login ");

                displayLoginFragment();
            }
            // logged off, two-step verification needed
            if (currentState == Authentication.State.STATE_2STEPS) {
                // SMS and USSD modes each have their own start; any other mode value falls back to
                // a typed code field.
                int twoStepVerificationMode = state.getTwoStepMode();
                switch (twoStepVerificationMode) {
                    case Authentication.State.TWO_STEP_MODE_SMS:
                        ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsSMS();
                        break;
                    case Authentication.State.TWO_STEP_MODE_USSD:
                        ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsUSSD();
                        break;
                    default:
                        ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsInputField();
                        break;
                }
            }
        }
    }

    /**
     * Requests Sspr before the first login step is shown. Both callers run on the main thread,
     * where runOnUiThread runs the Runnable at once.
     */
    private void displayLoginFragment() {

        Sspr.fetch(this);

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start1Step();
            }
        });
    }
}
