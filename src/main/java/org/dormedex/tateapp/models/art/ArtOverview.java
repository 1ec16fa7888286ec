package org.dormedex.tateapp.models.art;

import java.util.List;

/*
 * The overview ont the art screen of the app. Lists a number
 * of show categories.
 */
public class ArtOverview {

    private List<ArtOverviewSection> sections;

    public List<ArtOverviewSection> getSections() {
        return sections;
    }
    public void setSections(List<ArtOverviewSection> sections) {
        this.sections = sections;
    }

    /* get the image of the first lead image of an open show
     */
    public String getLeadImageUrl() {
        String url = null;
        // The first open show with a lead image, in section then show order, wins. Null when none
        // qualifies. sections must be set before calling.
        for (ArtOverviewSection section : sections) {
            if (!section.getShows().isEmpty()) {
                for (Show show: section.getShows()) {
                    if (show.isOpenToday() && show.getLeadImage() != null) {
                        return show.getLeadImage().getImageUrl();
                    }
                }
            }
        }
        return url;
    }
}
