/*
 * Supplies one fragment per page for a tour's stops plus one extra closing page. A first stop that
 * is an instruction becomes a start page, and other stops become point-of-interest or
 * instructional pages. The last page is always the tour end page. The page count and end index
 * both come from the stop list taken from the tour in the constructor.
 */
package org.dormedex.tateapp.views.adapters;

import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import org.dormedex.tateapp.fragments.InstructionalFragment;
import org.dormedex.tateapp.fragments.PointOfInterestFragment;
import org.dormedex.tateapp.fragments.TourEndFragment;
import org.dormedex.tateapp.fragments.TourStartFragment;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourStop;

public class TourStopPagerAdapter extends FixedFragmentStatePagerAdapter {

    private List<TourStop> stops;
    private final int totalStops;
    private final int endIndex;
    private Tour tour;

    public TourStopPagerAdapter(FragmentManager fragmentManager, Tour tour) {
        super(fragmentManager);
        this.tour = tour;
        this.stops = tour.getStops();

        totalStops = tour.getNumberOfStops();
        // This must come after stops is assigned, because getCount reads stops.size(); with 4
        // stops the count is 5 and endIndex is 4.
        endIndex = getCount() - 1;
    }

    @Override
    public Fragment getItem(int position) {
        // The end page is checked first because position endIndex has no entry in the stop list.
        if (position == endIndex) {
            return TourEndFragment.newInstance(tour);
        }

        TourStop tourStop = stops.get(position);

        // Only page 0 gets the start layout; an instruction at any other position gets
        // InstructionalFragment.
        if (position == 0 && tourStop.isInstruction()) {
            //Instructional Start Stop
            return TourStartFragment.newInstance(tourStop);
        }

        if (tourStop.isPointOfInterest()) {
            // Point-of-interest pages receive the stop count from getNumberOfStops, not the size
            // of the stop list.
            return PointOfInterestFragment.newInstance(tourStop, totalStops);
        } else if (tourStop.isInstruction()) {
            return InstructionalFragment.newInstance(tourStop);
        } else {
            // A stop that is neither kind throws instead of producing a page.
            throw new IllegalStateException("Stop is neither point of interest or instructional");
        }
    }

    public TourStop getTourStopAtPosition(int position) {
        // Valid only for positions 0..endIndex-1; endIndex itself is past the end of the stop list
        // and throws.
        return stops.get(position);
    }

    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public int getCount() {
        return stops.size() + 1;
    }

    public Tour getTour() {
        return tour;
    }

    /**
     * Provides the analytics screen name for a gallery, tour and stop.
     */
    public interface SchematicAnalytics {
        String getAnalyticsScreenName(Gallery gallery, Tour tour, TourStop tourStop);
    }
}
