package com.galvevik.vera.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.ForwardingRule;

/**
 * Turns the codes of a forwarding rule into text: which calls (filter A/X/E/I, or a specific
 * caller), when (AL/OB/NA/UR) and where (ENT_RCPT, ENT_VM, a "~Service" or a number).
 */
public class ForwardingRuleConverter {

    private ForwardingRuleConverter() { }

    /**
     * The rule's label when it has one, else a text built from which/when/where, e.g.
     * "All calls, When busy: Voicemail". Never leaves displayLabel null.
     */
    public static void computeDisplayLabel(ForwardingRule rule) {
        if (!TextUtils.isEmpty(rule.label)) {
            rule.displayLabel = rule.label;
            return;
        }
        Context context = App.getAppContext();
        rule.displayLabel = context.getString(R.string.text_forwarding_display_label,
                getForwardingWhichLabel(context, rule.filter, rule.specificCaller),
                getForwardingWhenLabel(context, rule.forwardType, rule.noAnswerForwardingDelay),
                getForwardingDestinationLabel(context, rule.destination));
    }

    /** A destination that is no number: a "~" service, or the enterprise's receptionist or voicemail. */
    public static boolean isDestinationAsService(String destination) {
        return destination != null && (destination.startsWith("~") || "ENT_RCPT".equals(destination) || "ENT_VM".equals(destination));
    }

    /**
     * For example "~CallBackOnBusy" gives "Call Back On Busy".
     */
    public static String getForwardingDestinationLabel(Context context, String destination) {
        if (destination == null) {
            return "";
        }
        if ("ENT_RCPT".equals(destination)) {
            return context.getString(R.string.text_forwardingDest_ENT_RCPT);
        }
        if ("ENT_VM".equals(destination)) {
            return context.getString(R.string.text_forwardingDest_ENT_VOICEMAIL);
        }
        if (isDestinationAsService(destination)) {
            return destination.substring(1).replaceAll("([a-z])([A-Z])", "$1 $2");
        }
        return destination;
    }

    /**
     * Filter "A" with a specific caller stands for the calls of that caller.
     */
    public static String getForwardingWhichLabel(Context context, String filter, String specificCaller) {
        if ("A".equals(filter) && !TextUtils.isEmpty(specificCaller)) {
            return context.getString(R.string.text_forwardingWhich_specific, specificCaller);
        }
        if ("A".equals(filter)) return context.getString(R.string.text_forwardingWhich_A);
        if ("X".equals(filter)) return context.getString(R.string.text_forwardingWhich_X);
        if ("E".equals(filter)) return context.getString(R.string.text_forwardingWhich_E);
        if ("I".equals(filter)) return context.getString(R.string.text_forwardingWhich_I);
        return filter == null ? "" : filter;
    }

    /**
     * The no-answer delay is in milliseconds, e.g. 15000 gives "... after 15 s".
     */
    public static String getForwardingWhenLabel(Context context, String forwardType, int noAnswerDelayMs) {
        if ("AL".equals(forwardType)) return context.getString(R.string.text_forwardingWhen_AL);
        if ("OB".equals(forwardType)) return context.getString(R.string.text_forwardingWhen_OB);
        if ("NA".equals(forwardType)) return context.getString(R.string.text_forwardingWhen_NA, noAnswerDelayMs / 1000);
        if ("UR".equals(forwardType)) return context.getString(R.string.text_forwardingWhen_UR);
        return forwardType == null ? "" : forwardType;
    }
}
