// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.model.crypto;

import java.io.Serializable;
import java.util.Map;

/** The "file" of a media message of an encrypted room: where the encrypted file is and how to decrypt it (AES-CTR). */
public class EncryptedFileInfo implements Serializable {
    public static class EncryptedFileKey implements Serializable {
        public String alg;
        public String k;
        public String kty;
    }
    public String url;
    public String mimetype;
    public EncryptedFileKey key;
    public String iv;
    public Map<String, String> hashes;
    public String v;
}
