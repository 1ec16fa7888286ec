/*
 * Supplies tour summary pages to a circular ViewPager: it builds one TourSummaryFragment per tour
 * and maps any pager position onto the tour list by modulo.
 */
package org.dormedex.tateapp.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tobishiba.circularviewpager.library.BaseCircularViewPagerAdapter;

import java.util.List;

import org.dormedex.tateapp.fragments.TourSummaryFragment;
import org.dormedex.tateapp.models.tour.Tour;

public class TourListPagerAdapter extends BaseCircularViewPagerAdapter<Tour> {

    /**
     * This is the same list object given to the base class, so both read the same tours.
     */
    private final List<Tour> tours;

    public TourListPagerAdapter(FragmentManager fragmentManager, List<Tour> fragmentList) {
        super(fragmentManager, fragmentList);
        this.tours = fragmentList;
    }

    @Override
    protected Fragment getFragmentForItem(Tour item) {
        return TourSummaryFragment.newInstance(item);
    }

    @Override
    public Fragment getItem(int position) {
        // With 3 tours, position 7 maps to 7 % 3 = 1, the second tour; with an empty list the
        // modulo divides by zero and throws.
        int fixedPosition = correctPosition(position);
        return getFragmentForItem(tours.get(fixedPosition));
    }


    public Tour getTourItem(int position) {
        int fixedPosition = correctPosition(position);
        return tours.get(fixedPosition);
    }

    private int correctPosition(int position) {
        return position % tours.size();
    }
}
