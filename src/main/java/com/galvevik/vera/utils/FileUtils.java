package com.galvevik.vera.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Files kept in the app's internal storage.
 */
public class FileUtils {

    /** Told when a download has ended; file is null when it failed. */
    public interface FileDownloadedCallBack {
        void onFileDownloaded(File file);
    }

    /** Deletes filename from the app's files directory (or the file itself for a full path). */
    public static void deleteFileInternal(Context context, String filename) {
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        File file = new File(filename);
        if (!file.isAbsolute()) {
            file = new File(context.getFilesDir(), filename);
        }
        if (file.exists() && !file.delete()) {
            Logger.w("Cannot delete " + file);
        }
    }
}
