/*
 * Keeps one Matrix client session for the app and connects it to the rest of the app through
 * EventBus. When a UserProfile event arrives, it logs in, either from credentials saved in
 * SharedPreferences or by password login. It then builds an MXSession on a file store, registers
 * an HTTP pusher and starts the event stream. State changes go out as sticky MtrxState events,
 * sync control comes in as MtrxSyncAction events, and key export and import report back through
 * success or error events. The static instance holds all shared state: intialize must register it
 * before profile events are handled, and logout swaps it for a fresh IDLE instance.
 */
package com.galvevik.vera.core.mtrx;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.listeners.ProgressListener;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.model.rest.DeleteDeviceAuth;
import org.matrix.androidsdk.crypto.model.rest.DeleteDeviceParams;
import org.matrix.androidsdk.crypto.rest.CryptoRestClient;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.data.store.MXFileStore;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.client.LoginRestClient;
import org.matrix.androidsdk.rest.client.PushersRestClient;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.rest.model.login.PasswordLoginParams;
import org.matrix.androidsdk.ssl.UnrecognizedCertificateException;

public class MtrxControl {

    /**
     * setState(State) never moves away from READY except to ERROR. forceState can move between any
     * two values.
     */
    public enum State {
        IDLE,
        WAIT_MANUAL_PASSPHRASE_VERIFICATION,
        WAIT_MANUAL_PASSPHRASE_SETUP,
        LOADING_CRYPTO_KEYS,
        ERROR,
        READY,
    }
    /**
     * Posted with the full path of the written file, not just the bare file name passed to
     * exportRoomKeys.
     */
    public static class MtrxKeysExportSuccess {
        String fileName;
        public MtrxKeysExportSuccess(String fileName) {this.fileName = fileName;}
        public String getFileName() {return fileName;}
    }
    public static class MtrxKeysExportError {}
    public static class MtrxKeysImportSuccess {}
    public static class MtrxKeysImportError {}
    /**
     * Non-static inner class, so each instance belongs to a MtrxControl. It is posted as sticky,
     * so a subscriber that registers late still receives the latest state.
     */
    public class MtrxState{
       public final State state;
       public MtrxState(MtrxControl.State state) { this.state = state;}
    }
    /**
     * Carries one of the three action codes below to onMessageEvent(MtrxSyncAction). Any other
     * value is logged there and discarded.
     */
    public static class MtrxSyncAction {
        public static final int START = 1;
        public static final int STOP = 2;
        public static final int ONE_SHOT = 3;
        final int action;
        public MtrxSyncAction(int action){this.action = action;}
    }

    /**
     * One SharedPreferences file holds both the saved login credentials and the backup keys loaded
     * mode.
     */
    private static final String KEY_STORAGE_FILE = "mtrx-storage";
    private static final String KEY_CREDENTIALS =  "credentials";
    /**
     * Base preference key. setBackupKeysLoadedMode writes under this key with a suffix appended
     * and also under the bare key.
     */
    private static final String KEY_VERSION_LOADEDMODE =  "backupKeysLoadedMode";

    // Singleton instance
    private static MtrxControl instance = new MtrxControl();

    // Indicates if someone create a conversation and wait for it
    private static boolean  onNewRoomIsActive = false;

    // Mtrx info related
    private HomeServerConnectionConfig  hsConfig             = null;
    private MXSession                   mtrxSession          = null;
    private ContentManager              mtrxContentManager   = null;
    /**
     * Guards onMessageEvent(UserProfile) against two logins running at once. It is set inside a
     * synchronized block and cleared by every branch of the login callback and by the finally in
     * whiteLogin.
     */
    private boolean                     loginPending         =  false;
    private State                       state                = State.IDLE;
    /**
     * Filled in by startMtrxSession from the session's own user. It stays null until a session has
     * started.
     */
    private String                      mtrxUserID           = null;

    private MtrxControl(){ }

