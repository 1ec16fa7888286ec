package org.dormedex.tateapp.fragments;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.ArrayList;
import java.util.List;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.Space;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourStop;
import org.dormedex.tateapp.utils.Beacons;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.viewmodels.schematic.SchematicGroupHeader;
import org.dormedex.tateapp.viewmodels.schematic.SchematicInfo;
import org.dormedex.tateapp.viewmodels.schematic.SchematicItem;
import org.dormedex.tateapp.viewmodels.schematic.SchematicSeparator;
import org.dormedex.tateapp.viewmodels.schematic.SchematicTerminus;
import org.dormedex.tateapp.viewmodels.schematic.SchematicThing;
import org.dormedex.tateapp.views.adapters.SchematicAdapter;

import retrofit2.Call;

/**
 * Bottom sheet that lists a tour as schematic rows (optional info bar, start terminus, grouped
 * stops, end terminus). As a beacon handler it replaces the start terminus with the visitor's
 * current space.
 */
public class TourSchematicFragment extends BottomSheetDialogFragment implements Beacons.Handler {

    // *** FIELDS ******************************************************************************** //

    private static final String TAG = TourSchematicFragment.class.getSimpleName();

    /**
     * These keys are only read back in init(). A missing show-info-bar flag defaults to true; the
     * force-end flag defaults to false.
     */
    private static final String ARG_TOUR_ID = "arg_tour_id";
    private static final String ARG_SHOW_INFO_BAR = "arg_show_info_bar";
    private static final String ARG_FORCE_END = "arg_tour_fab_end";
    public static final String SCHEMATIC_FRAGMENT_TAG = "SCHEMATIC_TAG";

    // View references
    private RecyclerView schematicList;
    private ConstraintLayout schematicRoot;
    private FloatingActionButton fab;
    private TextView fabText;
    private CircularProgressView loadingSpinner;
    private ViewPager stopViewPager;
    private View.OnClickListener fabListener;
    private boolean disableScrolling = false;

    private SchematicAdapter adapter;

    private Tour tour;
    /**
     * Adapter position of the start terminus, which onSpace() replaces. getSchematics() sets it: 1
     * when the info bar is row 0, otherwise 0.
     */
    private int startTerminusIndex;

    private int tourId;
    private boolean showInfoBar;
    private boolean forceFabEnd;
    private Beacons beacons;
    private Gallery gallery;
    private List<SchematicThing> schematics;
    private Call apiCall;


    // *** LIFECYCLE METHODS ********************************************************************* //

    /**
     * Create a new instance of the Tour Schematic.
     *
     * @param tourId The ID of the tour to render
     * @return A new Tour Schematic
     */
    public static TourSchematicFragment newInstance(int tourId, boolean showInfobar, boolean forceEnd) {

        // Create args to pass to the fragment
        Bundle args = new Bundle();
        args.putInt(ARG_TOUR_ID, tourId);
        args.putBoolean(ARG_SHOW_INFO_BAR, showInfobar);
        args.putBoolean(ARG_FORCE_END, forceEnd);

        // Create the Fragment with the given ID
        TourSchematicFragment TourSchematicFragment = new TourSchematicFragment();
        TourSchematicFragment.setArguments(args);
        return TourSchematicFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Must run first: the adapter needs tourId, and onPause()/onSpace() need the beacons
        // instance this creates.
        init();

        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_tour_schematic, container, false);

        // Cache view references
        schematicRoot = root.findViewById(R.id.schematic_root);
        schematicList = root.findViewById(R.id.schematic_list);
        fab = root.findViewById(R.id.fab_start_end);
        fabText = root.findViewById(R.id.fab_label);
        loadingSpinner = root.findViewById(R.id.progress_spinner);

        // The pager lives in the host activity's layout, not this fragment's. If the activity has
        // no such view it is null, and the adapter receives null.
        stopViewPager = getActivity().findViewById(R.id.stop_list_pager);

