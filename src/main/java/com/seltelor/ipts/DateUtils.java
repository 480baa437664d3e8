/*
 * Computes local day boundaries as epoch milliseconds with a Calendar in the default time zone.
 * Start-of-day values are truncated to midnight, and end-of-day values are set to the last
 * millisecond of the same date.
 */
package com.seltelor.ipts;

import java.util.Calendar;

public class DateUtils {
    /**
     * Clearing the fields does not reset the 24-hour field, so HOUR_OF_DAY is set to 0 last and
     * takes effect. For example, 14:35:10.250 today becomes 00:00:00.000 today.
     */
    public static long getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfDay(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The days are added before truncating, so months and years roll over. For example, 22:00 on
     * the last day of a month plus 1 gives midnight on the first of the next month. Negative
     * counts go back.
     */
    public static long getStartOfDayPlusDays(long timeMs, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.add(Calendar.DATE, days);
        return getStartOfDay(calendar.getTimeInMillis());
    }

    /**
     * Returns 23:59:59.999, so an inclusive range starting at the start of the day covers the
     * whole day.
     */
    public static long getEndOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    public static long getEndOfDay(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }
}
