package com.galvevik.vera.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.galvevik.vera.R;

import org.joda.time.DateTime;

import java.util.Locale;

/**
 * Date and duration labels.
 */
public class Date {

    /** "m:ss", or "h:mm:ss" from one hour. */
    public static String getDurationOnlyNumbers(int seconds) {
        seconds = Math.max(0, seconds);
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        return h > 0
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
                : String.format(Locale.getDefault(), "%d:%02d", m, s);
    }

    /**
     * Short weekday, date and time, e.g. "Mon, 12 Mar, 14:05"; the time alone for today.
     *
     * @param timestamp epoch milliseconds (number or numeric text) or ISO-8601 text.
     */
    public static String getDateTimeWithDayShortTime(Context context, Object timestamp) {
        DateTime dateTime = Strings.toDateTime(timestamp);
        if (dateTime == null) {
            return "";
        }
        long ms = dateTime.getMillis();
        if (DateUtils.isToday(ms)) {
            return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_TIME);
        }
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Spoken-style duration, e.g. "1 h 05 min", "3 min 20 s", "45 s". */
    public static String getDuration(Context context, int seconds) {
        seconds = Math.max(0, seconds);
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) {
            return context.getString(R.string.duration_hours_minutes, h, m);
        }
        if (m > 0) {
            return context.getString(R.string.duration_minutes_seconds, m, s);
        }
        return context.getString(R.string.duration_seconds, s);
    }
}
