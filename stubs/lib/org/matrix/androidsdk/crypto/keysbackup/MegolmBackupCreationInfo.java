// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.keysbackup;

import com.google.gson.JsonObject;

/** A backup prepared from a passphrase: its auth data (salt, rounds, check) and the key derived from the passphrase. */
public class MegolmBackupCreationInfo {
    public String algorithm;
    public JsonObject authData;
    public String recoveryKey;
}