    /**
     * Registers only the current instance, and only once, so repeated calls are harmless. logout
     * does not register its replacement, so this must be called again after logout before profile
     * events and sync actions reach the new instance.
     */
    public static void intialize(){
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }


    /**
     * Log out of Matrix.
     * Clear the saved credentials, log out the session and unregister from the bus.
     * Synchronized: logged-off states handled at once on two threads must not both tear down the same instance.
     */
    public static synchronized void logout()
    {
        Logger.in("Start Logout Matrix. session exists ? " + instance.getMXSession());

        // Without a session there is nothing to tear down, so only the bus deregistration and the
        // instance swap run. Removing the credentials makes the next profile event do a password
        // login instead of whiteLogin.
        if (instance.getMXSession() != null) {
            // Clear previously saved credentials
            App.getAppContext()
                    .getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_CREDENTIALS)
                    .apply();

            // Detaches the network error listener that startMtrxSession installed.
            instance.getMXDataHandler().setRequestNetworkErrorListener(null);

            // Disconnect from Matrix service
            LoginRestClient mtrxLoginRestClient = new LoginRestClient(instance.hsConfig);
            // The logout request is asynchronous and its result is only logged. The session clear
            // below runs without waiting for it.
            mtrxLoginRestClient.logout(new ApiCallback<Void>() {

                @Override
                public void onSuccess(Void dummy) {
                    Logger.d("Logout Matrix sucessfull.");
                }

                private void onError(String errorMessage) {
                    Logger.w(errorMessage);
                }

                @Override
                public void onNetworkError(Exception e) {
                  onError("Logout Matrix Network error " + e.getMessage());
                }

                @Override
                public void onMatrixError(MatrixError matrixError) {
                    onError("Logout Matrix MatrixError " + matrixError.mErrorBodyAsString);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    onError("Logout Matrix Unexpected " + e.getMessage());
                    Logger.w(e.getMessage());
                }
            });
            // Stop the event stream and release the old session
            instance.getMXSession().clear(App.getAppContext());

        }

        // De-register from bus
        if (EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }

