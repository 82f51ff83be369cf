// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.core.callback;

import android.util.Log;

import org.matrix.androidsdk.core.model.MatrixError;

/** ApiCallback whose failure methods only log; subclasses override what they need. */
public abstract class SimpleApiCallback<T> implements ApiCallback<T> {
    public SimpleApiCallback() { }
    @Override public void onNetworkError(Exception e) { Log.w("MXSDK", "network error " + e); }
    @Override public void onMatrixError(MatrixError e) { Log.w("MXSDK", "matrix error " + e.getMessage()); }
    @Override public void onUnexpectedError(Exception e) { Log.w("MXSDK", "unexpected error " + e); }
}
