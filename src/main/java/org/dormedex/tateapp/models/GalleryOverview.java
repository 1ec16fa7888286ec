/*
 * Gathers a gallery's art, activity and break overviews, its tours grouped by language code and
 * its ticket desk spaces. Each section getter wraps one part's lead image URL in a
 * GalleryOverviewSection under one of the fixed names "art", "activity", "break" or "tour". The
 * tour section's image comes from the first tour in the user's language. That language falls back
 * to the default code when the device language is not in TOUR_LOCALES.
 */
package org.dormedex.tateapp.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.models.activity.ActivityOverview;
import org.dormedex.tateapp.models.art.ArtOverview;
import org.dormedex.tateapp.models.breaks.BreakOverview;
import org.dormedex.tateapp.models.tour.Tour;

public class GalleryOverview {
    private ArtOverview art;
    private ActivityOverview activity;
    private BreakOverview breaks;
    /**
     * Keyed by language code, in the same form getTourLanguage returns.
     */
    private Map<String, ArrayList<Tour>> tours;
    private ArrayList<String> ticketDeskSpaces;
    public Map<String, ArrayList<Tour>> getTours() {
        return tours;
    }
    public void setTours(Map<String, ArrayList<Tour>> tours) {
        this.tours = tours;
    }
    public ArtOverview getArtOverview() {
        return art;
    }
    public void setArtOverview(ArtOverview art) {
        this.art = art;
    }
    public ActivityOverview getActivityOverview() {
        return activity;
    }
    public void setActivityOverview(ActivityOverview activity) {
        this.activity = activity;
    }
    public BreakOverview getBreakOverview() {
        return breaks;
    }
    public void setBreakOverview(BreakOverview breaks) {
        this.breaks = breaks;
    }

    public ArrayList<String> getTicketDeskSpaces() {
        return ticketDeskSpaces;
    }

    public void setTicketDeskSpaces(ArrayList<String> ticketDeskSpaces) {
        this.ticketDeskSpaces = ticketDeskSpaces;
    }

    public GalleryOverviewSection getTourOverviewSection() {
        return new GalleryOverviewSection("tour", getTourLeadImageUrl());
    }

    public GalleryOverviewSection getArtOverviewSection() {
        return new GalleryOverviewSection("art", getArtOverview().getLeadImageUrl());
    }

    public GalleryOverviewSection getActivitiesOverviewSection() {
        return new GalleryOverviewSection("activity", getActivityOverview().getLeadImageUrl());
    }

    public GalleryOverviewSection getBreakOverviewSection() {
        return new GalleryOverviewSection("break", getBreakOverview().getLeadImageUrl());
    }

    /**
     * Returns the current users language, or English if the language is not one of Tate's supported
     * tour languages
     */
    public String getTourLanguage() {
        String lang = Locale.getDefault().getLanguage();
        if (!Constants.TOUR_LOCALES.contains(lang)) {
            return Constants.DEFAULT_USER_LANGUAGE_CODE;
        }
        return lang;
    }

    /**
     * Returns true if the api returns audio tour data in the current users language
     */
    public boolean hasTourData() {
        String lang = getTourLanguage();
        // True only when the map is non-null, non-empty and has an entry for the current tour
        // language; otherwise false.
        return tours != null && tours.size() > 0 && tours.containsKey(lang) ? tours.containsKey(lang) : false;
    }

    /**
     * Returns a list of tours in the specified language
     */
    public List<Tour> getToursForLanguage(String language) {
        // Gives a new empty list when the language has no entry, and otherwise the list stored in
        // the map itself.
        List<Tour> tours = new ArrayList<Tour>();
        if (getTours().containsKey(language)) {
            tours = getTours().get(language);
        }
        return tours;
    }

    /**
     * Returns the URL for the first tour listed in the current users language
     */
    public String getTourLeadImageUrl() {
        String lang = getTourLanguage();
        List<Tour> tours = getToursForLanguage(lang);
        // Suppose the device language is not in TOUR_LOCALES: the default code is used, and if it
        // has no tours the result is null.
        if (tours.size() > 0) {
            return tours.get(0).getImage().getImageUrl();
        }
        return null;
    }
}
