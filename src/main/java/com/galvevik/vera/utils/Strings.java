package com.galvevik.vera.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.galvevik.vera.R;
import com.galvevik.vera.rest.GenericException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * String helpers: reading a response body, presence state names and labels, time labels of the
 * presence states, counters.
 */
public class Strings {

    /** Presence state families; the platform's state names map onto them (getPresenceState). */
    public enum PresenceState {
        AVAILABLE, WORKING, MEETING, LUNCH, TRAVELLING, TRAINING, AWAY, SICK, HOLIDAYS, UNKNOWN
    }

    /** Reads the whole body; null when it cannot be read. */
    public static String getStringFromReader(Reader reader) {
        if (reader == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.w("Cannot read the body: " + e.getMessage());
            return null;
        }
        return sb.toString();
    }

    /** The family of a platform presence state such as "$personalActivity$sick". */
    public static PresenceState getPresenceState(String presenceState) {
        if (presenceState == null) {
            return PresenceState.UNKNOWN;
        }
        switch (presenceState.trim()) {
            case "$professionalActivity$atDesk$available":
                return PresenceState.AVAILABLE;
            case "$professionalActivity$atDesk$working":
                return PresenceState.WORKING;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                return PresenceState.MEETING;
            case "$professionalActivity$notAtDesk$lunch":
                return PresenceState.LUNCH;
            case "$professionalActivity$notAtDesk$travelling":
                return PresenceState.TRAVELLING;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                return PresenceState.TRAINING;
            case "$personalActivity$away":
                return PresenceState.AWAY;
            case "$personalActivity$sick":
                return PresenceState.SICK;
            case "$personalActivity$holidays":
                return PresenceState.HOLIDAYS;
            default:
                return PresenceState.UNKNOWN;
        }
    }

    /** The localized label of a platform presence state. */
    public static String getPresenceStateLabel(Context context, String presenceState) {
        return context.getString(getPresenceStateLabelRes(getPresenceState(presenceState)));
    }

    private static int getPresenceStateLabelRes(PresenceState state) {
        switch (state) {
            case AVAILABLE:
                return R.string.presence_state_label_available;
            case WORKING:
                return R.string.presence_state_label_working;
            case MEETING:
                return R.string.presence_state_label_meeting;
            case LUNCH:
                return R.string.presence_state_label_lunch;
            case TRAVELLING:
                return R.string.presence_state_label_travelling;
            case TRAINING:
                return R.string.presence_state_label_training;
            case AWAY:
                return R.string.presence_state_label_away;
            case SICK:
                return R.string.presence_state_label_sick;
            case HOLIDAYS:
                return R.string.presence_state_label_holidays;
            default:
                return R.string.presence_state_label_unknown;
        }
    }

    /**
     * Label of how long the current state lasts: "until ..." the start of the next one, and
     * whether it comes from the weekly schedule or a bank holiday; "" when there is nothing to say.
     *
     * @param nextStartTimestamp start of the next state: epoch milliseconds (number or numeric
     *                           text) or an ISO-8601 date; null when the state has no end.
     */
    public static String getPresenceStateTimeString(Context context, Object nextStartTimestamp,
                                                    boolean isWeekSlot, boolean isBankHoliday) {
        List<String> parts = new ArrayList<>();
        DateTime next = toDateTime(nextStartTimestamp);
        if (next != null) {
            parts.add(context.getString(R.string.presence_state_until, formatDateTime(context, next)));
        }
        if (isBankHoliday) {
            parts.add(context.getString(R.string.presence_state_bank_holiday));
        } else if (isWeekSlot) {
            parts.add(context.getString(R.string.presence_state_week_slot));
        }
        return TextUtils.join(" - ", parts);
    }

    /**
     * Label of the next planned state, e.g. "Meeting at 14:00"; exactly the
     * text_nextPresenceState_NO_EVENTS text when nothing is planned.
     *
     * @param time start of that state (as for getPresenceStateTimeString).
     */
    public static String getNextPresenceStateTimeString(Context context, String nextCalendarPresenceState, Object time) {
        DateTime start = toDateTime(time);
        if (TextUtils.isEmpty(nextCalendarPresenceState) || start == null) {
            return context.getString(R.string.text_nextPresenceState_NO_EVENTS);
        }
        return context.getString(R.string.presence_state_next_at,
                getPresenceStateLabel(context, nextCalendarPresenceState), formatDateTime(context, start));
    }

    /** "count/max", e.g. "12/140". */
    public static String getCustomMessageCharacterCountLabel(Context context, int count, int max) {
        return count + "/" + max;
    }

    /** The message to show when the platform refused a password change. */
    public static int getResourcesOnUpdatePasswordError(Exception exception) {
        if (exception instanceof GenericException) {
            GenericException e = (GenericException) exception;
            if (e.getReasonCode() == 0) {
                return R.string.error_dialog_timeout;
            }
            if (e.getReasonCode() >= 400 && e.getReasonCode() < 500) {
                return R.string.settings_account_pwd_update_refused;
            }
        }
        return R.string.error_dialog_500;
    }

    /** a followed by b; a null array counts as empty. */
    public static String[] stringArrayConcat(String[] a, String[] b) {
        if (a == null) {
            a = new String[0];
        }
        if (b == null) {
            b = new String[0];
        }
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Epoch milliseconds (number or numeric text) or ISO-8601 text; null when none or unreadable. */
    static DateTime toDateTime(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof Number) {
                long ms = ((Number) value).longValue();
                return ms <= 0 ? null : new DateTime(ms);
            }
            if (value instanceof Date) {
                return new DateTime(((Date) value).getTime());
            }
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            if (s.matches("\\d+")) {
                long ms = Long.parseLong(s);
                return ms <= 0 ? null : new DateTime(ms);
            }
            return DateTime.parse(s);
        } catch (RuntimeException e) {
            Logger.w("Unreadable time " + value);
            return null;
        }
    }

    /** Time alone today, otherwise the day and the time. */
    static String formatDateTime(Context context, DateTime dateTime) {
        String time = DateFormat.getTimeFormat(context).format(dateTime.toDate());
        if (dateTime.toLocalDate().equals(LocalDate.now())) {
            return time;
        }
        return DateFormat.getMediumDateFormat(context).format(dateTime.toDate()) + " " + time;
    }
}
