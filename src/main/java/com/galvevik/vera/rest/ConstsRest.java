/*
 * Holds the relative REST paths, built by concatenating strings onto BASE_PATH, together with the
 * listener ids. The V2 groups all extend one prefix, so changing BASE_PATH or V2_BASE moves every
 * endpoint built from them.
 */
package com.galvevik.vera.rest;

public class ConstsRest {

    // Base URL
    public static final String BASE_PATH = "/restletrouter/";

    public static final String BASE_AVATAR = BASE_PATH + "FilesService/avatar";

    /**
     * Resolves to "/restletrouter/v2/mobile/", and each V2_BASE_* group appends its own segment
     * and trailing slash.
     */
    public static final String V2_BASE = BASE_PATH + "v2/mobile/";
    public static final String V2_BASE_CONFIG = V2_BASE + "config/";
    public static final String V2_BASE_SERVICE = V2_BASE + "service/";
    public static final String V2_BASE_AUTH = V2_BASE + "auth/";
    public static final String V2_BASE_HISTORY = V2_BASE + "history/";
    public static final String V2_BASE_REALTIME = V2_BASE + "realtime/";
    public static final String V2_BASE_DIRECTORY = V2_BASE + "directory/";
    public static final String V2_BASE_CALL_CONTROL = V2_BASE + "callcontrol/";
    public static final String V2_BASE_MESSAGING = V2_BASE + "messaging/";
    public static final String V2_BASE_MTRXOVERLAY = V2_BASE + "mtrx/";
    /**
     * Builds on the directory path and resolves to
     * "/restletrouter/v2/mobile/directory/all/contacts/".
     */
    public static final String V2_BASE_CONTACTS = V2_BASE_DIRECTORY + "all/contacts/";


    // Listeners id
    public static final String LISTENER_LOGNOTIFICATION = "historyLogL";
    public static final String LISTENER_CONTACTS = "ContactsL";
    public static final String LISTENER_CONTACT = "ContactL";
    public static final String LISTENER_INFO = "myselfL";
    public static final String LISTENER_CALLLINE = "CallLines";
    public static final String LISTENER_TEXTMESSAGES_THREAD = "ChatThreadDetailL";
    public static final String LISTENER_GROUPS = "GroupsL";

    public static final String XAPP = "mobileApi";
}
