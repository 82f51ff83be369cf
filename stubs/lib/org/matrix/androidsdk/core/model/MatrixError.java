// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.core.model;

/** Error answer of the chat server: {"errcode": ..., "error": ...}. */
public class MatrixError {
    public static final String UNKNOWN_TOKEN = "M_UNKNOWN_TOKEN";
    public String errcode;
    public String error;
    public String mReason;
    public String mErrorBodyAsString;

    public MatrixError() { }
    public MatrixError(String errcode, String error) {
        this.errcode = errcode;
        this.error = error;
        mErrorBodyAsString = "{\"errcode\":\"" + errcode + "\",\"error\":\"" + error + "\"}";
    }
    public String getMessage() { return error != null ? error : errcode; }
    public String getLocalizedMessage() { return getMessage(); }
    @Override public String toString() { return errcode + ": " + error; }
}
