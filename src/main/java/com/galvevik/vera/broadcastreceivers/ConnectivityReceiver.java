/*
 * Listens for connectivity-change broadcasts and keeps a process-wide snapshot of network flags in
 * static fields, which getDataNetworkState recomputes and copies into an immutable
 * DataNetworkState. On a connectivity change, onReceive calls computeState, and when a data
 * network is up it clears a stored login-timeout code and asks the application's Authentication to
 * run whiteLogin. computeState relies on isDataNetworkConnected and isCellularNetwork, which read
 * system services through App.getAppContext. The wifi, roaming and 4G flags are queried only while
 * data is connected and are forced to false otherwise.
 */
package com.galvevik.vera.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.utils.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static snapshot shared by every receiver instance and by getDataNetworkState. computeState
     * writes these flags, and isDataNetworkConnected also writes isDataNetwork, so any caller of
     * that method refreshes it.
     */
    private static boolean isDataNetwork;
    private static boolean isWifi;
    private static boolean isRoaming;
    private static boolean is4G;
    private static boolean isCellular;
    private static long lastComputation = 0;


    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.in(intent.getAction() +" " + intent.getDataString());
        // Any other action is logged above and otherwise ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Refresh the static flags first so isDataNetwork below reflects this broadcast.
            computeState();

            if (!isCellularNetwork()) {
                Logger.i("RCV Connectivity update. Cellular Network down.");
            }
            if (isDataNetwork) {
                Logger.i("RCV Connectivity update.  Network data up. Resync - Send whiteLogin");

                Credentials.SessionCredentials sessionCredentials = new Credentials().getSessionCredentials(context);
                // A timeout code left from when the network was down is reset to -1 before
                // whiteLogin runs again.
                if(sessionCredentials.getAdditionalErrorCode()==Credentials.ERROR_LOGIN_TIMEOUT){// network down
                    sessionCredentials.setAdditionalErrorCode(-1);
                }
                ((App) context.getApplicationContext()).getAuthentication().whiteLogin();
            } else {
                Logger.i("RCV Connectivity update. Network data down.");
            }
        }
    }

    /**
     * Recomputes every static flag from the current system services. Without an application
     * context it returns early and keeps the previous values.
     */
    private static void computeState() {
        Context context = App.getAppContext();

        if(context==null) {
            Logger.w("Cannot retrieve the connectivity state. This is unexpected");
            return;
        }
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // isDataNetworkConnected already assigns isDataNetwork itself; this assignment stores the
        // same value.
        isDataNetwork = isDataNetworkConnected();
        isCellular=isCellularNetwork() ;
        if(isDataNetwork){
            NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
            // A null active network gives false rather than throwing.
            isWifi =activeNetworkInfo != null && ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType();
            if(telephonyManager!=null){
                isRoaming = telephonyManager.isNetworkRoaming();
                // Both conditions are needed: an LTE network whose data state is not
                // DATA_CONNECTED still gives false.
                is4G = telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED && telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
            }else{
                isRoaming= false;
                is4G=  false;
            }
            }else{
            isWifi=false;
            isRoaming=false;
            is4G=  false;

            }
    }

    /**
     * True only when the device reports a phone type other than PHONE_TYPE_NONE and airplane mode
     * is off. A null TelephonyManager gives false.
     */
    public static boolean isCellularNetwork() {


        Context mContext = App.getAppContext();

        TelephonyManager telephonyManager = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager==null)return false;

        boolean hasPhoneFeature = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        boolean airPlaneMode = false;

        int airplaneModeValue=0;
        // check for airplane mode if the device has GSM features
        if (hasPhoneFeature) {
            try {
                // If the setting is missing, the value stays 0, so airplane mode counts as off.
                airplaneModeValue= Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                Logger.e("Unexpected exception detecting airplane mode. No setting found ", e);
            }
        }
        airPlaneMode=airplaneModeValue!=0;
        return (hasPhoneFeature && !airPlaneMode) ;

    }
    /**
     * True only when an active network exists and reports itself connected. As a side effect the
     * result is written to the static isDataNetwork.
     */
    public static boolean isDataNetworkConnected() {
        Context mContext = App.getAppContext();
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        isDataNetwork = activeNetwork != null && activeNetwork.isConnected();
        return isDataNetwork;
    }

    /**
     * Recomputes before copying, so the returned object reflects the state at this call and does
     * not change afterwards.
     */
    public static DataNetworkState getDataNetworkState() {
        computeState();

        return new DataNetworkState();
    }

    /**
     * Immutable copy of the static flags taken at construction. The constructor is
     * package-private, so callers obtain instances through getDataNetworkState.
     */
    public static class DataNetworkState{
        public final boolean isDataNetwork ;
        public final boolean isWifi ;
        public final boolean isRoaming ;
        public final boolean is4G ;
        public final boolean isCellular ;
        DataNetworkState(){

            isDataNetwork =ConnectivityReceiver.isDataNetwork;
            isWifi=ConnectivityReceiver. isWifi;
            isRoaming=ConnectivityReceiver. isRoaming;
            is4G=ConnectivityReceiver. is4G;
            isCellular=ConnectivityReceiver. isCellular;
        }
        @Override
        public String toString() {
            // Appends each flag as " name: value" after the default Object string.
            return super.toString().concat(" isDataNetwork: " + isDataNetwork).concat(" isCellular: " + isCellular)
                    .concat(" isWifi: " + isWifi).concat(" is4G: " + is4G).concat(" isRoaming: " + isRoaming);
        }
    }

}
