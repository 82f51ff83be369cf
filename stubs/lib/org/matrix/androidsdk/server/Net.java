// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.server;

import android.os.Handler;
import android.os.Looper;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;

import java.io.IOException;

/** Runs a request against the in-memory server and answers on the main looper, as the SDK's REST clients do. */
public final class Net {
    public interface Op<T> { T run() throws Exception; }

    private Net() { }

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static <T> void call(final ApiCallback<T> cb, Op<T> op) {
        T result;
        try {
            result = op.run();
        } catch (final Exception e) {
            fail(cb, e);
            return;
        }
        final T r = result;
        if (cb != null) post(new Runnable() { public void run() { cb.onSuccess(r); } });
    }

    public static void fail(final ApiCallback<?> cb, final Exception e) {
        if (cb == null) return;
        post(new Runnable() {
            public void run() {
                if (e instanceof HomeServer.Error) {
                    MatrixError m = new MatrixError(((HomeServer.Error) e).errcode, e.getMessage());
                    m.mReason = String.valueOf(((HomeServer.Error) e).status);
                    cb.onMatrixError(m);
                } else if (e instanceof MatrixException) cb.onMatrixError(((MatrixException) e).error);
                else if (e instanceof IOException) cb.onNetworkError(e);
                else cb.onUnexpectedError(e);
            }
        });
    }

    /** A Matrix error raised on the client side (for example by the crypto). */
    public static class MatrixException extends Exception {
        public final MatrixError error;
        public MatrixException(MatrixError error) { super(error.getMessage()); this.error = error; }
    }
}
