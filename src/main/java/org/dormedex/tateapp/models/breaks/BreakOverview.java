package org.dormedex.tateapp.models.breaks;

import android.util.Log;

import java.util.List;

/*
 * The overview of the types of activity available in the break section of the app
 */
public class BreakOverview {

    private List<BreakOverviewSection> sections;

    public List<BreakOverviewSection> getSections() {
        return sections;
    }
    public void setSections(List<BreakOverviewSection> sections) {
        this.sections = sections;
    }

    // lead image of the first venue in the first section, if any
    public String getLeadImageUrl() {
        // An empty section list, or an empty first venue list, is logged and gives null instead of
        // throwing. sections must be non-null.
        String url = null;
        try {
            Venue venue = sections.get(0).getVenues().get(0);
            if (venue.getLeadImage() != null) {
                return venue.getLeadImage().getImageUrl();
            }
        } catch (IndexOutOfBoundsException e) {
            Log.w(getClass().getSimpleName(), e);
        }

        return url;
    }
}
