// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.listeners;

public class MXMediaUploadListener implements IMXMediaUploadListener {
    @Override public void onUploadStart(String uploadId) { }
    @Override public void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage) { }
    @Override public void onUploadComplete(String uploadId, String contentUri) { }
}
