package com.galvevik.vera.core.mtrx;

import com.galvevik.vera.utils.Logger;

import org.matrix.androidsdk.listeners.MXMediaUploadListener;

/**
 * Upload listener of the chat media; logs the upload steps under the tag given at creation.
 * Callers override onUploadError to tell the user.
 */
public class MtrxMediaUploadListener extends MXMediaUploadListener {

    private final String tag;

    public MtrxMediaUploadListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage) {
        Logger.w(tag + " upload error " + uploadId + " code " + serverResponseCode + " " + serverErrorMessage);
    }
}
