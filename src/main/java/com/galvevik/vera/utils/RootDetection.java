package com.galvevik.vera.utils;

import android.content.Context;
import android.os.Build;

import com.galvevik.vera.rest.RestTarget;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, or a su binary / superuser
 * app in one of the usual places. Switched by RestTarget.ROOTED_DEVICE_DETECTION_PROD.
 */
public class RootDetection {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    public static boolean isRooted(Context context) {
        if (!RestTarget.ROOTED_DEVICE_DETECTION_PROD) {
            return false;
        }
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            Logger.w("Build signed with test keys");
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                Logger.w("Found " + path);
                return true;
            }
        }
        return false;
    }
}
