/*
 * Turns Matrix event timestamps in milliseconds since the epoch into labels for day headers and
 * message lists, and tests which recent day a timestamp falls on. Day tests compare YEAR and
 * DAY_OF_YEAR from Calendar in the default time zone, so yesterday and the seven-day window only
 * match dates in the current calendar year. Negative timestamps are clamped to zero by the header
 * and time formatters and rejected by the others. Methods that need the app context return an
 * empty string or false when it is missing.
 */
package com.galvevik.vera.utils.mtrx;

import android.content.Context;
import android.text.format.DateFormat;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Header label: the today string, the yesterday string, or a full locale date built from the
     * weekday, month, day and year fields.
     */
    public static String formatEventDate(long eventTS) {
        // A negative timestamp is clamped to the epoch and formatted as a date rather than
        // rejected.
        eventTS = eventTS < 0 ? 0 : eventTS;
        // getBestDateTimePattern reorders and localizes the requested fields for the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE MMM dd yyyy"), Locale.getDefault());

        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(eventTS);
        Context context = App.getAppContext();
        if (context == null) {
            Logger.w("App context is null. This should never happen");
            return "";
        }
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) ==  c.get(Calendar.DAY_OF_YEAR)) {
            return context.getResources().getString(R.string.mtrx_room_messages_header_today);
        }

        // Yesterday means the same year with a day-of-year one lower; for example, day 40 against
        // day 39 matches, but January 1 against the previous December 31 differs in YEAR and falls
        // through to the full date.
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) == 1) {
            return context.getResources().getString(R.string.mtrx_room_messages_header_yesterday);
        }


        return sdf.format(new Date(eventTS));

    }

    /**
     * Hour and minute in 24-hour form for the default time zone; negative input prints the epoch's
     * time.
     */
    public static String formatTimeEvent(long eventTS) {
        eventTS = eventTS < 0 ? 0 : eventTS;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date(eventTS);
        return sdf.format(date);
    }

    /**
     * List label in order of precedence: time of day for today, the yesterday string, the weekday
     * name within the same year for differences below 7, otherwise a short locale date.
     */
    public static String formatDateTimeEvent(long eventTS) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        java.text.DateFormat headDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
        SimpleDateFormat dayOfTheWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
        // Unlike formatEventDate, a negative timestamp yields an empty label instead of being
        // clamped.
        if (eventTS < 0) {
            return "";
        }
        Context context = App.getAppContext();
        if (context == null) {
            Logger.w("App context is null. This should never happen");
            return "";
        }
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(eventTS);
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) ==  c.get(Calendar.DAY_OF_YEAR)) {
            return sdf.format(new Date(eventTS));
        }

        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) == 1) {
            return context.getResources().getString(R.string.mtrx_room_messages_header_yesterday);
        }
        // This check runs after the difference-0 and difference-1 cases; for example, with today
        // at day 100, day 95 gives a weekday name and day 90 gives the short date.
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) < 7) {
            return dayOfTheWeek.format(new Date(eventTS));
        }
        return headDate.format(new Date(eventTS));

    }

    /**
     * True only when year and day-of-year both equal today's; false for a negative timestamp or a
     * missing app context.
     */
    public static boolean isToday(long eventTS) {
        if (eventTS < 0) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        c.setTimeInMillis(eventTS);
        Context context = App.getAppContext();
        if (context == null) {
            Logger.w("App context is null. This should never happen");
        return false;
        }
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) ==  c.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;

    }

    /**
     * True only when the timestamp falls in the current year exactly one day-of-year before today.
     */
    public static boolean isYesterday(long eventTS) {
        if (eventTS < 0) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        c.setTimeInMillis(eventTS);
        Context context = App.getAppContext();
        if (context == null) {
            Logger.w("App context is null. This should never happen");
            return false;
        }
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) == 1) {
            return true;
        }
        return false;

    }

    /**
     * Any same-year day whose difference from today is below 7 passes, so today, yesterday and
     * later dates of this year, which give negative differences, also return true.
     */
    public static boolean isLastWeek(long eventTS) {
        if (eventTS < 0) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        c.setTimeInMillis(eventTS);
        Context context = App.getAppContext();
        if (context == null) {
            Logger.w("App context is null. This should never happen");
            return false;
        }
        if (today.get(Calendar.YEAR) ==  c.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) < 7) {
            return true;
        }
        return false;

    }
}
