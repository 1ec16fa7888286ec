package org.dormedex.tateapp.models.breaks;

import java.util.ArrayList;

/**
 * A named group of places for a break.
 */
public class BreakOverviewSection {

    private String name;
    private ArrayList<Venue> venues;

    public String getName() {
        return name;
    }

    public ArrayList<Venue> getVenues() {
        return venues;
    }
}
