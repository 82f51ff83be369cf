package com.galvevik.vera.models;

import android.content.Context;

/**
 * Restricted application: the account may only use the restricted screen (call recording and
 * personal calls), with no phone control. The platform says so in the login answer, by the
 * "restrictedApplication" entry of its capability list.
 */
public class ApplicationRestricted {

    private ApplicationRestricted() { }

    public static boolean isApplicationRestricted(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return ApplicationCapabilities.serverNames(appContext).contains(ApplicationCapabilities.RESTRICTED_APPLICATION);
    }
}