        // A listener may arrive through setFabListener() before the view exists. It is stored
        // there and attached here.
        if (fabListener != null) {
            fab.setOnClickListener(fabListener);
        }


        // Setup the schematic list
        setupSchematicList();

        // Return the root view
        return root;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme());

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tour is null until the first load finishes, so on the first resume only forceFabEnd
        // can turn this into the end button.
        reConfigureFAB();
        // The tour is fetched again on every resume. onSuccess() rebuilds the list and restarts
        // beacon scanning.
        loadTour();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling stops a pending callback from touching views after pause. Scanning is stopped
        // here and restarts only after the next successful load.
        if (apiCall != null) apiCall.cancel();
        beacons.stop();
    }

    @Override
    public void onSpace(final Space space) {

        // The view has probably been destroyed, so bail out
        if (getView() == null) return;

        // The activity has probably been destroyed, so bail out
        if (getActivity() == null) return;

        // Build the terminus
        final SchematicTerminus terminus = null == space ?
                SchematicTerminus.start(getContext()) :
                SchematicTerminus.fromSpace(space, getContext());

        // Tell the adapter to update the terminus
        getActivity().runOnUiThread(new Runnable() {
            // The retries call run() directly, in the same pass, not later. If layout is still
            // being computed after two retries, this terminus update is dropped.
            private int times = 2;
            @Override
            public void run() {

                // Give up once the retries are used up
                if (0 == times) return;

                // The recycler view is not yet ready to be updated, so try again
                if (schematicList.isComputingLayout()) {
                    times--;
                    run();
                    return;
                }

                // Schedule an update of the terminus
                adapter.updateItem(startTerminusIndex, terminus);
            }
        });
    }

    // *** GETTERS & SETTERS ********************************************************************* //


    /**
     * Set whether the user should be able to scroll the schematic list
     */
    public void disableScrolling() {
        // Read by the list's touch listener on every event, so it takes effect immediately.
        disableScrolling = true;
    }

    /**
     * Set whether the use should be able to scroll the schematic list.
     */
    public void enableScrolling() {
        disableScrolling = false;
    }

    // *** PUBLIC METHODS ************************************************************************ //

    public void setFabListener(View.OnClickListener listener) {
        // Can be called before or after onCreateView(). A view created later picks the listener up
        // from the field.
        fabListener = listener;
        if (fab != null) {
            fab.setOnClickListener(fabListener);
        }
    }
    // *** UTILITY METHODS *********************************************************************** //

    /**
     * Initialise the Fragment by reading its arguments and storing them in fields. Will also
     * instantiate a new beacon scanner, ready to inform this fragment when the user moves.
     */
    private void init() {

        tourId = getArguments().getInt(ARG_TOUR_ID);
        showInfoBar = getArguments().getBoolean(ARG_SHOW_INFO_BAR, true);
        forceFabEnd = getArguments().getBoolean(ARG_FORCE_END);

        gallery = GalleryHelper.getCurrentGallery(getContext());
        // This fragment is the handler, so beacon results arrive in onSpace(). Scanning begins
        // only after the tour has loaded.
        beacons = Beacons.get(getContext()).in(gallery).handler(this).build();
    }

    private void setupSchematicList() {

        // Fire up a new adapter
        adapter = new SchematicAdapter(tourId, stopViewPager);

        schematicList.setHasFixedSize(true);
        schematicList.setLayoutManager(new LinearLayoutManager(getContext()));
        schematicList.setAdapter(adapter);
        schematicList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch so the list cannot scroll. Returning false
                // lets the RecyclerView handle it.
                return disableScrolling; // Consume events if disabled
            }
        });
    }

    /**
     * Shows a red "end" button when forced, or when the application's current tour has the same id
     * as the loaded tour. Otherwise it shows the blue "start" button.
     */
    public void reConfigureFAB() {

        // Bail if the view is already destroyed
        if (getView() == null) return;

        int colour = R.color.tour_blue;
        int text = R.string.label_fab_tour_start;

        // Fetch the application to get the ongoing tour (if there is one)
        TateApplication application = (TateApplication) getActivity().getApplication();
        Tour ongoingTour = application.getCurrentTour();

        // If the fragment is forced, or it's the tour that's running, change the FAB to a stop button
        if (forceFabEnd || (null != ongoingTour && null != tour && ongoingTour.getId() == tour.getId())) {
            colour = R.color.colorRed;
            text = R.string.label_fab_tour_end;
        }

        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(colour)));
        fab.setRippleColor(getResources().getColor(colour));
        fabText.setText(text);
    }

    /**
     * Load the tour from the content provider. This will then pass the tour to the list adapter.
     */
    private void loadTour() {

        // Fetch the tour
        new TateContentProvider(getContext()).getTour(tourId, new TateContentProvider.Callback<Tour>() {

            @Override
            public void onStart(Call call) {
                showLoadingSpinner();
                // Kept so that onPause() can cancel the request.
                apiCall = call;
            }

            @Override
            public void onSuccess(Tour result) {

                TourSchematicFragment.this.hideLoadingSpinner();
                tour = result;

                // Parse into schematic blocks
                schematics = getSchematics();

                // Update the UI
                TourSchematicFragment.this.adapter.updateItems(schematics);

                // Scan for beacons
                TourSchematicFragment.this.beacons.scanSafe();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, String.format("Failed to get tour with ID %d", TourSchematicFragment.this.tourId), t);

                // Update the UI
                TourSchematicFragment.this.hideLoadingSpinner();
            }
        });
    }

    /**
     * Generate schematic blocks to render manually.
     *
     * @return A (hopefully correctly) ordered list of blocks corresponding to stops
     */
    private List<SchematicThing> getSchematics() {

        List<SchematicThing> list = new ArrayList<>();

        // With the info bar the list begins [info, start, ...], so the index is 1. Without it the
        // list begins [start, ...], so the index is 0.
        startTerminusIndex = showInfoBar ? 1 : 0;

        // Add the TitleBar to the list
        if (showInfoBar) {
            list.add(SchematicInfo.fromTour(tour));
        }

        // Add the "start" terminus
        list.add(SchematicTerminus.start(getContext()));

        // Now, build up the stops
        for (Tour.StopGroup group : tour.getStopsGroupedByRoom()) {

            // Don't bother adding the room header if there aren't any actual stops
            if (group.hasActualStops) {

                // Provide a buffer between each stop group, and a title if available
                list.add(new SchematicSeparator());
                if (group.hasRoom) {
                    list.add(SchematicGroupHeader.fromRoom(group.room));
                }
            }

            // Iterate over the stops in this group
            int size = group.actualStops.size();
            for (int i = 0; i < size; i++) {
                // Marks the final stop of this group, not of the tour. For a group of 3 stops,
                // only i = 2 is last.
                boolean last = i == size - 1;
                TourStop stop = group.actualStops.get(i);
                list.add(
                        SchematicItem.fromPointOfInterest(
                                stop.getPointOfInterest(),
                                last,
                                stop.getChildNumber()
                        )
                );
            }
        }

        // Add the "end" terminus
        list.add(SchematicTerminus.end(getContext()));

        // Return the list of schematic blocks
        return list;
    }

    private void showLoadingSpinner() {
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    private void hideLoadingSpinner() {
        loadingSpinner.setVisibility(View.GONE);
    }

    public static String getAnalyticsScreenName(String galleryName, String tourName) {
        // For example, gallery "g" and tour "t" give "g.tour.t.schematic".
        return String.format("%s.%s.%s.%s", galleryName, Constants.ScreenName.TOUR, tourName, Constants.ScreenName.SCHEMATIC);
    }

}
