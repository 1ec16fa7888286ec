/*
 * Holds one OpeningHours entry per weekday, filled from JSON keyed by the short day names in the
 * SerializedName annotations. getTodayOpeningHours reads today's weekday from the device calendar
 * and passes it to getOpeningHours, which maps each Calendar day constant to its field. A day
 * missing from the JSON leaves its field null, so both lookups can return null for that day.
 */
package org.dormedex.tateapp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class WeekOpeningHours implements Serializable {

    /**
     * Gson reads these keys instead of the field names, so changing an annotation value stops
     * existing data from filling that field.
     */
    @SerializedName("mon")
    private OpeningHours monday;

    @SerializedName("tue")
    private OpeningHours tuesday;

    @SerializedName("wed")
    private OpeningHours wednesday;

    @SerializedName("thu")
    private OpeningHours thursday;

    @SerializedName("fri")
    private OpeningHours friday;

    @SerializedName("sat")
    private OpeningHours saturday;

    @SerializedName("sun")
    private OpeningHours sunday;

    public OpeningHours getMonday() {
        return monday;
    }

    public void setMonday(OpeningHours monday) {
        this.monday = monday;
    }

    public OpeningHours getTuesday() {
        return tuesday;
    }

    public void setTuesday(OpeningHours tuesday) {
        this.tuesday = tuesday;
    }

    public OpeningHours getWednesday() {
        return wednesday;
    }

    public void setWednesday(OpeningHours wednesday) {
        this.wednesday = wednesday;
    }

    public OpeningHours getThursday() {
        return thursday;
    }

    public void setThursday(OpeningHours thursday) {
        this.thursday = thursday;
    }

    public OpeningHours getFriday() {
        return friday;
    }

    public void setFriday(OpeningHours friday) {
        this.friday = friday;
    }

    public OpeningHours getSaturday() {
        return saturday;
    }

    public void setSaturday(OpeningHours saturday) {
        this.saturday = saturday;
    }

    public OpeningHours getSunday() {
        return sunday;
    }

    public void setSunday(OpeningHours sunday) {
        this.sunday = sunday;
    }

    /** Return the OpeningHours object for "today"
     *
     * @return TodaysOpeningHours
     */
    public OpeningHours getTodayOpeningHours () {
        // Calendar.getInstance uses the device's default time zone, so today follows the local
        // clock; on a Wednesday this yields Calendar.WEDNESDAY and the wednesday field.
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_WEEK);
        return getOpeningHours(today);
    }

    /* Return OpeningHours for a Calendar.DAY_OF_WEEK value, or null for any other value */
    public OpeningHours getOpeningHours(int day_of_week) {

        OpeningHours openingHoursDay;

        // Calendar numbers the days from 1 for Sunday to 7 for Saturday, so values such as 0 or 8
        // reach the default branch.
        switch (day_of_week) {
            case Calendar.MONDAY:
                openingHoursDay = getMonday();
                break;
            case Calendar.TUESDAY:
                openingHoursDay = getTuesday();
                break;
            case Calendar.WEDNESDAY:
                openingHoursDay = getWednesday();
                break;
            case Calendar.THURSDAY:
                openingHoursDay = getThursday();
                break;
            case Calendar.FRIDAY:
                openingHoursDay = getFriday();
                break;
            case Calendar.SATURDAY:
                openingHoursDay = getSaturday();
                break;
            case Calendar.SUNDAY:
                openingHoursDay = getSunday();
                break;
            default:
                openingHoursDay = null;
        }

        return openingHoursDay;
    }

}
