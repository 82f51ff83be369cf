package com.galvevik.vera.utils.mtrx;

import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;

public class LinkIstraUtils {

    private static String ISTRA_USER = "IstraAS";

    /**
     * @return true if the given matrix user id is the Istra server user
     */
    public static boolean isServerIstraMember ( String matrixUid ) {
        if (!TextUtils.isEmpty(matrixUid)) {
            // contains is only a pre-filter. The extracted name must equal ISTRA_USER exactly, so
            // "@IstraAS_backup:host" extracts to "backup" and returns false.
            if (matrixUid.contains(ISTRA_USER) ) {
                String istraUid = extractUserUserID(matrixUid);
                return ISTRA_USER.equals(istraUid);
            }
        }
        return false;
    }

    public static String convertToIstraUserId (String matrixSenderId ) {
        if (TextUtils.isEmpty(matrixSenderId)) {
            Logger.w("Unexpected. matrix senderID is null. Cannot covert to Istra ID.");
            return null;
        }

        return "IUser-" + extractUserUserID(matrixSenderId);
    }

    /**
     * Extract the user name
     * It is a kind of 'localpart' of his user id, without the "_Vxx" version suffix and any prefix before "_".
     * @param matrixUid
     * @return the extracted user name
     */
    private static final String extractUserUserID (String matrixUid) {
        if (TextUtils.isEmpty(matrixUid)) {
            Logger.w("Unexpected. matrix senderID is null. Cannot covert to Istra ID.");
            return null;
        }

        // Keeps what lies between the last '@' and the first ':'. Everything from the first "_V"
        // onward is then dropped, and an empty result falls back to the whole input.
        String localpart = matrixUid.replaceAll(".*\\@|\\:.*", "");
        if ( !TextUtils.isEmpty(localpart) ) {
            // Remove version "_Vxx"
            localpart = localpart.replaceAll("\\_V.*","");
        } else {
            localpart = matrixUid;
        }
        // It means that is already converted.
        if ( !TextUtils.isEmpty(localpart) && localpart.contains("_") ) {
            // Remove Prefix
            localpart = localpart.replaceAll(".*_","");
        }

        Logger.d("Converted " + matrixUid + " istraID " + localpart);

        return localpart;
    }

}
