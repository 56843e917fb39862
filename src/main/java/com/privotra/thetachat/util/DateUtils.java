package com.privotra.thetachat.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times are epoch milliseconds; labels follow the device's date and time settings.
 */
public class DateUtils {

    private static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** How far markTimeLastLogin's stamp is set back from now. */
    private static final long FEW_SECONDS = 5000;

    public static long nowTime() {
        return System.currentTimeMillis();
    }

    public static String toDate(Context ctx, long time) {
        // Uses the device's locale and date order settings.
        return DateFormat.getDateFormat(ctx).format(new Date(time));
    }

    public static String toTime(Context ctx, long time) {
        // Follows the device's 12/24-hour setting.
        return DateFormat.getTimeFormat(ctx).format(new Date(time));
    }

    public static String toFullDate(Context ctx, long time) {
        return toDate(ctx, time) + " " + toTime(ctx, time);
    }

    /**
     * The same for a time sent by the server as epoch milliseconds in a string; null when there
     * is no such time.
     */
    public static String toFullDate(Context ctx, String time) {
        // Text that parses to 0 or less, including the fallback 0, gives null.
        long t = StrUtils.parseLong(time, 0);
        return t > 0 ? toFullDate(ctx, t) : null;
    }

    /** True when the two times fall on different days. */
    public static boolean isDiffDate(long time1, long time2) {
        // Both use the default time zone, so "day" means the local calendar day.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)
                || c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String beforeNowTimeFewSecondsFullFormat() {
        // The stamp is 5000 ms before now, in FULL_FORMAT.
        return millisecondToFullDate(nowTime() - FEW_SECONDS);
    }

    /** Seconds from the given time until now. */
    public static long getTimeSecondUntilNowFrom(long time) {
        // Integer division truncates, so 1999 ms gives 1. A future time gives a negative count.
        return (nowTime() - time) / 1000;
    }

    public static String millisecondToFullDate(long time) {
        // Locale.US keeps the digits ASCII on any device. A new formatter is made each call
        // because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(FULL_FORMAT, Locale.US).format(new Date(time));
    }
}
