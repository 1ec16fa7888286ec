/*
 * Models a bookable activity with its prices, flags and EventDate list, and works out today's
 * status from those dates. The price checks combine into isFree and ticketRequired. The date
 * checks (next opening later today, all day today, several timed openings today) feed getLabels
 * and the static helpers that filter, sort and pick from a list of events. Every date-based answer
 * reads the current clock, so results change during the day and are recomputed on each call.
 */
package org.dormedex.tateapp.models.activity;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.utils.Label;
import org.dormedex.tateapp.utils.Text;

public class ActivityEvent implements Serializable {

    private Integer id;

    private String eventType;

    private String title;

    private String surtitle;

    private String summary;

    private String description;

    private String locationName;

    private LeadImage leadImage;

    private Integer pricePublic;

    private Integer priceMembers;

    private boolean galleryAdmissionRequired;

    private List<EventDate> dates;

    private ArrayList<ActivityEvent> relatedActivityEvents;

    private ArrayList<String> relatedEvents;

    private ArrayList<String> spaces;

    private boolean soldOut;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return Text.makeSlug(getTitle());
    }

    public String getSurtitle() {
        return surtitle;
    }

    public void setSurtitle(String surtitle) {
        this.surtitle = surtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public LeadImage getLeadImage() {
        return leadImage;
    }

    public void setLeadImage(LeadImage leadImage) {
        this.leadImage = leadImage;
    }

    public Integer getPricePublic() {
        return pricePublic;
    }

    public void setPricePublic(Integer pricePublic) {
        this.pricePublic = pricePublic;
    }

    public Integer getPriceMembers() {
        return priceMembers;
    }

    public void setPriceMembers(Integer priceMembers) {
        this.priceMembers = priceMembers;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
    }

    public boolean getGalleryAdmissionRequired() {
        return galleryAdmissionRequired;
    }

    public void setGalleryAdmissionRequired(boolean galleryAdmissionRequired) {
        this.galleryAdmissionRequired = galleryAdmissionRequired;
    }

    public List<EventDate> getDates() {
        return dates;
    }

    public void setDates(List<EventDate> dates) {
        this.dates = dates;
    }

    public ArrayList<ActivityEvent> getRelatedActivityEvents() {
        return relatedActivityEvents;
    }

    public void setRelatedActivityEvents(ArrayList<ActivityEvent> relatedActivityEvents) {
        this.relatedActivityEvents = relatedActivityEvents;
    }

    public ArrayList<String> getRelatedEvents() {
        return relatedEvents;
    }

    public void setRelatedEvents(ArrayList<String> relatedEvents) {
        this.relatedEvents = relatedEvents;
    }

    public ArrayList<String> getSpaces() {
        return spaces;
    }

    public void setSpaces(ArrayList<String> spaces) {
        this.spaces = spaces;
    }

    /**
     * A public price of -1 marks a free event that still needs a ticket: with pricePublic -1,
     * priceMembers 0 and no gallery admission, isFree is true and ticketRequired is also true.
     */
    private static final int FREE_TICKETED = -1;


    public boolean ticketRequired() {
        // a ticket is required if it is not free, or if it is "free" but is an event like "free ticketed" which
        // means it needs a set price of -1  to be displayed.
        return !isFree() || getPricePublic() == FREE_TICKETED;
    }

    /**
     * Any price below 1, including 0 and -1, counts as free; the Integer is unboxed for the
     * comparison, so the price must be set.
     */
    public boolean isFreeForMembers() {
        return getPriceMembers() < 1;
    }
    public boolean isFreeForPublic() {
        return getPricePublic() < 1;
    }
    /**
     * Gallery admission alone makes an event not free, even when both prices are zero.
     */
    public boolean isFree() {
        return !galleryAdmissionRequired && isFreeForMembers() && isFreeForPublic();
    }

    /**
     * Returns the first date in list order that starts later today, which is the earliest one only
     * if the dates are stored by start time; returns null when none qualifies.
     */
    public EventDate getNextOpeningTimeToday() {
        for (EventDate d : getDates()) {
            if (d.startsLaterToday()) {
                return d;
            }
        }
        return null;
    }


    public boolean startsLaterToday() {
        EventDate nextEventDate = getNextOpeningTimeToday();
        return nextEventDate != null;
    }

    /**
     * Uses EventDate.isAllDay (both ends at midnight), and the date must also touch today.
     */
    public boolean isAllDayToday() {
        for (EventDate d : getDates()) {
            if (d.isAllDay() && d.isOrIncludesToday()) {
                return true;
            }
        }
        return false;
    }

    public static void orderByNextOpen(List<ActivityEvent> list) {
        // Sorts the caller's list in place.
        Collections.sort(list, new Comparator<ActivityEvent>() {
            @Override
            public int compare(ActivityEvent a1, ActivityEvent a2) {
                EventDate a1Date = a1.getNextOpeningTimeToday();
                EventDate a2Date = a2.getNextOpeningTimeToday();
                // events without a next opening today go later in the list
                if (a1Date == null) {
                    return a2Date == null ? 0 : 1;
                }
                // When a1 has a next opening and a2 has none, EventDate.compareTo returns -1 for
                // the null argument, so a1 sorts first. Each comparison recomputes both openings
                // from the clock.
                return a1Date.compareTo(a2Date);
            }
        });
    }

    // only include events that have all day (passes the date test) or starts later today
    public static ArrayList<ActivityEvent> excludeMissedAndAfterToday(ArrayList<ActivityEvent> events) {
        ArrayList<ActivityEvent> filtered = new ArrayList<>();
        for (ActivityEvent e : events) {
            // An all-day-today event is kept even after it has begun. A timed event is kept only
            // if some date starts after now and ends today, so events already under way, or only
            // on other days, drop out.
            if (e.isAllDayToday() || e.startsLaterToday()) {
                filtered.add(e);
            }
        }
        return filtered;
    }

    // only include events that are not all day today
    public static ArrayList<ActivityEvent> excludeAllDay(ArrayList<ActivityEvent> events) {
        ArrayList<ActivityEvent> filtered = new ArrayList<>();
        for (ActivityEvent e : events) {
            if (!e.isAllDayToday()){
                filtered.add(e);
            }
        }
        return filtered;
    }

    /**
     * Picks the event with the soonest later start today. All-day events with no later start sort
     * after timed ones, so one is returned only when no timed event starts later. An empty
     * filtered list makes get(0) throw, and the catch turns that into null.
     */
    public static ActivityEvent getNextOpenToday(ArrayList<ActivityEvent> events) {
        ArrayList<ActivityEvent> notMissedEvents = excludeMissedAndAfterToday(events);
        orderByNextOpen(notMissedEvents);

        try {
            return notMissedEvents.get(0);
        } catch ( IndexOutOfBoundsException e) {
            return null;
        }
    }

    // whether the event has more than one timed (not all day) opening today
    public boolean isOpenMultipleTimesToday() {
        int countOpenings = 0;
        for (EventDate d : getDates()) {
            // All-day dates are not counted, so one all-day date plus one timed date today gives
            // false.
            if (d.isOrIncludesToday() && !d.isAllDay()) {
                countOpenings += 1;
                // early return if we just added the second non-all day date
                if (countOpenings > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public Integer getFallbackImage(Context context) {
        return GalleryHelper.getCurrentGallery(context).getActivityFallbackImageResource(context);
    }

    /**
     * Underscores become spaces, so family_activity becomes family activity.
     */
    public String getFormattedTypeString() {
        return eventType.replace("_", " ");
    }

    // labels describing today's timing and availability
    public ArrayList<Label> getLabels(Context context) {
        ArrayList<Label> labels = new ArrayList<>();

        // Labels are added in a fixed order: multiple openings, timing, countdown, then sold out.
        if (isOpenMultipleTimesToday()) {
            labels.add(new Label(context.getString(R.string.opening_times_multiple)));
        }

        if (isAllDayToday()) {
            labels.add(new Label(context.getString(R.string.activity_event_all_day)));
        } else {
            EventDate nextEvent = getNextOpeningTimeToday();
            if (nextEvent != null) {
                labels.add(new Label(nextEvent.getReadableHours()));
            } else {
                // Reached when no date starts later today, which also covers events whose only
                // dates fall on other days.
                labels.add(new Label(context.getString(R.string.activity_event_already_started)));
            }
        }

        if (!isAllDayToday()) {
            String countdown = getCountdownText(context);
            if (countdown != null) {
                Label countdownLabel = new Label(countdown);
                // Countdown and sold-out labels are marked prominent; timing labels are not.
                countdownLabel.prominent();
                labels.add(countdownLabel);
            }
        }

        if (isSoldOut()) {
            Label soldOutLabel = new Label(context.getString(R.string.activity_sold_out));
            soldOutLabel.prominent();
            labels.add(soldOutLabel);
        }

        return labels;
    }

    private String getCountdownText(Context context) {
        EventDate nextEventDate = getNextOpeningTimeToday();
        if (nextEventDate == null) {
            return null;
        }
        long minutesToGo = nextEventDate.minutesToStart();
        String countdown = null;

        // minutesToStart truncates, so 90 seconds to go gives 1 and the one-minute string, 30
        // minutes gives the starting-in text with 30, and 60 or more gives null and no countdown
        // label.
        if (minutesToGo < 60 && minutesToGo > 1) {
            String minutesToDisplay = Long.toString(minutesToGo);
            countdown = context.getResources().getString(R.string.opening_times_starting_in, minutesToDisplay);
        } else if (minutesToGo <= 1) {
            countdown = context.getResources().getString(R.string.opening_times_starting_in_minute);
        }
        return countdown;
    }

}
