/*
 * Wraps a list of events and takes its lead image URL from the event that
 * ActivityEvent.getNextOpenToday picks. It returns null when no event qualifies or when that event
 * has no lead image.
 */
package org.dormedex.tateapp.models.activity;

import java.util.ArrayList;

public class ActivityOverview {

    private ArrayList<ActivityEvent> events;

    public ArrayList<ActivityEvent> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<ActivityEvent> events) {
        this.events = events;
    }

    public String getLeadImageUrl() {
        ActivityEvent firstEvent = ActivityEvent.getNextOpenToday(getEvents());

        if (firstEvent != null && firstEvent.getLeadImage() != null) {
            return firstEvent.getLeadImage().getImageUrl();
        }

        return null;
    }

}
