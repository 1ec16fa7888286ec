/*
 * Shows a running tour as a pager of stops with an audio player child fragment, and swaps the
 * activity toolbar for tour controls while visible. The tour comes from saved state when present,
 * otherwise from TateContentProvider on resume; once it arrives, configureTourUI builds the pager
 * and the schematic dialog. Each page selection feeds the audio fragment and screen analytics. On
 * pause the fragment hands its saved instance state to TateApplication, which
 * TourMinimisedFragment passes back through setInitialSavedState when reopening the tour, so a
 * reopened detail finds its bundled tour and skips the load.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.activities.BaseActivity;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Audio;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourStop;
import org.dormedex.tateapp.utils.AnalyticsHelper;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.views.adapters.TourStopPagerAdapter;

import retrofit2.Call;

public class TourDetailFragment extends TourBaseFragment {

    /**
     * Tag under which TourMinimisedFragment adds this fragment to the activity.
     */
    public static final String TOUR_DETAIL_TAG = "TOUR_DETAIL_TAG";

    /**
     * Key under which onSaveInstanceState bundles the loaded tour; onCreateView reads it back.
     */
    private static final String SAVED_STATE_TOUR_DETAIL = "BUNDLED_TOUR";
    // toolbar analytics events
    private static final String ANALYTICS_SCHEMATIC = "open_schematic";
    private static final String ANALYTICS_COLLAPSE = "collapse";
    private static final String ANALYTICS_EXPLORE = "explore_our_collection";

    // extras
    private static final String EXTRA_TOUR_ID = "extra_tour_id";
    private static final String EXTRA_CURRENT_ITEM = "extra_current_item";

    /**
     * Child fragment that plays each stop's audio; onPageSelected hands it the selected stop's
     * audio and slides it in or out.
     */
    public TourAudioFragment audioFragment;

    private ViewPager stopPager;

    /**
     * Page index to show when the pager is next set up: taken from the arguments in init and
     * overwritten with the current page in onPause.
     */
    private int stopPosition;
    private int tourId;
    private Tour tour;
    private TourStopPagerAdapter adapter;
    /**
     * Pending tour request, cancelled in onPause; it stays null when the tour came from saved
     * state.
     */
    private Call apiCall;
    /**
     * Rebuilt on each configureTourUI and null until a tour has been configured.
     */
    private BottomSheetDialogFragment schematicBottomDialog;

    /**
     * Stores the id as a Serializable Integer; init reads it back with getInt, which returns the
     * stored value, or -1 when it is null, and init rejects -1.
     */
    public static TourDetailFragment newInstance(Integer tourId) {

        Bundle args = new Bundle();

        args.putSerializable(EXTRA_TOUR_ID, tourId);

        TourDetailFragment fragment = new TourDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the one-argument form plus the stop index to open at; currentItem is unboxed by putInt,
     * so it must not be null.
     */
    public static TourDetailFragment newInstance(Integer tourId, Integer currentItem) {

        Bundle args = new Bundle();

        args.putSerializable(EXTRA_TOUR_ID, tourId);
        args.putInt(EXTRA_CURRENT_ITEM, currentItem);

        TourDetailFragment fragment = new TourDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tour_detail, container, false);

        // A restored state may also come from setInitialSavedState in TourMinimisedFragment; a
        // tour found here lets onResume skip the network load.
        if (savedInstanceState != null) {
            tour = (Tour) savedInstanceState.getSerializable(SAVED_STATE_TOUR_DETAIL);
        }

        stopPager = (ViewPager) view.findViewById(R.id.stop_list_pager);

        // init must run before configureUI and onResume, since it sets tourId and stopPosition; it
        // throws when the arguments lack a tour id.
        init();

        configureUI(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setToursToolbarNavigation();

        // The tour is null on first creation and after a failed load, so each resume without a
        // tour requests it again.
        if (tour == null) {
            loadTour();
        } else {
            configureTourUI(tour);
        }
    }

    /**
     * Saves this fragment's state, including the tour bundled by onSaveInstanceState, into
     * TateApplication before anything else, so TourMinimisedFragment can restore it; then undoes
     * the toolbar changes, switches the activity to its minimised-tour layout and cancels a
     * pending tour request.
     */
    @Override
    public void onPause() {
        ((TateApplication) getActivity().getApplication()).setTourFragmentState(getFragmentManager().saveFragmentInstanceState(this));
        super.onPause();

        resetToursToolbarNavigation();

        ((BaseActivity) getActivity()).configureForMinimisedTour();

        if (apiCall != null) {
            apiCall.cancel();
        }

        // The pager is set up again on resume, at the stop the visitor was on.
        stopPosition = stopPager.getCurrentItem();
    }

    private void init() {
        // Arguments are set only by newInstance; without them there is no tour id to load.
        if (getArguments() == null)
            throw new RuntimeException("There were no intent or intent extras when starting");

        tourId = getArguments().getInt(EXTRA_TOUR_ID, -1);

        if (tourId == -1) {
            throw new RuntimeException(
                    "No tour ID (" + EXTRA_TOUR_ID + ") passed as fragment argument.");
        }

        // Defaults to the first stop when the one-argument newInstance was used.
        stopPosition = getArguments().getInt(EXTRA_CURRENT_ITEM, 0);
    }

    private void configureUI(View view) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The audio fragment is added only once per instance. A recreated view reuses the existing
        // child, as does a fragment restored from saved state.
        if (audioFragment == null) {
            // After a configuration change the child manager restores the audio fragment while
            // this field starts null, so it is looked up by container id before a new one is
            // created.
            audioFragment = (TourAudioFragment) getChildFragmentManager().findFragmentById(R.id.audio_fragment_container);
        }
        if (audioFragment == null) {
            audioFragment = TourAudioFragment.newInstance();
            transaction.add(R.id.audio_fragment_container, audioFragment);
            transaction.commit();
        }

        Integer baseId = ((BaseActivity) getActivity()).baseViewId();
        View parentView = getActivity().findViewById(baseId);

        // offset the tour layout below the toolbar unless the base view is a FrameLayout
        if (!(parentView instanceof FrameLayout)) {
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.tour_detail_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                    .WRAP_CONTENT);

            layoutParams.setMargins(0, ((BaseActivity) getActivity()).getmToolbar().getHeight(), 0, 0);
            layout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Called from onSuccess and on each resume once the tour exists; it builds a new pager adapter
     * and a new schematic dialog every time.
     */
    private void configureTourUI(Tour tour) {
        ((BaseActivity) getActivity()).setTourToolbarTitle(tour.getTitle());
        setupPager(tour);
        setUpSchematicDialog(tour);
    }

    private void loadTour() {
        new TateContentProvider(getContext()).getTour(tourId, new TateContentProvider.Callback<Tour>() {
            @Override
            public void onStart(Call call) {
                // Kept so onPause can cancel the request.
                apiCall = call;
            }

            @Override
            public void onSuccess(Tour data) {
                tour = data;
                configureTourUI(data);
            }

            // Nothing is shown and tour stays null, so the next onResume retries.
            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    private void setUpSchematicDialog(Tour tour) {
        schematicBottomDialog = TourSchematicFragment.newInstance(tour.getId(), true, true);
    }

    private void setupPager(Tour tour) {
        // Pages are child fragments of this fragment, built fresh on every setup.
        adapter = new TourStopPagerAdapter(getChildFragmentManager(), tour);

        // Set up again on every resume, so the listener of the last one goes first.
        stopPager.clearOnPageChangeListeners();
        stopPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // When the pager opens at index 0, setting the adapter and then item 0 leaves the
            // current item unchanged, so ViewPager dispatches no onPageSelected; first marks that
            // case so the first callback at rest calls onPageSelected(0) itself, giving stop 0 its
            // audio and screen analytics. For stopPosition 3, setCurrentItem(3) changes the item
            // and fires onPageSelected(3), so first starts false.
            boolean first = stopPosition == 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (first && positionOffset == 0 && positionOffsetPixels == 0) {
                    onPageSelected(0);
                    first = false;
                }

                // Once the first case is handled, each callback with zero offset, the page at
                // rest, records an explore event with the page index.
                if (!first && positionOffset == 0)
                    recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_EXPLORE, Integer.toString(position));
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change closes the schematic if it is showing.
                if (schematicBottomDialog != null && schematicBottomDialog.isVisible()) {
                    schematicBottomDialog.dismiss();
                }

                Audio nextAudio = null;

                // don't look for end screen as index out of bounds
                if (adapter.getEndIndex() != position) {
                    TourStop selectedTour = adapter.getTourStopAtPosition(position);
                    nextAudio = selectedTour.getAudio();
                    recordAnalyticsScreen(position);
                }

                // Null is passed on as well, and the player then slides out.
                audioFragment.updateAudio(nextAudio);

                // animate the player off the screen if we don't have audio
                if (nextAudio == null) {
                    audioFragment.slideOut();
                } else {
                    audioFragment.slideIn();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The listener is attached before the adapter and item are set so the initial selection
        // reaches it.
        stopPager.setAdapter(adapter);

        stopPager.setCurrentItem(stopPosition);
    }

    /**
     * Each page fragment supplies its own screen name through SchematicAnalytics, so every page at
     * a non-end position must implement that interface for the cast to succeed.
     */
    private void recordAnalyticsScreen(int position) {
        // stop states analytics
        TateApplication application = ((TateApplication) getActivity().getApplication());
        Tour tour = adapter.getTour();
        TourStop tourStop = adapter.getTourStopAtPosition(position);
        TourStopPagerAdapter.SchematicAnalytics analytics = (TourStopPagerAdapter.SchematicAnalytics) adapter.getItem(position);
        String screenName = analytics.getAnalyticsScreenName(application.getCurrentGallery(), tour, tourStop);
        AnalyticsHelper.recordScreenName(application.getDefaultTracker(), screenName);
    }

    /**
     * Shows the tour buttons in the activity toolbar and wires them; resetToursToolbarNavigation
     * undoes this in onPause.
     */
    private void setToursToolbarNavigation() {
        // customize the toolbar
        BaseActivity activity = (BaseActivity) getActivity();
        activity.hideToolbarTitle();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(false);
        LinearLayout toursLayout = (LinearLayout) activity.getmToolbar().findViewById(R.id.toolbar_tours);
        toursLayout.setVisibility(View.VISIBLE);

        //attach the click listeners to the toolbar buttons
        ImageButton schematicButton = (ImageButton) activity.getmToolbar().findViewById(R.id.toolbar_schematic_button);
        schematicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created in configureTourUI, so it exists only once a tour has been
                // configured. Until then the button does nothing.
                if (tour == null) return;
                recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_SCHEMATIC, Integer.toString(tour.getId()));

                // The dialog is shown first, then reConfigureFAB and setFabListener act on the
                // same instance. The FAB ends the tour: it clears the current tour in
                // TateApplication, dismisses the dialog and pops the activity back stack at once,
                // which removes this detail when it was added with addToBackStack as
                // TourMinimisedFragment does.
                schematicBottomDialog.show(getActivity().getSupportFragmentManager(), null);
                TourSchematicFragment dialog = (TourSchematicFragment) schematicBottomDialog;
                dialog.reConfigureFAB();
                dialog.setFabListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TateApplication) getActivity().getApplication()).nullifyCurrentTour();
                        schematicBottomDialog.dismiss();
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                });
            }
        });


        ImageButton minimiseButton = (ImageButton) activity.getmToolbar().findViewById(R.id.toolbar_minimise_button);
        minimiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a tour is loaded. Otherwise it stores the tour and the
                // current page in TateApplication, removes this fragment with a slide-down
                // animation and pops its back stack entry; onPause then saves the state for
                // reopening.
                if (tour != null) {
                    recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_COLLAPSE, Integer.toString(tour.getId()));

                    // set the tour for reference
                    ((TateApplication) getActivity().getApplication()).setCurrentTour(tour);
                    ((TateApplication) getActivity().getApplication()).setTourCurrentStop(stopPager.getCurrentItem());

                    // The detail lives in the activity's fragment manager, with a back stack entry.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.stay, R.anim.slide_down);
                    transaction.remove(TourDetailFragment.this).commit();
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    private void resetToursToolbarNavigation() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.showToolbarTitle();
        LinearLayout toursLayout = (LinearLayout) activity.getmToolbar().findViewById(R.id.toolbar_tours);
        toursLayout.setVisibility(View.GONE);
        ((BaseActivity) getActivity()).setNavigation();
        // The toolbar title goes back to the current gallery's full name.
        Gallery gallery = GalleryHelper.getCurrentGallery(getContext());
        ((BaseActivity) getActivity()).setToolbarTitle(gallery.getFullName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tour is null if it had not loaded yet; after a restore onResume then requests it
        // again.
        outState.putSerializable(SAVED_STATE_TOUR_DETAIL, tour);
    }
}
