// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.model.keys;

import com.google.gson.JsonObject;

/** A key backup on the server: version, algorithm and the data that checks its passphrase. */
public class KeysVersionResult extends KeysVersion {
    public String algorithm;
    public JsonObject authData;
}
