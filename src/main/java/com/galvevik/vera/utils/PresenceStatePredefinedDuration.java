/*
 * Turns a presence state and a slot index 0 to 3 into a predefined duration: an offset in
 * milliseconds, a localized label and a slot visibility. getOffset, getLabel and getVisibility
 * each switch on the trimmed state and read the same per-state table of four entries. Table
 * entries are seconds, zero for an empty slot, or negative markers: FULL_HOUR_1 and FULL_HOUR_2
 * mean until a rounded upcoming hour, NEXT_DAY_AT means the next working day at NEXT_DAY_HOUR.
 * Markers are resolved against the current clock at call time, so the same slot yields different
 * offsets and labels as time passes.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import com.galvevik.vera.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PresenceStatePredefinedDuration {

    public final static String BUNDLE_STATE  =  "state"  ;

    /**
     * Slot indexes address the four table entries; any other index makes the table lookups throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int SLOT_1 = 0 ;
    public static final int SLOT_2 = 1 ;
    public static final int SLOT_3 = 2 ;
    public static final int SLOT_4 = 3 ;

    /**
     * Negative so they cannot clash with real durations, which are zero or positive seconds; the
     * methods check for them before treating an entry as seconds.
     */
    private final static long FULL_HOUR_1 = -1 ;
    private final static long FULL_HOUR_2 = -2 ;
    private final static long NEXT_DAY_AT = -3 ;

    /**
     * Used both to set the end time and, as "8:00", in the label.
     */
    private final static int NEXT_DAY_HOUR = 8 ;


    /**
     * Entries are seconds, e.g. 30L * 60L = 1800; getOffset multiplies plain entries by 1000 to
     * get milliseconds.
     */
    private final static long[] DURATION_PRESENCE_WORKING =  new long[] { 30L * 60L , 60L * 60L, FULL_HOUR_1 , FULL_HOUR_2 }; //30 mn / 60 mn / FullHour
    private final static long[] DURATION_PRESENCE_CUSTOMER_MEETING =  new long[] { 30L * 60L , 60L * 60L, FULL_HOUR_1 , FULL_HOUR_2 }; //30 mn / 60 mn / FullHour
    private final static long[] DURATION_PRESENCE_LUNCH =  new long[] { 30L * 60L , 45L * 60L, 60L * 60L , 120L * 60L }; //30 mn / 45 mm / 60 mn / 120 mn
    /**
     * Zero entries make getVisibility return GONE for that slot.
     */
    private final static long[] DURATION_PRESENCE_TRAVELLING =  new long[] { 0L ,  0, 0L , 0L  };//No predefined duration
    private final static long[] DURATION_PRESENCE_COURSE_TRAINING =  new long[] { 30L * 60L , 60L * 60L, FULL_HOUR_1 , FULL_HOUR_2 }; //30 mn / 60 mn / FullHour
    private final static long[] DURATION_PRESENCE_AWAY =  new long[] { 60L * 60L , 120L * 60L, 240L * 60L , NEXT_DAY_AT }; //60 min, 2h, 4h, Next day at 8 am
    private final static long[] DURATION_PRESENCE_SICK =  new long[] { NEXT_DAY_AT, 0, 0 , 0 };// Next day at 8 am
    private final static long[] DURATION_PRESENCE_HOLIDAYS =  new long[] { 0, 0, 0 , 0  };//No predefined duration


    /**
     *
     * @return offset in milliseconds
     */
    public static long getOffset(String presenceState, int slotIndex) {
        // Starts at 0, so available and unrecognized states give a 0 ms offset; a null state
        // throws NullPointerException at trim.
        long offset = 0L;
        switch (presenceState.trim()) {
            case "$personalActivity$away":
                offset =  DURATION_PRESENCE_AWAY[slotIndex];
                break;
            case "$professionalActivity$atDesk$working":
                offset =  DURATION_PRESENCE_WORKING[slotIndex];
                break;
            case "$professionalActivity$notAtDesk$travelling":
                offset = DURATION_PRESENCE_TRAVELLING[slotIndex];
                break;
            case "$personalActivity$sick":
                offset =  DURATION_PRESENCE_SICK[slotIndex];
                break;
            case "$professionalActivity$notAtDesk$lunch":
                offset =  DURATION_PRESENCE_LUNCH[slotIndex];
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                offset =  DURATION_PRESENCE_COURSE_TRAINING[slotIndex];
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                offset =  DURATION_PRESENCE_CUSTOMER_MEETING[slotIndex];
                break;
            case "$personalActivity$holidays":
                offset =  DURATION_PRESENCE_HOLIDAYS[slotIndex];
                break;
            case "$professionalActivity$atDesk$available":
            default:
                break;

        }

        // FULL_HOUR markers become the time left until the target hour: at 14:20, FULL_HOUR_1
        // targets 15:00 and yields 2,400,000 ms. Plain entries fall through to the
        // seconds-to-milliseconds multiply, e.g. 2700 s gives 2,700,000 ms.
        if (offset == FULL_HOUR_1) {
            return getHourMillis(getFullHour(FULL_HOUR_1)) - System.currentTimeMillis() ;//offset
        }
        else if (offset == FULL_HOUR_2) {
            // At 23:40, FULL_HOUR_2 targets hour 26, which the lenient Calendar rolls into 02:00
            // the next day, giving 8,400,000 ms.
            return getHourMillis(getFullHour(FULL_HOUR_2)) - System.currentTimeMillis() ;//offset
        }
        else if (offset == NEXT_DAY_AT) {
            // Time left until NEXT_DAY_HOUR on the next working day, as chosen by
            // getWeekEndOffset.
            return getNextDayAt(NEXT_DAY_HOUR) - System.currentTimeMillis();//offset
        }
        else return offset * 1000;
    }


    /**
     * Builds the label in up to two steps: a duration text from getPresenceStateText, or the
     * weekday text for NEXT_DAY_AT, then, for plain second durations only, a wrap in
     * text_presenceState_for. Example: lunch slot 1 is 2700 s, giving the minutes string with 45,
     * then wrapped; working slot 2 is FULL_HOUR_1, giving the until string with the target hour,
     * unwrapped.
     */
    public static String getLabel(Context context, String presenceState, int slotIndex) {
        String label ;
        switch (presenceState.trim()) {
            case "$personalActivity$away":
                // NEXT_DAY_AT is routed to the weekday-and-hour text here instead of the duration
                // text.
                if (DURATION_PRESENCE_AWAY[slotIndex] == NEXT_DAY_AT) label =  getPresenceStateNextDayText(context);
                else label = getPresenceStateText(context, DURATION_PRESENCE_AWAY[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_AWAY[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$professionalActivity$atDesk$working":
                label =  getPresenceStateText(context,DURATION_PRESENCE_WORKING[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_WORKING[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$professionalActivity$notAtDesk$travelling":
                // Zero entries still get a label, built as 0 minutes and wrapped; getVisibility
                // hides those slots.
                label = getPresenceStateText(context,DURATION_PRESENCE_TRAVELLING[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_TRAVELLING[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$personalActivity$sick":
                if (DURATION_PRESENCE_SICK[slotIndex] == NEXT_DAY_AT) label =  getPresenceStateNextDayText(context);
                else label =  getPresenceStateText(context,DURATION_PRESENCE_SICK[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_SICK[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$professionalActivity$notAtDesk$lunch":
                label =  getPresenceStateText(context,DURATION_PRESENCE_LUNCH[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_LUNCH[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                label =  getPresenceStateText(context,DURATION_PRESENCE_COURSE_TRAINING[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_COURSE_TRAINING[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                label =  getPresenceStateText(context,DURATION_PRESENCE_CUSTOMER_MEETING[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_CUSTOMER_MEETING[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$personalActivity$holidays":
                label =  getPresenceStateText(context,DURATION_PRESENCE_HOLIDAYS[slotIndex]);
                if (isPresenceStateFor(DURATION_PRESENCE_HOLIDAYS[slotIndex])) label = getPresenceStateForText(context,label);
                break;
            case "$professionalActivity$atDesk$available":
            default:
                // Available and unknown states have no predefined durations, so the label is
                // empty.
                label = "";
                break;

        }
        return label;
    }


    /**
     * Returns GONE only when the entry is exactly 0; negative markers count as visible, and
     * available or unknown states are VISIBLE.
     */
    public static int getVisibility(String presenceState, int slotIndex) {
        switch (presenceState.trim()) {
            case "$personalActivity$away":
                if (DURATION_PRESENCE_AWAY[slotIndex] == 0L) return View.GONE ;
                break;
            case "$professionalActivity$atDesk$working":
                if (DURATION_PRESENCE_WORKING[slotIndex] == 0L) return View.GONE ;
                break;
            case "$professionalActivity$notAtDesk$travelling":
                if (DURATION_PRESENCE_TRAVELLING[slotIndex] == 0L) return View.GONE ;
                break;
            case "$personalActivity$sick":
                if (DURATION_PRESENCE_SICK[slotIndex] == 0L) return View.GONE ;
                break;
            case "$professionalActivity$notAtDesk$lunch":
                if (DURATION_PRESENCE_LUNCH[slotIndex] == 0L) return View.GONE ;
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                if (DURATION_PRESENCE_COURSE_TRAINING[slotIndex] == 0L) return View.GONE ;
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                if (DURATION_PRESENCE_CUSTOMER_MEETING[slotIndex] == 0L) return View.GONE ;
                break;
            case "$personalActivity$holidays":
                if (DURATION_PRESENCE_HOLIDAYS[slotIndex] == 0L) return View.GONE ;
                break;
            case "$professionalActivity$atDesk$available":
            default:
                break;

        }
        return View.VISIBLE;
    }

    /**
     * The resource and the number come from getDurationResources and getFormattedDuration, which
     * share the same thresholds so the unit matches the value.
     */
    private static String getPresenceStateText(Context context, long duration) {
        return String.format(context.getResources().getString(getDurationResources(duration)),getFormattedDuration(duration)) ;
    }

    private static String getPresenceStateForText(Context context, String state) {
        return String.format(context.getResources().getString(R.string.text_presenceState_for),state) ;
    }

    /**
     * Fills the ends text with the next working day's weekday name and the fixed hour.
     */
    private static String getPresenceStateNextDayText(Context context) {
        return String.format(context.getResources().getString(R.string.text_presenceState_ends),getNextDay(),NEXT_DAY_HOUR+":00") ;
    }

    /**
     * Examples: 2700 gives 45 minutes, 3600 gives 1, 7200 gives 2, 14400 gives 4; integer division
     * truncates, so 5400 would give 1. FULL_HOUR markers give the target hour modulo 24, so hour
     * 26 is shown as 2.
     */
    private static long getFormattedDuration(long duration) {
        if (duration == FULL_HOUR_1 ) return getFullHour(FULL_HOUR_1) % 24 ;
        else if (duration == FULL_HOUR_2 ) return getFullHour(FULL_HOUR_2) % 24 ;
        else if (duration < 3600) return duration/60 ; //In minutes
        else if (duration == 3600) return  1; //In Hour
        else return duration / 3600 ;//In Hour
    }

    /**
     * Returns the target hour counted from today, which can exceed 23. Up to minute 30 FULL_HOUR_1
     * rounds to the next hour, after it to the one after: at 14:30 it gives 15 (30 minutes away),
     * at 14:31 it gives 16 (89 minutes away); any other marker adds one more hour. The float
     * parameter is cast back to long for the comparison.
     */
    private static long getFullHour(float offset) {
        long currentTime = System.currentTimeMillis();

        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(new Date(currentTime));

        long hour = aCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = aCalendar.get(Calendar.MINUTE);



        if (minute < 31) {
            if ((long) offset == FULL_HOUR_1) return (hour + 1) ;
            else return (hour + 2);
        }
        else
        {
            if ((long) offset == FULL_HOUR_1) return (hour + 2) ;
            else return (hour + 3);
        }
    }

    private static long getHourMillis(float hour) {
        long currentTime = System.currentTimeMillis();
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(new Date(currentTime));
        // Sets today's date at hour:00:00, relying on Calendar leniency for hours of 24 or more;
        // the millisecond field keeps its current value.
        aCalendar.set(aCalendar.get(Calendar.YEAR),aCalendar.get(Calendar.MONTH),aCalendar.get(Calendar.DATE),(int)hour,0,0);
        return aCalendar.getTimeInMillis();
    }
    private static long getNextDayAt(int hour) {
        long timestamp;
        Calendar c = Calendar.getInstance();

        // Adds one to three whole days in milliseconds; the int product of days, 24 and 3600 is at
        // most 259,200 before the 1000L makes it long.
        long tomorrowMs = System.currentTimeMillis()+ getWeekEndOffset()  * 24 * 3600 * 1000L;  // Skip to the next working day
        c.setTime(new Date(tomorrowMs));  // set Date
        // Keeps the shifted date but moves the time to hour:00:00, with milliseconds left as they
        // were.
        c.set(c.get(c.YEAR),c.get(c.MONTH), c.get(c.DATE), hour, 0, 0);  // set time to hour:00:00

        return  c.getTimeInMillis();
    }
    private static String getNextDay() {
        long tomorrowMs = System.currentTimeMillis()+ getWeekEndOffset()  * 24 * 3600 * 1000L;
        // Asks for the default locale's best pattern for a full weekday name, so the label shows
        // the day in the device language.
        String requiredDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE");
        return DateFormat.format(requiredDateTimePattern, tomorrowMs).toString();
    }

    private static int getWeekEndOffset() {
        final Calendar calendar = Calendar.getInstance();
        // Friday (6) jumps three days to Monday, Saturday (7) two days to Monday, and every other
        // day one day, so Sunday also lands on Monday. Example: sick on Friday at 17:00 ends
        // Monday at 08:00.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case 6 : //Friday
                return 3;
            case 7 :
                return 2;
            default :
                return 1;
        }
    }

    private static int getDurationResources(long duration) {
        // Picks the string resource for a table entry; the plain-duration thresholds mirror
        // getFormattedDuration.
        if (duration == FULL_HOUR_1 || duration == FULL_HOUR_2 ) return R.string.text_presenceState_until;
        else if (duration == NEXT_DAY_AT) return R.string.text_presenceState_ends;
        else if (duration < 3600) return (R.string.text_presenceState_minutes); //In minutes
        else if (duration == 3600) return (R.string.text_presenceState_hour); //In Hour
        else return (R.string.text_presenceState_hours);
    }

    private static boolean isPresenceStateFor(long duration) {
        // Only plain second durations, zero included, get the for wrapper; the markers already
        // read as an end time.
        if (duration == FULL_HOUR_1 ||duration == FULL_HOUR_2 )  return false;
        else if (duration == NEXT_DAY_AT) return false;
        else return true;
    }


}
