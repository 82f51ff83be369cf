// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.listeners;

import com.google.gson.JsonElement;

public interface IMXMediaDownloadListener {
    class DownloadStats {
        public int mProgress;
    }
    void onDownloadProgress(String downloadId, DownloadStats stats);
    void onDownloadComplete(String downloadId);
    void onDownloadError(String downloadId, JsonElement error);
}
