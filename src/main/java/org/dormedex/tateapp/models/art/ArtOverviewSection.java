package org.dormedex.tateapp.models.art;

import java.util.ArrayList;

/**
 * A named group of shows in the art overview.
 */
public class ArtOverviewSection {

    private String name;
    private ArrayList<Show> shows;

    public String getName() {
        return name;
    }

    public ArrayList<Show> getShows() {
        return shows;
    }

    /**
     * The shows open today.
     */
    public ArrayList<Show> getOpenShows() {
        ArrayList<Show> openShows = new ArrayList<>();
        for (Show show : shows) {
            if (show.isOpenToday()) {
                openShows.add(show);
            }
        }
        return openShows;
    }
}
