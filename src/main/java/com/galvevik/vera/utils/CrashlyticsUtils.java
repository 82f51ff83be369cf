package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Crashlytics utils class.
 */
public class CrashlyticsUtils {

    /**
     * Each key is set at most once until init() resets the flags.
     */
    private static boolean domainSet, userProfileSet, deviceProfileSet;


    /**
     * Init the crashlytics utilities.
     * @param ctx context
     */
    public static void init(Context ctx) {
        // Must run before any setter so the keys reach Crashlytics.
        Fabric.with(ctx, new Crashlytics());
        domainSet = false;
        userProfileSet = false;
        deviceProfileSet = false;
    }

    /**
     * Set the domain key for crashlytics crash report.
     * Static method used at startup, when the domain is known by the app
     * @param domain: domain to set for crashlytics.
     */
    public static void setDomainKey(String domain) {
        if (domain != null) {
            String[] parts = domain.split("://");
            if (parts.length > 1 && parts[1] != null) {
                Crashlytics.setString("platform", parts[1]);
            }
        }
        // Marked as set even when nothing was written, so the no-argument overload will not try
        // again.
        domainSet = true;
    }

    /**
     * Set the domain key for crashlytics crash report.
     * Dynamic call, read the domain at the time of the call.
     */
    public static void setDomainKey() {
        // An explicit domain given earlier takes precedence over reading it here.
        if (domainSet) {
            return;
        }

        String domain = Domain.getDomain(App.getAppContext());
        if (domain != null) {
            String[] parts = domain.split("://");
            if (parts.length > 1 && parts[1] != null) {
                Crashlytics.setString("platform", parts[1]);
            }
        }
        domainSet = true;
    }

    /**
     * Set userId for crashlytics crash report.
     * Static method used at startup, when the user is known by the app
     * @param userId user id to set for crashlytics.
     * @param displayName user display name (unused).
     */
    public static void setUserInfoKey(String userId, String displayName) {
        // The first userId wins until init(). displayName is not used.
        if (userProfileSet) {
            return;
        }
        Crashlytics.setUserIdentifier(userId);
        userProfileSet = true;
    }

    /**
     * Set the device id in crashlytics crash reports.
     * Dynamic call, read the deviceId at the time of the call.
     */
    public static void setDeviceKey() {
        if (deviceProfileSet) {
            return;
        }

        Crashlytics.setString("DID", DeviceProperties.getDeviceID());
        deviceProfileSet = true;
    }

    /**
     * Mainly to keep track of the crash id, set an application crash report id.
     */
    public static void setReportId(String reportId) {
        // Not guarded, so each call overwrites the previous id.
        Crashlytics.setString("reportID", reportId);
    }

}
