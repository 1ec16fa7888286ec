/*
 * Stores one occurrence of an event as start and end timestamp strings and answers timing
 * questions about it. Each question parses the strings again and compares them with the current
 * clock or the device's today. An unparsable string makes the date getters print the stack trace
 * and return null.
 */
package org.dormedex.tateapp.models.activity;

import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class EventDate implements Serializable {

    private String start;

    private String end;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public Date getStartDate() {

        // note no colon in the timezone
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = null;

        try {
            date = format.parse(start);
            return date;
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        return null;

    }

    public Date getEndDate() {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = null;

        try {
            date = format.parse(end);
            return date;
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        return null;

    }

    /**
     * Formats both ends in the device time zone as HH:mm joined by a spaced dash, such as 10:30 -
     * 12:00.
     */
    public String getReadableHours() {
        return new SimpleDateFormat("HH:mm").format(getStartDate()) + " - " + new SimpleDateFormat("HH:mm").format(getEndDate());
    }

    public long minutesToStart() {
        Date theDate = getStartDate();
        Date now = new Date();
        long diff = theDate.getTime() - now.getTime();
        // Truncates toward zero: 90 seconds ahead gives 1, and a start already passed gives a
        // negative value.
        return TimeUnit.MILLISECONDS.toMinutes(diff);

    }

    public boolean isAllDay(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartDate());
        int startHour = cal.get(Calendar.HOUR_OF_DAY);
        int startMinute = cal.get(Calendar.MINUTE);
        cal.setTime(getEndDate());
        int endHour = cal.get(Calendar.HOUR_OF_DAY);
        int endMinute = cal.get(Calendar.MINUTE);
        // Hours and minutes are read in the device time zone, so a date is all day only when both
        // ends fall exactly on local midnight.
        return (startHour==0 && startMinute==0 && endHour==0 && endMinute==0);
    }

    public boolean isOrIncludesToday() {

        Date now = new Date();
        Date eventStartDate = getStartDate();
        Date eventEndDate = getEndDate();

        // True if either end falls today, or if the span covers the current moment, as a date
        // lasting several days does.
        return (DateUtils.isToday(eventStartDate.getTime())
                || DateUtils.isToday(eventEndDate.getTime())
                || eventStartDate.before(now) && eventEndDate.after(now));
    }
    
    public boolean startsLaterToday() {
        Date now = new Date();
        // The today test uses the end time, so a date starting at 20:00 and ending at 01:00
        // tomorrow gives false.
        return getStartDate().after(now)
                && DateUtils.isToday(getEndDate().getTime());
    }

    public int compareTo(EventDate date) {
        if (date == null) {
            // A null argument returns -1, which places this date before it; otherwise dates are
            // ordered by start instant.
            return -1;
        } else {
            return getStartDate().compareTo(date.getStartDate());
        }
    }

}
