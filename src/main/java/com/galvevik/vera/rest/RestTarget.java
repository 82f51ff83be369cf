/*
 * Build settings for the REST layer: feature flags, platform URLs, certificate pins per host,
 * emergency numbers and contact addresses. The platform and SSPR URLs pass through platform(), so
 * they are fixed once, when the class is initialised.
 */
package com.galvevik.vera.rest;

import java.util.HashMap;

public class RestTarget {

    public static final boolean ROOTED_DEVICE_DETECTION_PROD = true;
    public static final boolean ROOTED_DEVICE_DETECTION_TEST = false;

    public static final String HELP_URL = "https://help.example";

    public static final boolean USE_ACTIVATION_CODE = false;
    public static HashMap<String, String> ACTIVATION_CODES_LIST = new HashMap<>();

    public static final boolean USE_THIRD_LOGIN_PARAMETER = true;

    public static final boolean SUPPORT_RESTRICTED_APP = false;

    /**
     * System property that points the app at another platform (e.g. a stand-in on this machine);
     * when set, it replaces the platform and SSPR URLs below.
     */
    public static final String PLATFORM_URL_SETTING = "vera.platform.url";

    /**
     * Returns the system property when it is set and non-empty, otherwise the given URL. Every
     * platform and SSPR URL below therefore ends up with the same value whenever the property is
     * set.
     */
    private static String platform(String url) {
        String setting = System.getProperty(PLATFORM_URL_SETTING);
        return setting == null || setting.isEmpty() ? url : setting;
    }

    public static final String[] BASE_URL_LAB = {
        platform("https://platform.example")
    };

    /**
     * RestLogin's discovery sends one login per entry, so this single entry means one request and
     * one answer to wait for.
     */
    public static final String[] BASE_URL_PROD = {
        platform("https://platform.example")
    };

    // Certificate pins per host.
    public static HashMap<String, String[]> PIN_CERTIFICATES = new HashMap<>() ;
    static {
        // Keyed by host name without scheme; each host maps to its array of accepted sha256 pins.
        PIN_CERTIFICATES.put("platform.example",  new String[]{
            "sha256/Ja1CMapVkm1+9gPH4pXvXesGId9yywmsnCFuwb6jm0w="
            });
    }

    public static final String SSPR_BASE_URL_LAB  = platform("https://platform.example");
    public static final String SSPR_BASE_URL_PROD  = platform("https://platform.example");

    public static final String[] EMERGENCIES_NUMBERS = {"112"};

    public static final String CONTACT_LAB = "app@vendor.example";
    public static final String CONTACT_PROD = "app@vendor.example";

    public static final String QUALAROO_API_KEY = "";
    public static final String QUALAROO_SURVEY_ALIAS_LAB = "";
    public static final String QUALAROO_SURVEY_ALIAS_PROD = "";

}
