package com.galvevik.vera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which onboarding pages (1 to 4) have been shown; reset when a new app version or
 * platform is detected (Domain.reset).
 */
public class OnBoardingHandler {

    private static final String STORAGE = "OnBoardingStorage";
    private static final String KEY_PAGE = "pageDisplayed_";
    private static final int[] ALL_PAGES = {1, 2, 3, 4};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    /** True while the page has not been shown. */
    public static boolean shouldDisplay(Context context, int page) {
        return !prefs(context).getBoolean(KEY_PAGE + page, false);
    }

    /** Marks the pages as shown; entries that are not pages (-1) are ignored. */
    public static void setHasBeenDisplayed(Context context, int[] pages) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int page : pages) {
            if (page >= 1 && page <= ALL_PAGES.length) {
                editor.putBoolean(KEY_PAGE + page, true);
            }
        }
        editor.apply();
    }

    /** Marks every page as shown. */
    public static void setHasBeenDisplayed(Context context) {
        setHasBeenDisplayed(context, ALL_PAGES);
    }

    public static void reset(Context context) {
        prefs(context).edit().clear().apply();
    }
}
