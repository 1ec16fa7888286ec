/*
 * Shows a compact bar for a minimised tour, with a title that reopens the tour and a close button.
 * Tapping the title adds a fresh TourDetailFragment at the stored stop, seeded with the state that
 * TourDetailFragment left in TateApplication when it paused. Closing clears the current tour,
 * removes this bar by its tag and tells the host activity when it implements
 * OnItemSelectedListener.
 */
package org.dormedex.tateapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.activities.BaseActivity;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.utils.AppUtils;

public class TourMinimisedFragment extends Fragment {

    // tag used to attach the fragment
    public static final String MINIMISED_FRAGMENT_TAG = "MINIMISED_TOUR_TAG";

    private static final String ARG_MINIMISED_TOUR = "MINIMISED_CURRENT_TOUR";
    private static final String ARG_MINIMISED_TOUR_STOP = "MINIMISED_CURRENT_TOUR_STOP";

    private TextView tourTitle;
    private ImageButton tourClose;

    private Tour currentTour;
    /**
     * Zero-based stop index; getInt gives 0 when the argument is missing.
     */
    private Integer currentStop;
    private OnItemSelectedListener listener;

    /**
     * Pass through a current tour and if it has been viewed any stops
     *
     * @param tour        current tour but minimised
     * @param currentStop current tour stop position (0 based index)
     * @return initialised minimised tour fragment displaying tour name
     */
    public static TourMinimisedFragment newInstance(Tour tour, Integer currentStop) {

        Bundle args = new Bundle();

        args.putSerializable(ARG_MINIMISED_TOUR, tour);
        args.putInt(ARG_MINIMISED_TOUR_STOP, currentStop);

        TourMinimisedFragment fragment = new TourMinimisedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TourMinimisedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tour_minimise, container, false);

        // Without arguments currentTour stays null and the title call below throws, so the
        // fragment must come from newInstance.
        if (getArguments() != null) {
            currentTour = (Tour) getArguments().getSerializable(ARG_MINIMISED_TOUR);
            currentStop = getArguments().getInt(ARG_MINIMISED_TOUR_STOP);
        }

        tourTitle = (TextView) view.findViewById(R.id.tour_minimised_text);
        tourClose = (ImageButton) view.findViewById(R.id.tour_minimised_close);

        // A null title leaves the text from the layout in place.
        setTourText(currentTour.getTitle());

        tourTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCurrentTour();
            }
        });

        tourClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCurrentTour();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise closing just
        // clears the tour and removes the bar.
        if (context instanceof OnItemSelectedListener) {
            listener = (OnItemSelectedListener) context;
        }
    }

    private void setTourText(String fullTitle) {
        if (fullTitle != null) {
            tourTitle.setText(String.format(getResources().getString(R.string.return_to_tour), fullTitle));
        }
    }

    private void openCurrentTour() {
        TourDetailFragment tourDetail = TourDetailFragment.newInstance(currentTour.getId(), currentStop);
        // setInitialSavedState must be called before the fragment is added. The restored state
        // carries the bundled tour, so the detail skips loading, while the stop index in its
        // arguments decides the page it opens at.
        tourDetail.setInitialSavedState(((TateApplication) getActivity().getApplication()).getTourFragmentState());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.stay);
        BaseActivity activity = ((BaseActivity) getActivity());
        transaction.add(activity.baseViewId(), tourDetail, TourDetailFragment.TOUR_DETAIL_TAG);
        // The back stack entry lets the back button, and the detail's own popBackStack calls,
        // remove it again.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void closeCurrentTour() {
        ((TateApplication) getActivity().getApplication()).nullifyCurrentTour();
        AppUtils.removeFragment(getActivity(), MINIMISED_FRAGMENT_TAG);
        if (listener != null) listener.onMinimisedTourClosed();
    }

    public interface OnItemSelectedListener {
        void onMinimisedTourClosed();
    }
}
