/*
 * Stand-in for the Qualaroo SDK's survey event receiver (survey service), which cannot be had
 * here. A survey event is a broadcast with the action of intentFilter() carrying the survey alias
 * and the event type (1 shown, 2 dismissed, 3 finished); this stand-in's SDK never sends one.
 */
package com.qualaroo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class QualarooSurveyEventReceiver extends BroadcastReceiver {

    public static final String ACTION_SURVEY_EVENT = "com.qualaroo.action.SURVEY_EVENT";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_EVENT_TYPE = "eventType";

    public static IntentFilter intentFilter() {
        return new IntentFilter(ACTION_SURVEY_EVENT);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_SURVEY_EVENT.equals(intent.getAction())) {
            onSurveyEvent(intent.getStringExtra(EXTRA_ALIAS), intent.getIntExtra(EXTRA_EVENT_TYPE, 0));
        }
    }

    protected abstract void onSurveyEvent(String alias, int eventType);
}
