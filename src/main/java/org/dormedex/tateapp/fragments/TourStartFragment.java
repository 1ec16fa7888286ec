package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.Space;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourStop;
import org.dormedex.tateapp.utils.Beacons;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.views.adapters.TourStopPagerAdapter;

/**
 * First page of a tour's stop pager. Shows the start instructions, the level of the visitor's
 * current space (from beacons) and an optional map button.
 */
public class TourStartFragment extends TourBaseFragment implements Beacons.Handler, TourStopPagerAdapter.SchematicAnalytics {

    private static final String ANALYTICS_SHOW_ON_MAP = "show_on_map";

    // Constants
    private static final String TAG = TourStartFragment.class.getSimpleName();
    private static final String ARG_TOUR_STOP = "arg_tour_stop";

    // Bundled state
    private StartInfo info;
    private Space currentSpace;

    // Co-ordination objects
    private Beacons beacons;

    // View references
    private Button goToMap;
    private TextView location;
    private TextView instructions;

    // *** LIFECYLE METHODS ********************************************************************** //

    /**
     * Create a new instance of the Tour Start Fragment, useful to bundle in a view pager.
     *
     * @return A new TourStartFragment
     */
    public static TourStartFragment newInstance(TourStop stop) {

        // Create args to pass to the fragment
        Bundle args = new Bundle();
        // The stop is reduced to a serializable StartInfo so it can be stored in the arguments
        // bundle.
        args.putSerializable(ARG_TOUR_STOP, StartInfo.fromStop(stop));

        // Create the Fragment with the given stop
        TourStartFragment fragment = new TourStartFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Bundle up the arguments
        init();

        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_tour_start, container, false);

        // Cache view references
        goToMap = root.findViewById(R.id.go_to_map);
        location = root.findViewById(R.id.location);
        instructions = root.findViewById(R.id.instructions);

        // Configure the go to map button
        setupGoToMapsButton();

        return root;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the location and instructions
        setLocation();
        // The location is refreshed from the last known space on each resume. A null space hides
        // it.
        setInstructions(info.instructions);

        // Scan for beacons
        beacons.scanSafe();
    }

    /**
     * Scanning stops while the page is away; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        beacons.stop();
    }

    @Override
    public void onSpace(final Space space) {

        // Store a local copy of the space
        currentSpace = space;

        // The fragment must have been hidden, so bail out
        if (null == getActivity()) return;

        // Finally, update the location
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLocation();
            }
        });
    }

    // *** UTILITY METHODS *********************************************************************** //

    /**
     * Read the arguments and initialise the beacon co-ordinator.
     */
    private void init() {

        info = (StartInfo) getArguments().getSerializable(ARG_TOUR_STOP);

        // Retrieve the current gallery and use it to load for the right beacons
        Gallery gallery = GalleryHelper.getCurrentGallery(getContext());
        beacons = Beacons.get(getContext()).in(gallery).handler(this).build();

    }

    /**
     * Patch through to the gallery side view.
     */
    private void setupGoToMapsButton() {

        // Sanity check
        if (null == info.spaces) return;

        // Get an intent that could set a path from side view to the given room
        final Intent map = GalleryHelper.getSideviewIntent(getContext(), (ArrayList<String>) info.spaces);

        // Display the go to map button
        goToMap.setVisibility(View.VISIBLE);
        goToMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tour id is logged as a decimal string, for example "42".
                recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_SHOW_ON_MAP, Integer.toString(info.tourId));
                startActivity(map);
            }
        });

    }

    /**
     * Update the location text view with the level of the current space.
     */
    private void setLocation() {

        // Hide the view if no space is set
        if (null == currentSpace) {
            location.setVisibility(View.GONE);
            return;
        }

        // Make sure it's visible and update the content
        location.setVisibility(View.VISIBLE);
        // The space's level is formatted into the location string resource.
        String formatted = getString(R.string.tour_terminus_location, currentSpace.getLevel());
        location.setText(formatted);
    }

    /**
     * Update the HTML instructions.
     *
     * @param html The HTML instructions
     */
    private void setInstructions(String html) {

        // The view has probably been destroyed, so bail out
        if (getView() == null) return;

        instructions.setText(Html.fromHtml(html));
    }

    @Override
    public String getAnalyticsScreenName(Gallery gallery, Tour tour, TourStop stop) {
        // For example: "gallery.tour.my-tour.instruction.3", where 3 is the stop's child number.
        return String.format("%s.%s.%s.%s.%s", gallery.getSlug(), Constants.ScreenName.TOUR, tour.getSlug(), Constants.ScreenName.INSTRUCTION_STOP, stop.getChildNumber());
    }

    // *** SERIALISABLE CLASSES ****************************************************************** //

    /**
     * Serializable holding basic information about the stop that starts a tour.
     */
    private static class StartInfo implements Serializable {

        int tourId;
        String instructions;
        List<String> spaces;

        static StartInfo fromStop(TourStop stop) {

            StartInfo info = new StartInfo();
            info.tourId = stop.getTourId();
            info.instructions = stop.getInstruction().getText();
            info.spaces = stop.getRoom().getSpaces();
            return info;

        }

    }

}
