/*
 * Serializable model of a gallery: its names, the names of its image drawables, weekly opening
 * hours and opening hours for special dates. Drawable names are turned into resource ids at
 * runtime with getIdentifier. openingHoursString first checks that some weekly hours exist, then
 * getNextOpening scans forward a day at a time from today. For each day, findOpeningHours lets a
 * special date override the weekly hours. NextOpenDetails pairs the date it finds with that day's
 * hours and tells whether the date is today or tomorrow.
 */
package org.dormedex.tateapp.models;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.utils.DateHelper;

public class Gallery implements Serializable {
    private String slug, name, fullName, pickerImageName, activityFallbackImageName;
    private WeekOpeningHours openingHours;

    private boolean hasAudioTours;

    /**
     * Keyed by the string that DateHelper.formatToString(date) produces, because findOpeningHours
     * looks dates up in that same form.
     */
    private HashMap<String, OpeningHours> specialOpeningHours;
    private Integer mapsIconPixelSize;

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPickerImageName() {
        return pickerImageName;
    }

    public void setPickerImageName(String pickerImageName) {
        this.pickerImageName = pickerImageName;
    }

    public String getActivityFallbackImageName() {
        return activityFallbackImageName;
    }

    public void setActivityFallbackImageName(String activityFallbackImageName) {
        this.activityFallbackImageName = activityFallbackImageName;
    }

    public int getActivityFallbackImageResource(Context context) {
        // getIdentifier returns 0 when the package has no drawable by that name.
        return context.getResources().getIdentifier(getActivityFallbackImageName(), "drawable", context.getPackageName());
    }

    public WeekOpeningHours getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(WeekOpeningHours openingHours) {
        this.openingHours = openingHours;
    }

    public HashMap<String, OpeningHours> getSpecialOpeningHours() {
        return specialOpeningHours;
    }

    public void setSpecialOpeningHours(HashMap<String, OpeningHours> specialOpeningHours) {
        this.specialOpeningHours = specialOpeningHours;
    }

    public Integer getMapsIconPixelSize() {
        return mapsIconPixelSize;
    }

    public void setMapsIconPixelSize(Integer mapsIconPixelSize) {
        this.mapsIconPixelSize = mapsIconPixelSize;
    }

    public int getPickerImageResource(Context context) {
        return context.getResources().getIdentifier(getPickerImageName(), "drawable", context.getPackageName());
    }

    public Map<Float, String> getFloorTitles() {
        // Floor titles are not stored on the gallery but looked up by slug in a constant map.
        return Constants.KEY_FLOOR_TITLES.get(getSlug());
    }

    public boolean getHasAudioTours() {
        return hasAudioTours;
    }

    public void setHasAudioTours(boolean hasAudioTours) {
        this.hasAudioTours = hasAudioTours;
    }

    /**
     * Hours for the exact date, if present, win over the weekly hours; otherwise DateHelper's
     * weekday number picks the weekly entry, and a null result means no hours.
     */
    private OpeningHours findOpeningHours(Date date) {
        String dateKey = DateHelper.formatToString(date);
        // if we have a special opening time...
        if (getSpecialOpeningHours().containsKey(dateKey)) {
            return getSpecialOpeningHours().get(dateKey);
        }

        int dayOfWeek = DateHelper.getWeekDayNumber(date);
        return openingHours.getOpeningHours(dayOfWeek);
    }

    /**
     * Find today's opening/closing time if the gallery is open today.
     * Otherwise find the first future one (including special opening)
     */
    private NextOpenDetails getNextOpening() {
        Calendar.getInstance();
        Date currentDate = new Date();
        OpeningHours today = findOpeningHours(currentDate);
        // Today counts if the gallery is open now or opens later today; otherwise the search
        // starts tomorrow.
        if (today != null && (today.isOpenLater() || today.isNowOpen())) {
            return new NextOpenDetails(currentDate, today);
        }

        Date dateToCheck = DateHelper.addDays(currentDate, 1);
        NextOpenDetails openingHours = null;
        // Steps one day at a time and stops at the first date that has hours. For example, if it
        // is past closing today, tomorrow has no hours and the day after does, the loop returns
        // the day after.
        while (openingHours == null) { //TODO: this is pretty dodgey
            OpeningHours dayOpeningHours = findOpeningHours(dateToCheck);
            if (dayOpeningHours != null) {
                openingHours = new NextOpenDetails(dateToCheck, dayOpeningHours);
            }
            dateToCheck = DateHelper.addDays(dateToCheck, 1);
        }
        return openingHours;
    }

    // returns dynamic opening times to display
    public String openingHoursString(Context context) {
        boolean isOpenToday = false;
        WeekOpeningHours gso = getOpeningHours();
        // Checks weekly indices 0 to 7. If all of them are null, it returns null without running
        // getNextOpening.
        for (int i = 0; i <= 7; i++) {
            if (gso.getOpeningHours(i) != null) {
                isOpenToday = true;
                break;
            }
        }
        if (!isOpenToday) {
            return null;
        }

        NextOpenDetails nextOpening = getNextOpening();
        // Open now gives the remaining-time text, and later today gives "today at" with the start
        // time. Tomorrow gives "tomorrow at", and any other date is formatted "MMMM d", such as
        // "June 3", with the start time.
        if (nextOpening.isToday()) {
            if (nextOpening.isNow()) {
                return nextOpening.openingHours.getRemainingTimeToDisplay(context);
            }
            return context.getString(R.string.opening_times_gallery_today_at, nextOpening.openingHours.getStart());
        } else if (nextOpening.isTomorrow()) {
            return context.getString(R.string.opening_times_gallery_tomorrow_at, nextOpening.openingHours.getStart());
        }
        return context.getString(R.string.opening_times_gallery_next_at,
                DateHelper.formatToString(nextOpening.date, "MMMM d"),
                nextOpening.openingHours.getStart());
    }

    /**
     * isToday and isTomorrow compare against a new current date on each call, so their result can
     * change as time passes.
     */
    public static class NextOpenDetails {
        final OpeningHours openingHours;
        public final Date date;

        NextOpenDetails(Date d, OpeningHours oh) {
            date = d;
            openingHours = oh;
        }

        boolean isNow() {
            return openingHours.isNowOpen();
        }

        boolean isToday() {
            Date currentDate = new Date();
            return DateHelper.isSameDate(date, currentDate);
        }

        boolean isTomorrow() {
            Date currentDate = new Date();
            Date tomorrow = DateHelper.addDays(currentDate, 1);
            return DateHelper.isSameDate(date, tomorrow);
        }
    }
}