        // Release and reallocate a instance
        instance = new MtrxControl();
        EventBus.getDefault().postSticky(instance.getState());
    }


    // Singleton. return if current instance is ready or not.
    public static boolean isReady(){
        // READY alone is not enough: a session must also exist. Every public entry point in this
        // class that touches the session checks this first.
        return (instance != null && instance.state == State.READY  && instance.mtrxSession != null);
    }
    // Singleton. return if current instance is idle or not.
    public static boolean isIdle(){
        return (instance == null || instance.state == State.IDLE);
    }
    // Singleton. Return instance of the class
    public static MtrxControl getInstance(){return instance;}

    /**
     * Accepts null and logs close failures instead of throwing, so both the success path and the
     * error path of the export can call it.
     */
    private static void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
    }
    /**
     * Returns true as soon as the export request is started, not when the file is written. The
     * outcome arrives later as MtrxKeysExportSuccess or MtrxKeysExportError. The file goes to the
     * public Downloads directory under fileName, and a file with that name is overwritten.
     */
    public static boolean exportRoomKeys(String password, String fileName){
        if (!isReady()) {
            Logger.w("Cannot export keys. MtrxControl not ");
            return false;
        }
        if (getInstance().getMXSession().getCrypto() == null) {
            Logger.w("Crypto not enabled. Unexptectd");
            return false;
        }

        instance.mtrxSession.getCrypto().exportRoomKeys(password, new ApiCallback<byte[]>() {
            @Override
            public void onSuccess(final byte[] key) {
                Logger.i("Key is correctly generated!");
                Logger.d("Start to save.");
                BufferedOutputStream bos = null;
                try {
                    // For example, fileName "keys.txt" gives the Downloads directory path followed
                    // by "/keys.txt". That full string is what the success event carries.
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName;
                    File f = new File(path);
                    bos = new BufferedOutputStream(new FileOutputStream(f));
                    // write the key
                    bos.write(key);
                    bos.flush();
                    // The stream is closed before the success event is posted, so a receiver that
                    // reads the file sees the flushed content.
                    closeStream(bos);

                    Logger.i("Key is correctly exported!");
                    Logger.d("Path " + path );
                    EventBus.getDefault().post(new MtrxKeysExportSuccess(path));
                } catch (Exception  e) {
                    Logger.w("ERROR " + e.getLocalizedMessage());
                    closeStream(bos);
                    EventBus.getDefault().post(new MtrxKeysExportError());
                }
            }
            private void onError(String errorMessage) {
                Logger.w(errorMessage);
                EventBus.getDefault().post(new MtrxKeysExportError());
            }
            @Override
            public void onNetworkError(Exception e) {
                onError("Key error " + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError matrixError) {
                onError("Key error " + matrixError.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError("Key device error " + e.getMessage());
            }
        });
        return true;
    }

    /**
     * Import the keys from a protected file.
     *
     * @param keys the file content
     * @param password the file password.
     */
    public static boolean importRoomKeys(byte[] keys, String password) {
        // keys must not be null, because its length is read without a null check. An empty array
        // is refused before the crypto check.
        if (!isReady()) {
            Logger.w("MtrxControl not ready. Unexpected");
            return false;
        }

        if (keys.length == 0) {
            Logger.w("Cannot import. array of keys in empty. Unexpected.");
            return false;
        }

        if (getInstance().getMXSession().getCrypto() == null) {
            Logger.w("Crypto not enabled. Unexptectd");
            return false;
        }


        // The catch only covers exceptions thrown while starting the import. Those are logged, and
        // the method still returns true. Asynchronous failures come back as MtrxKeysImportError.
        try {
            Logger.d("Start importRoomKeys size" + keys.length);
            ProgressListener pl  = new ProgressListener() {
                @Override
                public void onProgress(int progress, int total) {
                    Logger.d("Import key in progress " + progress + "/" + total);
                }
            };

            instance.mtrxSession.getCrypto().importRoomKeys(keys, password, pl, new ApiCallback<ImportRoomKeysResult>() {
                @Override
                public void onSuccess(final ImportRoomKeysResult info) {
                    Logger.i("Key is correctly imported. " + info);
                    EventBus.getDefault().post(new MtrxKeysImportSuccess());
                }
                private void onError(String errorMessage) {
                    Logger.w(errorMessage);
                    EventBus.getDefault().post(new MtrxKeysImportError());
                }
                @Override
                public void onNetworkError(Exception e) {
                    onError("Key import error " + e.getMessage());
                }

                @Override
                public void onMatrixError(MatrixError matrixError) {
                    onError("Key import error " + matrixError.mErrorBodyAsString);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    onError("Key import device error " + e.getMessage());
                }
            });

        } catch (Exception e) {
            Logger.w("Cannot import keys ", e);
        }
        return true;
    }
    /**
     * Set this before creating a room so that the next onNewRoom callback posts
     * MtrxRooms.NewRoomCreated.
     */
    public static void activeOnNewRoom(boolean onNewRoomIsActive){ MtrxControl.onNewRoomIsActive = onNewRoomIsActive; }

    // Synchronisation interfaces
    public static void synch(MtrxSyncAction action){
       if (!isReady()) {
           return;
       }
       // Send the MtrxControl.MtrxSyncAction (START, STOP or ONE_SHOT) on the bus
       EventBus.getDefault().post(action);
    }

    /**
     * For example, suffix "X" with mode 2 writes backupKeysLoadedModeX = 2 and
     * backupKeysLoadedMode = 2. The unsuffixed value therefore always holds the mode written last,
     * for any suffix.
     */
    void setBackupKeysLoadedMode(String suffix, int loadedMode){
        SharedPreferences mtrxShedPrefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE,  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mtrxShedPrefs.edit();
        editor.putInt( KEY_VERSION_LOADEDMODE+ suffix, loadedMode);
        // Also store the mode under the key without suffix
        editor.putInt( KEY_VERSION_LOADEDMODE, loadedMode).apply();
    }
    /**
     * Returns MtrxKeys.MODE_NOT_LOADED when nothing was ever stored for this suffix.
     */
    int getBackupKeysLoadedMode(String suffix){
        // Get SharedPreferences && backupKeysLoadedMode
        SharedPreferences mtrxShedPrefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE,  Context.MODE_PRIVATE);
        return mtrxShedPrefs.getInt( KEY_VERSION_LOADEDMODE + suffix, MtrxKeys.MODE_NOT_LOADED);
    }

    int keysLoadingMode = MtrxKeys.MODE_NOT_LOADED;
    /**
     * Reads the unsuffixed key, which is the mode most recently written by setBackupKeysLoadedMode
     * for any suffix, or MODE_NOT_LOADED if none was written.
     */
    public int getBackupKeysLoadedMode(){
        SharedPreferences mtrxShedPrefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE,  Context.MODE_PRIVATE);
        return mtrxShedPrefs.getInt(KEY_VERSION_LOADEDMODE, MtrxKeys.MODE_NOT_LOADED);
    }

    /**
     * Skips the rule that keeps READY, so callers in this package can leave READY for a state
     * other than ERROR.
     */
    void forceState(State state){
        setState(state, true);
    }
    /**
     * A request for the current state is ignored and nothing is posted. Otherwise the field
     * changes when forced, when the current state is not READY, or when the target is ERROR. For
     * example, with state READY, setState(IDLE, false) leaves READY in place, then still refetches
     * rooms, resets counters and posts READY again.
     */
    private void setState(State state, boolean forceForExportKeysUsage ){
        if (this.state == state){
            Logger.i("Mtrx discard " + this.state.name());
            return;
        }
        String oldStateName = this.state.name();
        if (forceForExportKeysUsage || this.state != State.READY || state == State.ERROR){
            this.state = state;
        }
        // When state is Ready, then we update the MtrxRooms
        if (this.state == State.READY) {
            // Time to get the rooms
            MtrxRooms.fetch(true);
            MtrxNotifications.initCounters();
        }
        Logger.in("state current "+ oldStateName +" to : " + state.name());
        // Sticky, so late subscribers and logout readers get the latest value without having to
        // query it.
        EventBus.getDefault().postSticky(new MtrxState(this.state));
    }
    /**
     * Returns a new snapshot each time. Later state changes do not alter it.
     */
    public MtrxState getState(){
        return new MtrxState(this.state);
    }
    void setState(State state){
        setState(state, false);
    }

    // Matrix interfaces

    /**
     * Result of the initial password login: on success, store the credentials
     * and start the Matrix session.
     */
    private SimpleApiCallback mtrxLoginCallBack       = new SimpleApiCallback<Credentials>() {
    // Each early exit clears loginPending so that a later UserProfile event can try again. The
    // deviceId check matters because startMtrxSession enables crypto only when the stored
    // credentials carry a device id.
    @Override
    public void onSuccess(Credentials credentials) {
        Context context = App.getAppContext();
        if (context == null) {
            Logger.w("Login Matrix App context is null. This is unexpected. Cannot proceed.");
            MtrxControl.this.loginPending = false;
            return;
        }
        if (credentials == null) {
            Logger.e("Login Matrix return credentials null. This is unexpected. Cannot proceed.");
            MtrxControl.this.loginPending = false;
            return;
        }

        if (credentials.deviceId == null) {
            Logger.w("Login Matrix Matrix device ID is null. Unexpected");
            MtrxControl.this.loginPending = false;
            return;
        }

        // Credentials must be set on hsConfig before the store and session are built from it.
        // startMtrxSession also reads the device id back from hsConfig.
        MtrxControl.this.hsConfig.setCredentials(credentials);

        // Succefully Logged Start session by storing the IMXStore and enabling encryption
        // Prepare a IMXStore
        MXFileStore mxStore = new MXFileStore(MtrxControl.this.hsConfig, false, new ContextWrapper(context));
        MXDataHandler mxDataHandler = new MXDataHandler(mxStore, credentials);
        MtrxControl.this.mtrxSession = new MXSession.Builder(  MtrxControl.this.hsConfig,
                                            mxDataHandler,
                                            new ContextWrapper(context)).build();
        // Save credentials
        SharedPreferences mtrxShedPrefs = context.getSharedPreferences(KEY_STORAGE_FILE,  Context.MODE_PRIVATE);
        // Saved as JSON so that after a restart the next profile event takes the whiteLogin path.
        // If saving fails, it is only logged and the session still starts.
        SharedPreferences.Editor editor = mtrxShedPrefs.edit();
        try {
            String json = credentials.toJson().toString();
            Logger.d("Save JSON credential");
            editor.putString(KEY_CREDENTIALS, json).apply();
        }catch(Exception e){
            Logger.w ("Unexpected error unable to save mtrx credentials");
        }
        // Start Session to Matrix platform
        MtrxControl.this.startMtrxSession();
        // loginPending is reset only once the session is built, so no profile event starts a second login meanwhile
        MtrxControl.this.loginPending = false;
    }
    // Network errors and unexpected errors leave the state unchanged. Only a Matrix error below
    // moves the state to ERROR.
    @Override
    public void onNetworkError(Exception e) {
         MtrxControl.this.loginPending = false;
         Logger.w("NetworkError " + e.getMessage());
    }

    @Override
    public void onMatrixError(MatrixError e) {
        // Don't forget to reset loginPending before restentering to Matix service
        MtrxControl.this.loginPending = false;
        Logger.e("Login Matrix Error " + e.errcode+ "/" + e.getMessage() + "/" + e.error  + "/" + e.mReason + "/" + e.mErrorBodyAsString);
        // ERROR is accepted by setState even from READY.
        setState(State.ERROR);
     }

    @Override
    public void onUnexpectedError(Exception e) {
        MtrxControl.this.loginPending = false;
        Logger.w("Login Matrix Unexpected " + e.getMessage());
    }
    };

    // MXEventListener contains callback for events
    private MXEventListener mtrxEventListener = new MXEventListener() {
        private static final String TAG = "RCV Event MXEventListner";
        // Stays false until the initial sync completes, so live chunks that arrive earlier do not
        // reset the notification counters.
        private boolean isLive = false;

        @Override
        public void onInitialSyncComplete(String toToken) {
            Logger.i(TAG + "Inital Sync is complete. Ready. Version: " +  MtrxControl.this.getMXSession().getVersion(true));
            // Crypto is set up only once the initial sync has filled the session.
            MtrxKeys.setupCrypto(mtrxSession);
            isLive = true;
        }

        @Override
        public void onNewRoom(final String roomId) {
            Logger.i("Mtrx RCV onNewRoom onNewRoomIsActive ? " + onNewRoomIsActive + " roomId " + roomId);
            try {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one. The catch only logs that. The 3000 ms delay runs before the rooms
                // are refetched and NewRoomCreated is posted.
                if ( onNewRoomIsActive) {
                    new Handler().postDelayed( new Runnable() {
                     public void run() {
                         // Force get new Rooms before sending the event
                         MtrxRooms.fetch(true);
                         EventBus.getDefault().post(new MtrxRooms.NewRoomCreated(roomId));
                     }}, 3000);
                }
            }catch(Exception e){
                Logger.e("Unexpected exception, e");
            }
            // Cleared whether or not anything was scheduled, so only the first new room after
            // activeOnNewRoom is reported.
            onNewRoomIsActive = false;
        }
        @Override
        public void onLiveEventsChunkProcessed(String fromToken, String toToken) {
            super.onLiveEventsChunkProcessed(fromToken, toToken);
            if (!isLive) { return; }
            MtrxNotifications.initCounters();
        }
    };

    /**
     * Rebuilds the session from the saved credentials JSON, in the same way the password login
     * callback does, then starts it. A JSON parse failure moves the state to ERROR. The finally
     * clears loginPending after both success and parse failure.
     */
    private void whiteLogin(String credentialsJson){
        Context context  = App.getAppContext();
        if (context == null) {
            Logger.w("App context is null. This is unexpected. Cannot proceed. ");
            return;
        }
        ContextWrapper contextWrapper = new ContextWrapper(context);
        try{
            JSONObject credentialJson = new JSONObject(credentialsJson);
            Credentials credentials = Credentials.fromJson(credentialJson);
            hsConfig.setCredentials(credentials);
            Logger.d("Create IMXStrore");
            MXFileStore mxStore = new MXFileStore(hsConfig, false, contextWrapper);
            Logger.d("Create mtrxSession");
            MXDataHandler mxDataHandler = new MXDataHandler(mxStore, credentials);
            mtrxSession = new MXSession.Builder(  hsConfig,
                    mxDataHandler,
                    contextWrapper).build();
            // Start Session to Matrix platform
            startMtrxSession();
        }catch(JSONException e){
            Logger.w("Unexpected error. cannot parse the credentials. Cannot login to matrix");
            setState(MtrxControl.State.ERROR);
        }finally {
            loginPending = false;
        }
    }
    /**
     * Requires mtrxSession and hsConfig with credentials already set. The order matters: error
     * listener, crypto flag, event listener and store open all come before the event stream starts
     * at the end, so the first sync is seen with crypto and listeners in place.
     */
    private void startMtrxSession(){
        Context context  = App.getAppContext();
        if (context == null) {
            Logger.e("Unexpected error App context is null. Cannot proceed");
            return;
        }
        // Start the session
        MXDataHandler mxDataHandler = mtrxSession.getDataHandler();
        mxDataHandler.setRequestNetworkErrorListener(new MXDataHandler.RequestNetworkErrorListener() {
            @Override
            public void onConfigurationError(String matrixErrorCode) {
                Logger.w("On StartMtrxSession " + matrixErrorCode);

                // Every code other than UNKNOWN_TOKEN is only logged. UNKNOWN_TOKEN is logged
                // again, and no action is taken.
                if (!TextUtils.equals(matrixErrorCode, MatrixError.UNKNOWN_TOKEN)) {
                    return;
                }
                Logger.w("On start Session . UNKNOWN_TOKEN. Should we login again ? ");
            }
            @Override
            public void onSSLCertificateError(UnrecognizedCertificateException e) {
                Logger.w("on StartMtrxSession Error SSL certificate " + e.getMessage() );
            }
        });


        // On the password login path the device id was checked, so crypto is always enabled there.
        // On the whiteLogin path it depends on the saved JSON.
        if (!TextUtils.isEmpty(hsConfig.getCredentials().deviceId)) {
            mtrxSession.enableCryptoWhenStarting();
        }
        mxDataHandler.addListener(mtrxEventListener);
        mxDataHandler.getStore().open();
        mtrxUserID = mtrxSession.getMyUser().user_id;

        // Register Pusher
        UserProfile.Matrix mtrxProfile = null;
        // The pusher is registered only when the current profile has a Matrix section. It is added
        // with append true on every session start.
        if (UserProfile.getCurrent() != null ){
            mtrxProfile = UserProfile.getCurrent().externalServices.Matrix;
        }
        if (mtrxProfile != null) {
            final String deviceToken = mtrxProfile.istraPushKey;
            final String appId = "com.galvevik.vera";
            final String pushKitSuffix = "chat.example";
            final String   pushGW       = mtrxProfile.istraPushGwURL;
            // For example, profile userId 42 gives the tag "mobile_42". The device name joins
            // manufacturer and model with a dash.
            final String profileTag = "mobile_" + UserProfile.getCurrent().userId;
            // Set up the device name
            final String  deviceName  = android.os.Build.MANUFACTURER + "-" +
                    android.os.Build.MODEL;

            boolean useAndroidSystemNotification = false;
            final boolean append = true;

            final PushersRestClient mtrxPushRestClient = new PushersRestClient(hsConfig);
            // The registration result is only logged. The event stream starts without waiting for
            // it.
            mtrxPushRestClient.addHttpPusher(deviceToken, appId, profileTag, "en", pushKitSuffix, deviceName, pushGW, useAndroidSystemNotification, append, new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                    Logger.d("Pusher OK");
                }
                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("Unexpected network error " + e.getMessage() );
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    Logger.w(  "Matrix error on adding pushRules.  " + e.mErrorBodyAsString);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w(  "Matrix error on adding pushRules.  " + e.getMessage());
                }
            });

        }
        // Start the event stream.
        String initialToken = mtrxSession.getCurrentSyncToken();
        // Resumes from the sync token held by the session's store rather than always starting from
        // scratch.
        mtrxSession.startEventStream(initialToken);
    }

    // We must received information about user Credentials and tune the Matrix Client
    @Subscribe(threadMode =  ThreadMode.ASYNC)
    public void onMessageEvent(UserProfile userProfile) {
        // Runs on an EventBus async thread, so the network setup does not block the poster.
        // userProfile.externalServices.Matrix must be present, because it is read without a null
        // check.
        if (!userProfile.isMatrixSupported) {
            Logger.w("RCV userprofile. Not allowed to use Mtrx Chat. Matrix not started. ");
            return;
        }
        // Only the check and set of loginPending are under the lock, which makes them atomic
        // across concurrent profile events. The login itself runs outside the lock.
        synchronized (this) {
            // Check Login is currently ongoing
            if (loginPending) {
                Logger.d  ("RCV userprofile Mtrx login already ongoing");
                return;
            }
            if (hsConfig != null && mtrxSession != null &&  mtrxSession.isAlive()) {
                Logger.i("RCV userProfile. Matrix already logged session alive. " +
                        "Considers credentials remains valid");
                return;
            }
            Logger.i("RCV userProfile. Intialize Matrix");

            // Let Mtrx Login is pending
            loginPending = true;
        }

        Logger.d ("Create HomeServer");
        // Each login builds a new hsConfig and ContentManager. resolveURL depends on the
        // ContentManager, so it cannot be used before the first accepted profile event.
        hsConfig  = new HomeServerConnectionConfig.Builder().withHomeServerUri(Uri.parse(userProfile.externalServices.Matrix.urlHomeServer)).build();
        // Registers a content manager to store the medias
        Logger.d ("Create mtrxContentManager");
        mtrxContentManager  = new ContentManager(hsConfig, null);


        UserProfile.Matrix mtrxProfile = userProfile.externalServices.Matrix;

        // load passwords from preferences.
        Context context  = App.getAppContext();

        // Check if credentials has been already stored in SharedPreference
        SharedPreferences mtrxShedPrefs = context.getSharedPreferences(KEY_STORAGE_FILE,
                Context.MODE_PRIVATE);
        String savedCredentials = mtrxShedPrefs.getString(KEY_CREDENTIALS, null);

        if (savedCredentials != null) {
            // Let's get the previous credentials from persistent store
            Logger.d("Start Login - WhiteLogin Mtrx");
            whiteLogin(savedCredentials);
        }
        else {
            // Initial login with user name and password from the user profile
            Logger.d("Start Login Matrix Initial" + mtrxProfile.urlHomeServer + " " + mtrxProfile.userName);

            PasswordLoginParams params = new PasswordLoginParams();
            params.setUserIdentifier(mtrxProfile.userName, mtrxProfile.password);
            params.type = mtrxProfile.loginType;

            LoginRestClient mtrxLoginRestClient = new LoginRestClient(hsConfig);
            // Asynchronous. mtrxLoginCallBack clears loginPending and builds the session.
            mtrxLoginRestClient.login(params, mtrxLoginCallBack);
        }
    }

    /**
     * Returns an empty list unless the instance is ready, and also when the store returns null.
     */
    public Collection<Room> getRoomsList(){
        Collection<Room> rooms = Collections.emptyList();
        if (isReady()) {
            rooms   = mtrxSession.getDataHandler().getStore().getRooms();

        }
        return (rooms != null ) ?  rooms : Collections.<Room>emptyList();
    }


    /**
     * Same rules as getRoomsList, applied to room summaries.
     */
    public Collection<RoomSummary> getRoomsSummaries(){
        Collection<RoomSummary> roomSummaries = Collections.emptyList();
        if (isReady()) {
            roomSummaries   = mtrxSession.getDataHandler().getStore().getSummaries();
        }
        return (roomSummaries != null)?  roomSummaries : Collections.<RoomSummary>emptyList();
    }

    /**
     * Must only be called while a session exists, because mtrxSession is dereferenced without a
     * check.
     */
    public MXDataHandler getMXDataHandler(){return mtrxSession.getDataHandler();}

    public MXSession getMXSession() {
        return mtrxSession;
    }

    public String getMyMtrxUserId() {
        return mtrxUserID;
    }

    // Resolve an mxc URI to a downloadable URL
    public String  resolveURL(String mxcUrl){
        // Null in gives null out. A non-null mxc URL needs mtrxContentManager, which is created on
        // the first accepted profile event.
        return (mxcUrl != null)? mtrxContentManager.getDownloadableUrl(mxcUrl) : null;
    }

    @Subscribe(threadMode =  ThreadMode.BACKGROUND)
    public void onMessageEvent(MtrxSyncAction actionEvent) {
        // Runs on a background thread. It assumes a session exists, because synch checks isReady
        // only when the action is posted. ONE_SHOT catches up once while the app is in the
        // background, and otherwise resumes the stream.
        if (actionEvent == null) {
            Logger.w("Action event is null. Unexpected");
            return;
        }
        switch (actionEvent.action) {
            case MtrxControl.MtrxSyncAction.START :
                getMXSession().resumeEventStream();
                break;
            case MtrxControl.MtrxSyncAction.STOP :
                getMXSession().pauseEventStream();
                break;
            case MtrxControl.MtrxSyncAction.ONE_SHOT :
                if (LifeCycleFactory.isAppBackground()) {
                    getMXSession().catchupEventStream();
                }
                else{
                    getMXSession().resumeEventStream();
                }
                break;
            default:
                Logger.w("actionEvent not managed." + actionEvent.action  + " Discarded." );
        }
    }


    /**
     * Builds password auth from the current profile, so UserProfile.getCurrent() must be non-null.
     * When crypto is not available, no request is sent and the callback is never invoked.
     */
    public void deleteDevice(String deviceId, ApiCallback<Void> callback) {
        DeleteDeviceParams delDevParams = new DeleteDeviceParams();
        delDevParams.auth = new DeleteDeviceAuth();
        delDevParams.auth.password = UserProfile.getCurrent().externalServices.Matrix.password;
        // No interactive-auth session was opened by an earlier request: without one, the server starts it and
        // checks the password in this request. The access token is no session id.
        delDevParams.auth.session = null;
        delDevParams.auth.type = UserProfile.getCurrent().externalServices.Matrix.loginType;
        delDevParams.auth.user = UserProfile.getCurrent().externalServices.Matrix.userID;

        CryptoRestClient cryptoRestClient = (getMXSession().getCrypto() != null) ? getMXSession().getCrypto().getCryptoRestClient() : null;

        if (cryptoRestClient != null) {
            cryptoRestClient.deleteDevice(deviceId, delDevParams, callback);
        }
    }
}
