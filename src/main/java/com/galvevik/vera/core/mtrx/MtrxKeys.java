/*
 * Runs the chat's end-to-end key setup by moving MtrxControl's state and relying on asynchronous
 * SDK callbacks to move it again. Two static fields are shared across all calls: pendingVersion,
 * which setupCrypto fills and restoreBackup and reset read, and passphraseErrors, which failed
 * restores and creations raise and isResetSuggested reads. So setupCrypto must run before
 * restoreBackup or reset can act on a server backup; without a pending version both fall back to a
 * state without one. verifyDevices and handleUnknownDevices form a separate path that only
 * downloads member devices and marks them known, with results just logged.
 */
package com.galvevik.vera.core.mtrx;

import com.galvevik.vera.models.mtrx.MtrxRoom;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.data.MXUsersDevicesMap;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackup;
import org.matrix.androidsdk.crypto.keysbackup.MegolmBackupCreationInfo;
import org.matrix.androidsdk.crypto.model.keys.KeysVersion;
import org.matrix.androidsdk.crypto.model.keys.KeysVersionResult;

/**
 * End-to-end keys of the chat session: the server key backup protected by a passphrase, and the
 * devices of the room members.
 *
 * After the first sync: without crypto the chat is READY at once. With crypto, a backup on the
 * server that this phone has not loaded yet moves the state to WAIT_MANUAL_PASSPHRASE_VERIFICATION
 * (the user gives its passphrase: restoreBackup), no backup at all to WAIT_MANUAL_PASSPHRASE_SETUP
 * (the user chooses one: createBackup). Both run in LOADING_CRYPTO_KEYS and end in READY; a wrong
 * passphrase goes back to the waiting state. The loaded backup version is remembered per version
 * (MtrxControl backupKeysLoadedMode).
 */
public class MtrxKeys {

    /** Loaded mode when nothing was stored for a backup version (MtrxControl's default). */
    static final int MODE_NOT_LOADED = 23;
    /**
     * Stored per backup version; setupCrypto treats any stored value other than MODE_NOT_LOADED as
     * already loaded.
     */
    static final int MODE_RESTORED = 1;
    static final int MODE_CREATED = 2;
    /** Wrong passphrases after which a reset of the backup is offered. */
    private static final int ERRORS_BEFORE_RESET = 3;

    /**
     * Non-null only while a server backup awaits its passphrase; null makes restoreBackup go READY
     * and reset go to the setup prompt.
     */
    private static KeysVersionResult pendingVersion = null;
    /**
     * Set back to 0 by a successful restore or creation and by reset.
     */
    private static int passphraseErrors = 0;

