/*
 * Keeps the selected REST domain in a private preferences file and in a static cache, along with
 * the constant 111001 under the version key and the first-login time. storeDomain writes all three
 * and fills the cache, while getDomain and hasDomain read through the cache and load from
 * preferences on first use. When the stored version differs from the constant, reset keeps the
 * domain only if it matches a production base URL; otherwise it wipes both the file and the cache.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.rest.RestTarget;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.OnBoardingHandler;

public class Domain {

    private static String DOMAIN ;

    private static final String KEY_STORAGE_FILE_DOMAIN = "domain-storage" ;
    private static final String KEY_TARGET_DOMAIN = "tdomain" ;
    private static final String KEY_CURRENT_VERSION = "domainVersion" ;
    private static final String KEY_FIRST_LOGIN_TIMESTAMP = "tFirstLogin" ;


    public static void storeDomain(Context context, String domain) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TARGET_DOMAIN, domain);
        editor.putInt(KEY_CURRENT_VERSION, 111001) ;
        editor.putLong(KEY_FIRST_LOGIN_TIMESTAMP, System.currentTimeMillis()) ;
        editor.apply();
        DOMAIN = domain ;

        Logger.i("Store DOMAIN : "+domain+"/ Version 111001") ;
        CrashlyticsUtils.setDomainKey(domain);
    }

    public static String getDomain(Context context) {
        // Once DOMAIN is cached, the file is not read again until resetDomain sets it back to
        // null.
        if (null != DOMAIN) return DOMAIN ;

        SharedPreferences pref = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
        if ( ! pref.contains(KEY_TARGET_DOMAIN)) {
            Logger.w("Unknow REST DOMAIN cannot init. Logout ? ") ;
        } else {
            DOMAIN = pref.getString(KEY_TARGET_DOMAIN, null) ;
            Logger.i("DOMAIN : "+DOMAIN) ;
        }
        return DOMAIN ;
    }

    public static boolean hasDomain(Context context) {
        return getDomain(context) != null ;
    }

    public static boolean reset(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);

        // A missing version reads as 0, so a file without the key also takes this branch.
        if (111001 !=  pref.getInt(KEY_CURRENT_VERSION, 0)) {
            Logger.i("Different version code detected. 111001") ;

            OnBoardingHandler.reset(context) ;

            String currentDomain = pref.getString(KEY_TARGET_DOMAIN, null) ;
            boolean clear = true ;
            if ( currentDomain != null ) {
                for (String domain : RestTarget.BASE_URL_PROD) {
                    // Compares against each production base URL without regard to case; any match
                    // keeps the domain.
                    if (currentDomain.equalsIgnoreCase(domain)) {
                        clear = false ;
                        break ;
                    }
                }
            }
            if (clear) {
                resetDomain(context);
                // True tells the caller that the domain was wiped; this path skips the Crashlytics
                // key update below.
                return true ;
            } else
            {
                Logger.d("Target domain remains same. No reset. update version only.");
                pref.edit().putInt(KEY_CURRENT_VERSION, 111001).apply();
                if ( ! pref.contains(KEY_FIRST_LOGIN_TIMESTAMP)) {
                    pref.edit().putLong(KEY_FIRST_LOGIN_TIMESTAMP, System.currentTimeMillis()).apply() ;
                }
            }
        }
        CrashlyticsUtils.setDomainKey() ;
        return false ;
    }

    public static long getFirstLoginTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);

        // Returns 0 when no timestamp has been stored since the file was last cleared.
        return pref.getLong(KEY_FIRST_LOGIN_TIMESTAMP, 0) ;
    }


    private static void resetDomain(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
        pref.edit().clear().apply();
        Logger.i("DOMAIN has been cleared.") ;
        DOMAIN = null ;
    }
}
