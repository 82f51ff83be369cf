// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.data;

public class ImportRoomKeysResult {
    public final int totalNumberOfKeys;
    public final int successfullyNumberOfImportedKeys;

    public ImportRoomKeysResult(int total, int imported) {
        totalNumberOfKeys = total;
        successfullyNumberOfImportedKeys = imported;
    }

    @Override public String toString() { return successfullyNumberOfImportedKeys + " of " + totalNumberOfKeys + " keys imported"; }
}
