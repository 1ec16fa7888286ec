/*
 * Models one day's opening window as two HH:mm strings and checks it against the device clock.
 * Start, end and the current hour and minute are all parsed with the same pattern, so they land on
 * the same epoch date and compare by time of day alone. isNowOpen feeds remainingMinutesOpen,
 * which selects the text returned by getRemainingTimeToDisplay.
 */
package org.dormedex.tateapp.models;

import android.content.Context;
import android.content.res.Resources;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.dormedex.tateapp.R;

public class OpeningHours implements Serializable {

    // start/ end are HH:mm values
    private String end;

    private String start;

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    private Date getStartTime() {
        try {
            return new SimpleDateFormat("HH:mm").parse(start);
        } catch ( ParseException e ) {
            return null;
        }
    }

    private Date getEndTime() {
        try {
            return new SimpleDateFormat("HH:mm").parse(end);
        } catch ( ParseException e ) {
            return null;
        }
    }

    /**
     * Drops seconds and the calendar date by rebuilding the current hour and minute as text and
     * parsing it with the HH:mm pattern, giving a Date on the same day as getStartTime and
     * getEndTime.
     */
    private Date getNowIn1970() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        String hhmm = Integer.toString(hour) + ":" + Integer.toString(minutes);
        try {
            return new SimpleDateFormat("HH:mm").parse(hhmm);
        } catch ( ParseException e ) {
            return null;
        }
    }

    /**
     * Both bounds are strict: with start 10:00 and end 18:00, 10:00 and 18:00 count as closed and
     * 10:01 through 17:59 as open.
     */
    public boolean isNowOpen() {
        Date currentTime = getNowIn1970();
        return currentTime.after(getStartTime()) && currentTime.before(getEndTime());
    }

    public boolean isOpenLater() {
        Date currentTime = getNowIn1970();
        return currentTime.before(getStartTime());
    }

    /**
     * Returns 0 when not open. When open the result is at least 1, because now is truncated to the
     * minute and must lie strictly before end, so 0 always means closed.
     */
    public int remainingMinutesOpen() {

        int minutesRemaining = 0;

        if (isNowOpen()) {
            Date currentTime =  getNowIn1970();

            Calendar startTime = Calendar.getInstance(Locale.getDefault());
            startTime.setTime(currentTime);

            Calendar endTime = Calendar.getInstance(Locale.getDefault());
            endTime.setTime(getEndTime());

            // Integer division of the millisecond gap: now 16:20 and end 18:00 give 6,000,000 ms,
            // which is 100 minutes.
            minutesRemaining = (int) ((endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000 / 60);
        }

        return minutesRemaining;
    }

    public String getRemainingTimeToDisplay(Context context) {

        Resources res = context.getResources();
        int minutesRemaining = remainingMinutesOpen();

        // Thresholds are checked in order: 0 is closed, 1 to 44 is closing, 45 to 74 is one hour,
        // and 75 or more falls through to the rounding below.
        if (minutesRemaining == 0) {
            return res.getString(R.string.opening_times_closed);
        } else if (minutesRemaining < 45) {
            return res.getString(R.string.opening_times_closing);
        } else if (minutesRemaining < 75) {
            return res.getString(R.string.opening_times_open_for_one_hour);
        }

        // The result is rounded to the nearest half hour: 100 minutes is 1h40 and shows "1.5", 105
        // (1h45) and 110 show "2", and 125 (2h05) shows "2".
        long hours = TimeUnit.MINUTES.toHours(minutesRemaining);
        // minutes is the remainder, from 0 to 59; 75 gives hours 1 and minutes 15, which is shown
        // as 1.5.
        long minutes = minutesRemaining - hours*60;

        if (minutes >= 15 && minutes < 45) {
            return res.getString(R.string.opening_times_open_for, Long.toString(hours) + ".5");
        } else if (minutes >= 45) {
            return res.getString(R.string.opening_times_open_for, Long.toString(hours+1));
        } else {
            return res.getString(R.string.opening_times_open_for, Long.toString(hours));
        }

    }

    /**
     * Parses each bound and formats it again, so the output is a zero-padded pair such as
     * 10:00-18:00.
     */
    public String getReadableHours() {
        DateFormat outputFormat = new SimpleDateFormat("HH:mm");
        String startTime = outputFormat.format(getStartTime());
        String endTime = outputFormat.format(getEndTime());

        return startTime + "-" + endTime;
    }

}
