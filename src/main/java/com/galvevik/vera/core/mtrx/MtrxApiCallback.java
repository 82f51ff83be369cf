package com.galvevik.vera.core.mtrx;

import com.galvevik.vera.utils.Logger;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;

/**
 * ApiCallback whose results are only logged, under the tag given at creation. Callers override
 * the methods they act upon.
 */
public class MtrxApiCallback<T> implements ApiCallback<T> {

    protected final String tag;

    public MtrxApiCallback(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSuccess(T info) {
        Logger.d(tag + " success");
    }

    @Override
    public void onNetworkError(Exception e) {
        Logger.w(tag + " network error " + e.getMessage());
    }

    @Override
    public void onMatrixError(MatrixError e) {
        Logger.w(tag + " matrix error " + e.errcode + " " + e.getMessage());
    }

    @Override
    public void onUnexpectedError(Exception e) {
        Logger.w(tag + " unexpected error " + e.getMessage());
    }
}
