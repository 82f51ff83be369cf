// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.core.listeners;

public interface ProgressListener {
    void onProgress(int progress, int total);
}
