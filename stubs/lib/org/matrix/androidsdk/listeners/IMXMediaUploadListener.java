// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.listeners;

public interface IMXMediaUploadListener {
    void onUploadStart(String uploadId);
    void onUploadError(String uploadId, int serverResponseCode, String serverErrorMessage);
    void onUploadComplete(String uploadId, String contentUri);
}