    public static void setupCrypto(MXSession session) {
        // Keeps a later call, after READY, from reopening a passphrase prompt.
        if (MtrxControl.isReady()) {
            Logger.d("Already ready");
            return;
        }
        KeysBackup keysBackup = getKeysBackup(session);
        // A null backup means the session has no crypto (see getKeysBackup), so there is nothing
        // to wait for.
        if (keysBackup == null) {
            Logger.i("No crypto. Chat ready.");
            setState(MtrxControl.State.READY);
            return;
        }
        // Set before the request so the state reads loading until one of the callbacks below
        // replaces it.
        setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
        keysBackup.getCurrentVersion(new ApiCallback<KeysVersionResult>() {
            @Override
            public void onSuccess(KeysVersionResult version) {
                // A successful answer with no version means the server holds no backup, so the
                // user must choose a passphrase.
                if (version == null) {
                    Logger.i("No keys backup on the server. Ask for a passphrase.");
                    pendingVersion = null;
                    setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
                } else if (MtrxControl.getInstance().getBackupKeysLoadedMode(version.getVersion()) != MODE_NOT_LOADED) {
                    Logger.i("Keys backup " + version.getVersion() + " already loaded.");
                    setState(MtrxControl.State.READY);
                } else {
                    Logger.i("Keys backup " + version.getVersion() + " not loaded. Ask for its passphrase.");
                    // Remembered so restoreBackup and reset know which server version to act on.
                    pendingVersion = version;
                    setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                // Any failure to read the current version leaves the chat usable without the
                // backup instead of blocking it.
                onBackupUnavailable(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onBackupUnavailable(e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onBackupUnavailable(e.getMessage());
            }
        });
    }

    /** Loads the server backup with the passphrase the user gave. */
    public static void restoreBackup(String passphrase) {
        final KeysBackup keysBackup = getKeysBackup(MtrxControl.getInstance().getMXSession());
        final KeysVersionResult version = pendingVersion;
        // Without a pending version there is nothing to restore, so the chat goes READY rather
        // than waiting.
        if (keysBackup == null || version == null) {
            setState(MtrxControl.State.READY);
            return;
        }
        setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
        keysBackup.restoreKeyBackupWithPassword(version, passphrase, null, null, null, new ApiCallback<ImportRoomKeysResult>() {
            @Override
            public void onSuccess(ImportRoomKeysResult info) {
                Logger.i("Keys backup restored " + info);
                // Recording the mode under this version makes the next setupCrypto skip the prompt
                // for it.
                MtrxControl.getInstance().setBackupKeysLoadedMode(version.getVersion(), MODE_RESTORED);
                passphraseErrors = 0;
                pendingVersion = null;
                setState(MtrxControl.State.READY);
            }

            @Override
            public void onNetworkError(Exception e) {
                // Every failure here, not only a rejected passphrase, counts toward
                // isResetSuggested and reopens the verification prompt.
                onPassphraseError(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION, e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onPassphraseError(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION, e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onPassphraseError(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION, e.getMessage());
            }
        });
    }

    /** Creates a new server backup of the keys, protected by the passphrase the user chose. */
    public static void createBackup(String passphrase) {
        final KeysBackup keysBackup = getKeysBackup(MtrxControl.getInstance().getMXSession());
        if (keysBackup == null) {
            setState(MtrxControl.State.READY);
            return;
        }
        setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
        // Defined first because both the final creation step and the failures of the preparation
        // step report through it, so counting and state change happen in one place.
        final ApiCallback<KeysVersion> onCreated = new ApiCallback<KeysVersion>() {
            @Override
            public void onSuccess(KeysVersion version) {
                Logger.i("Keys backup created " + version.getVersion());
                // The new version is stored as loaded, so setupCrypto goes straight to READY for
                // it later.
                MtrxControl.getInstance().setBackupKeysLoadedMode(version.getVersion(), MODE_CREATED);
                passphraseErrors = 0;
                setState(MtrxControl.State.READY);
            }

            @Override
            public void onNetworkError(Exception e) {
                onPassphraseError(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP, e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onPassphraseError(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP, e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onPassphraseError(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP, e.getMessage());
            }
        };
        // Two steps: preparation builds the backup info from the passphrase, and only on its
        // success is the version created on the server.
        keysBackup.prepareKeysBackupVersionWithPassword(passphrase, null, new ApiCallback<MegolmBackupCreationInfo>() {
            @Override
            public void onSuccess(MegolmBackupCreationInfo info) {
                keysBackup.createKeysBackupVersion(info, onCreated);
            }

            @Override
            public void onNetworkError(Exception e) {
                onCreated.onNetworkError(e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onCreated.onMatrixError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onCreated.onUnexpectedError(e);
            }
        });
    }

    /** The user closed the passphrase prompt: the chat works without the backup until next start. */
    public static void skip() {
        // No mode is stored, so the next setupCrypto finds the backup still not loaded and asks
        // again.
        setState(MtrxControl.State.READY);
    }

    /**
     * Forgotten passphrase: the server backup is deleted and the user is asked for a new
     * passphrase.
     */
    public static void reset() {
        final KeysBackup keysBackup = getKeysBackup(MtrxControl.getInstance().getMXSession());
        final KeysVersionResult version = pendingVersion;
        // Cleared before the checks, so the reset suggestion ends even when nothing is deleted.
        passphraseErrors = 0;
        if (keysBackup == null || version == null) {
            setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
            return;
        }
        setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
        // The pending version is the one deleted; the callback's parent class logs each outcome
        // before the state change.
        keysBackup.deleteBackup(version.getVersion(), new MtrxApiCallback<Void>("MtrxKeys-deleteBackup") {
            @Override
            public void onSuccess(Void info) {
                super.onSuccess(info);
                // The deleted version is gone, so the next step is createBackup with a new
                // passphrase.
                pendingVersion = null;
                setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
            }

            @Override
            public void onNetworkError(Exception e) {
                super.onNetworkError(e);
                // Deletion failed: pendingVersion is kept, so the user can retry the passphrase or
                // reset again.
                setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                super.onMatrixError(e);
                setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                super.onUnexpectedError(e);
                setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
            }
        });
    }

    /** Wrong passphrases given since the last prompt success. */
    public static int getPassphraseErrors() {
        return passphraseErrors;
    }

    public static boolean isResetSuggested() {
        // Example: after 2 errors this is false; after the third it is true and stays so until a
        // success or reset.
        return passphraseErrors >= ERRORS_BEFORE_RESET;
    }

    /**
     * Downloads the devices of these users and marks them known, so that messages of encrypted
     * rooms are encrypted for them.
     */
    public static void verifyDevices(List<String> userIds) {
        // A missing session yields no crypto, which the next check turns into a silent return.
        final MXCrypto crypto = MtrxControl.getInstance().getMXSession() == null ? null
                : MtrxControl.getInstance().getMXSession().getCrypto();
        // Null or empty user lists, like a session without crypto, skip the download.
        if (crypto == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        crypto.getDeviceList().downloadKeys(userIds, false, new MtrxApiCallback<MXUsersDevicesMap<MXDeviceInfo>>("MtrxKeys-downloadKeys") {
            @Override
            public void onSuccess(MXUsersDevicesMap<MXDeviceInfo> devicesMap) {
                List<MXDeviceInfo> devices = new ArrayList<>();
                if (devicesMap != null) {
                    // Flattens the user-to-device map into one list, dropping null entries.
                    for (String userId : devicesMap.getUserIds()) {
                        for (String deviceId : devicesMap.getUserDeviceIds(userId)) {
                            MXDeviceInfo device = devicesMap.getObject(deviceId, userId);
                            if (device != null) {
                                devices.add(device);
                            }
                        }
                    }
                }
                Logger.d("Devices known " + devices.size());
                // The outcome of marking the devices is only logged.
                crypto.setDevicesKnown(devices, new MtrxApiCallback<Void>("MtrxKeys-setDevicesKnown"));
            }
        });
    }

    /** A message could not be sent because of unknown devices in the room: make them known. */
    public static void handleUnknownDevices(String roomId) {
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        if (room == null) {
            Logger.w("Room not found " + roomId);
            return;
        }
        // All member ids of the room are passed, so every member's devices are downloaded and
        // marked known.
        verifyDevices(room.getMembersIds());
    }

    /**
     * Returns null when the session or its crypto is missing; callers read null as running without
     * crypto.
     */
    private static KeysBackup getKeysBackup(MXSession session) {
        MXCrypto crypto = session == null ? null : session.getCrypto();
        return crypto == null ? null : crypto.getKeysBackup();
    }

    private static void setState(MtrxControl.State state) {
        MtrxControl.getInstance().setState(state);
    }

    /**
     * Called only by setupCrypto's failure paths.
     */
    private static void onBackupUnavailable(String message) {
        Logger.w("Keys backup unavailable " + message + ". Chat ready without it.");
        setState(MtrxControl.State.READY);
    }

    /**
     * waitingState picks which prompt reappears: verification after a failed restore, setup after
     * a failed creation.
     */
    private static void onPassphraseError(MtrxControl.State waitingState, String message) {
        Logger.w("Passphrase error " + message);
        passphraseErrors++;
        setState(waitingState);
    }
}
