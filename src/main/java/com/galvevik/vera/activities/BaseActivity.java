/*
 * Provides the shared base for the app's screens. It applies the saved theme before the activity
 * is created, and it subscribes to EventBus from onStart to onStop, except for LoginActivity. On
 * every resume it checks the boot permissions. A denied permission leads to a dialog that opens
 * the app's system settings or closes the screen. It also reacts to three kinds of posted events:
 * error messages are displayed, and an AuthenticationException or a logged-off authentication
 * state sends the user back to login. The showDialog flag is shared by the permission result, the
 * resume check and the dialog buttons, so that permissions are not requested again while a denial
 * is unresolved.
 */
package com.galvevik.vera.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvevik.vera.R;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.rest.AuthenticationException;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseActivity extends AppCompatActivity {

    /**
     * True from the first denied permission until a dialog button is pressed. While it is true,
     * later permission results are ignored and onResume does not request permissions.
     */
    private boolean showDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // The theme must be set before super.onCreate for it to apply to this activity. If
            // reading it fails, the error is only logged and the default theme stays.
            setTheme(Settings.getTheme(this));
        } catch (Exception e) {
            Logger.w("Error : " + e.getLocalizedMessage());
        }

        super.onCreate(savedInstanceState);
        Logger.in(getLocalClassName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // LoginActivity never registers, so it receives none of the subscriber events below.
        if(!(this instanceof LoginActivity)){
            Logger.d("Register EventBUs " + this);
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for Permission.PERMISSIONS_REQUEST are handled. Any other request code just
        // logs a warning.
        if (requestCode == Permission.PERMISSIONS_REQUEST) {
            if (showDialog) {
                // A denial is already pending, so returning here keeps a second dialog from
                // stacking.
                return;
            }

            // The loop stops at the first denied entry, and only that permission is logged. For
            // example, with permissions [A, B] and results [GRANTED, DENIED], showDialog becomes
            // true and only B is logged.
            for (int i = 0, len = permissions.length; i < len; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showDialog = true;
                    Permission.logAnalytics(this, permissions[i]);
                    break;
                }
            }

            boolean isContactsActivity = this instanceof ContactsActivity;
            boolean isHistoryActivity = this instanceof HistoryActivity;
            // ContactsActivity and HistoryActivity get no dialog. No button can then clear
            // showDialog, so on those screens verifyBootPermissions stops requesting for as long
            // as the activity instance lives.
            if (showDialog && !isContactsActivity && !isHistoryActivity) {
                permissionDeniedDialog().show();
            }

        } else {
            Logger.w("Invalid permission request! this should never happens.");
        }
    }

    /**
     * Builds a dialog that cannot be cancelled. Both buttons clear showDialog. The positive button
     * opens this app's details page in system settings, and the negative button closes the
     * activity.
     */
    public AlertDialog permissionDeniedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        builder.setPositiveButton(getResources().getString(R.string.permission_critical_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog = false;
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                // Builds a "package:" URI with this app's package name, so the settings screen
                // opens for this app.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.permission_critical_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog = false;
                finish();
            }
        });
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_critical_text);
        return builder.create();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so a permission revoked while the app was in the
        // background is requested again on return.
        verifyBootPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ErrorManager.dismiss();
    }

    private void verifyBootPermissions(){
        // Requests the permissions only when they are missing and no denial dialog is pending.
        if(!(Permission.checkBootPermission(this)) && !showDialog){
            Permission.requestBootPermissions(this);
        }
    }

    protected void forceToDisplayLogin(){
        // Don't push a login activity on top of a login activity.
        if(this instanceof LoginActivity) {
            Logger.i("Received (and ignoring) a back to Login. Already on it!)");
        }
        else {
            // The activity finishes before login starts, so this screen is not left behind login
            // in the back stack.
            this.finish();
            Logger.i(" Force DisplayLogin " + this.getClass());
            Ui.showLoginActivity(this);
        }
    }

    /**
     * Sticky, so a message posted before this activity registered is delivered as soon as onStart
     * registers it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ErrorManager.Message message) {
        ErrorManager.displayError(this, message);
    }

    /**
     * Not sticky, so the exception is handled only by activities registered when it is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AuthenticationException e) {
        Logger.d("RCV authentication exception");
        handleLogout(e);
    }

    private void handleLogout(final AuthenticationException exception){
        Logger.in("HandleLogout " + exception.getMessage() );

        // Logs out through the Authentication shared by App, then switches to login.
        App app = (App) getApplication();
        Authentication authentication = app.getAuthentication();
        authentication.logout();
        forceToDisplayLogin();

        // The application context is used inside the delayed task because this activity has
        // already been finished by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String toastMessage = exception.getMessage();

                // Reason code 495 replaces the server message with the localized certificate
                // mismatch text. Any other code shows the exception message as it is.
                if(exception.getReasonCode() == 495){
                    toastMessage = getApplicationContext().getString(R.string.error_ssl_certificate_mismatch);
                }

                // Display popup after the login activity has started
                ErrorManager.showPopup(
                        getApplicationContext(),
                        R.string.toast_logged_out,
                        toastMessage,
                        ErrorManager.ErrorLevel.INFO);
            }
        }, 1000);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Authentication.State state) {
        // Because the subscription is sticky, the state may be null. A null state is only logged.
        if(state == null){
            Logger.i("RCV auuthentication state null.");
            return;
        }
        Logger.d("RCV authentication.state" + state.getState());
        // Only a state value of 11 sends the user to login. Any other value is only logged above.
        if (11 == state.getState()) {
            Logger.i("User logged off. display login ");
            forceToDisplayLogin();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts as back, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
