// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.core.callback;

import org.matrix.androidsdk.core.model.MatrixError;

/** Result of an asynchronous request, delivered on the main looper. */
public interface ApiCallback<T> {
    void onSuccess(T info);
    void onNetworkError(Exception e);
    void onMatrixError(MatrixError e);
    void onUnexpectedError(Exception e);
}
