package com.galvevik.vera.models;

/**
 * Names of analytics events.
 */
public class AnalyticsEvent {

    private AnalyticsEvent() { }

    /**
     * For example "$personalActivity$away" set with a predefined duration gives
     * "presence_away_predefined"; a permanent "available" gives "presence_available_permanent".
     */
    public static String getPresenceSateChangeEvent(String state, boolean isPredefinedTemp, boolean isPermanent) {
        String name = "unknown";
        if (state != null) {
            String[] parts = state.split("\\$");
            for (int i = parts.length - 1; i >= 0; i--) {
                if (!parts[i].isEmpty()) {
                    name = parts[i];
                    break;
                }
            }
        }
        String kind = isPermanent ? "permanent" : (isPredefinedTemp ? "predefined" : "calendar");
        String event = "presence_" + name.replaceAll("[^A-Za-z0-9_]", "_") + "_" + kind;
        // Analytics event names are limited to 40 characters.
        return event.length() > 40 ? event.substring(0, 40) : event;
    }
}
