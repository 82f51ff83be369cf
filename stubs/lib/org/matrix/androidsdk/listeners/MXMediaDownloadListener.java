// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.listeners;

import com.google.gson.JsonElement;

public class MXMediaDownloadListener implements IMXMediaDownloadListener {
    @Override public void onDownloadProgress(String downloadId, DownloadStats stats) { }
    @Override public void onDownloadComplete(String downloadId) { }
    @Override public void onDownloadError(String downloadId, JsonElement error) { }
}
