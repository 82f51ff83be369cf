/*
 * Reacts to SIM-state broadcasts by reading the state string from the "ss" extra. When it is
 * LOADED or NOT_READY, it asks the application's Authentication to run whiteLogin. Missing extras
 * or a missing state end the handling without any action.
 */
package com.galvevik.vera.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.utils.Logger;

public class SimChangedReceiver extends BroadcastReceiver {
   private static final   String EXTRA_SIM_STATE= "ss";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("RCV SimChanged " + intent.toString());
        if(intent.getExtras() == null) {
            return;
        }

        String state = intent.getExtras().getString(EXTRA_SIM_STATE);

        if(state == null){
            return;
        }
        Logger.d("sim changed! Type: " + state);

       if ("LOADED".equals(state) || "NOT_READY".equals(state)) {

            Logger.i("Sim card loaded detected. Try a whiteLogin");
            ((App) context.getApplicationContext()).getAuthentication().whiteLogin();
        }
    }

}
