package org.dormedex.tateapp.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar arithmetic in the device's time zone.
 */
public class DateHelper {

    /**
     * The date as yyyy-MM-dd, the key format of special opening hours.
     */
    public static String formatToString(Date date) {
        return formatToString(date, "yyyy-MM-dd");
    }

    public static String formatToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The Calendar day of the week, Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     */
    public static int getWeekDayNumber(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static boolean isSameDate(Date a, Date b) {
        return formatToString(a).equals(formatToString(b));
    }
}
