// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.model.keys;

public class KeysVersion {
    public String version;
    public String getVersion() { return version; }
}
