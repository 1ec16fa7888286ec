/*
 * Lists the current gallery's tours in a swipeable circular pager and lets the user open a tour's
 * schematic in a bottom sheet below it. onResume fetches the gallery overview once, and on success
 * the pager, dots and bottom sheet are built from the tour list. Settling on a page sets
 * currentTour, sizes the sheet's peek to that page and preloads its schematic fragment; the
 * explore button then collapses the sheet up and locks paging. The nested callback moves the pager
 * with the sheet and records a screen view when the sheet opens, while back presses hide the sheet
 * before leaving.
 */
package org.dormedex.tateapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;

import java.util.List;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.fragments.TourDetailFragment;
import org.dormedex.tateapp.fragments.TourMinimisedFragment;
import org.dormedex.tateapp.fragments.TourSchematicFragment;
import org.dormedex.tateapp.models.GalleryOverview;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.utils.AnalyticsHelper;
import org.dormedex.tateapp.utils.AppUtils;
import org.dormedex.tateapp.utils.CustomViewPager;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.views.adapters.TourListPagerAdapter;

import retrofit2.Call;

public class TourListActivity extends BaseActivity implements TourMinimisedFragment.OnItemSelectedListener {
    /**
     * Action labels sent with recordAnalyticsAction; each event carries the current tour id as its
     * value.
     */
    private final String ANALYTICS_TAP_TO_EXPLORE = "tap_to_explore";
    private final String ANALYTICS_START_TOUR = "start_tour";
    private final String ANALYTICS_END_TOUR = "end_tour";

    private CustomViewPager tourPager;
    /**
     * The tour on the pager's current page; set to the first tour on load, updated on each page
     * selection, and read by the sheet callback and the FAB listener.
     */
    private Tour currentTour;
    /**
     * Stays null until a load succeeds with a list, so each onResume fetches again until then.
     */
    private List<Tour> tours;
    private TabLayout dots;
    private TextView noTours;
    private TextView explore;
    private LinearLayout schematicContainer;
    private CircularProgressView loadingSpinner;
    private TourListPagerAdapter adapter;
    private BottomSheetBehavior schematicBottomSheet;
    private BottomSheetCallback bottomSheetAnimator;
    private FrameLayout pagerContainer;
    /**
     * The in-flight gallery request, kept so onPause can cancel it.
     */
    private Call apiCall;

    /**
     * Ties the pager to the schematic sheet: paging is allowed only while the sheet is hidden, and
     * the pager container slides up as the sheet rises.
     */
    private static class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        private final CustomViewPager pager;
        private final View container;
        /**
         * Distance in pixels to lift the pager container when the sheet reaches collapsed; set
         * from the page's title position.
         */
        private int top;
        /**
         * The owning TourListActivity, cast back to it in onStateChanged to read currentTour.
         */
        private Context context;

        BottomSheetCallback(CustomViewPager pager, View viewPagerContainer, Context context) {
            this.pager = pager;
            this.container = viewPagerContainer;
            this.context = context;
        }

        public void setTop(int top) {
            this.top = top;
        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                pager.setPagingEnabled(true);
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_EXPANDED) {
                pager.setPagingEnabled(false);
                if (context != null) {
                    TateApplication tateApplication = (TateApplication) context.getApplicationContext();
                    // Screen name built from the gallery slug and the current tour's slug,
                    // recorded each time the sheet settles collapsed or expanded.
                    String analyticsScreenName = TourSchematicFragment.getAnalyticsScreenName(tateApplication.getCurrentGallery().getSlug(), ((TourListActivity) context).currentTour.getSlug());
                    AnalyticsHelper.recordScreenName(tateApplication.getDefaultTracker(), analyticsScreenName);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // Offsets from -1 (hidden) to 0 (collapsed) move the container; above 0, while
            // expanding, it stays put. With top 200 and offset -0.5, translation is 200 × 0.5 =
            // 100, so the container rises 100 px; at 0 it rises the full 200.
            if (slideOffset >= -1 && slideOffset <= 0) {
                float translation = top * (slideOffset + 1);
                container.setTranslationY(-translation);
            }
        }
    }

    /**
     * Keeps the dot tabs in step with a circular pager whose adapter positions include fake pages.
     */
    private static class CircularTabbedPageChangeListener implements ViewPager.OnPageChangeListener {
        private final TabLayout tabs;
        private final int pages;

        private CircularTabbedPageChangeListener(TabLayout tabs, int pages) {
            this.tabs = tabs;
            this.pages = pages;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Shifts the adapter position by one before wrapping, so with 3 tours position 2
            // selects dot 0 and position 3 selects dot 1.
            TabLayout.Tab tab = tabs.getTabAt((position + 1) % pages);
            if (tab != null) {
                tab.select();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_list);
        loadingSpinner = (CircularProgressView) findViewById(R.id.progress_spinner);
        pagerContainer = (FrameLayout) findViewById(R.id.tour_list_pager_container);
        schematicContainer = (LinearLayout) findViewById(R.id.schematic_container);
        dots = (TabLayout) findViewById(R.id.tour_list_pager_dots);
        explore = (TextView) findViewById(R.id.tour_explore);
        tourPager = (CustomViewPager) findViewById(R.id.tour_list_pager);
        noTours = (TextView) findViewById(R.id.no_tours_text);
        schematicBottomSheet = BottomSheetBehavior.from(schematicContainer);
        // Starts hidden so the pager can be swiped until explore is tapped.
        schematicBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Passing this activity as context lets the callback reach currentTour.
        bottomSheetAnimator = new BottomSheetCallback(tourPager, pagerContainer, this);
        schematicBottomSheet.setBottomSheetCallback(bottomSheetAnimator);
    }

    @Override
    public void onResume() {
        super.onResume();
        recordAnalyticsScreen();
        if (tours == null) {
            loadTours();
        }
        // Paging is re-enabled on every resume, regardless of where the sheet was left.
        tourPager.setPagingEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling leaves tours null, so the next onResume requests the overview again.
        if (apiCall != null) {
            apiCall.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves normally when no sheet is showing or a tour detail fragment is on screen;
        // otherwise it only hides the sheet and unlocks paging.
        if (schematicBottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN || getSupportFragmentManager().findFragmentByTag(TourDetailFragment.TOUR_DETAIL_TAG) != null) {
            super.onBackPressed();
        } else {
            schematicBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            tourPager.setPagingEnabled(true);
        }
    }

    @Override
    public void onMinimisedTourClosed() {
        // Lets the schematic's FAB reflect that the minimised tour was closed.
        Fragment tourSchematicFragment = getSupportFragmentManager().findFragmentByTag(TourSchematicFragment.SCHEMATIC_FRAGMENT_TAG);
        if (tourSchematicFragment != null) {
            ((TourSchematicFragment)tourSchematicFragment).reConfigureFAB();
        }
    }

    /**
     * Sets up the explore button to navigate to the {@link TourSchematicFragment} and document
     * the user's action.
     */
    private void addTourSelectionListener() {
        explore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTour == null) {
                    // currentTour is set before this listener is attached, so reaching this is
                    // treated as a fatal error.
                    throw new RuntimeException(String.format("Couldn't get tour at %s", tourPager.getCurrentItem()));
                }
                // Paging is locked first so the tour cannot change under the opening sheet; the
                // sheet's state callback keeps it locked while collapsed or expanded.
                tourPager.setPagingEnabled(false);
                reconfigureIntoSchematicLayout();
                recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_TAP_TO_EXPLORE, Integer.toString(currentTour.getId()));
            }
        });
    }

    /**
     * Loads the tours into the activity from the current gallery.
     */
    private void loadTours() {
        // The overview is fetched for the current gallery's slug; onStart hands back the call so
        // it can be cancelled.
        new TateContentProvider(this).getGalleryOverview(GalleryHelper.getCurrentGallery(this).getSlug(), new TateContentProvider.Callback<GalleryOverview>() {
            @Override
            public void onStart(Call call) {
                apiCall = call;
            }

            @Override
            public void onSuccess(GalleryOverview galleryOverview) {
                tours = GalleryHelper.getTours(galleryOverview);
                loadingSpinner.setVisibility(View.GONE);
                // A null list shows the no-tours text; otherwise the first tour becomes current
                // and the button, pager and sheet are set up in that order, so the adapter exists
                // before the page transformer runs.
                if (tours == null) {
                    showNoToursText();
                } else {
                    currentTour = tours.get(0);
                    showExplore();
                    addTourSelectionListener();
                    setupPager();
                    setupBottomSheet();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A call cancelled in onPause is made again on resume; other failures end the
                // loading.
                if (apiCall != null && !apiCall.isCanceled()) {
                    loadingSpinner.setVisibility(View.GONE);
                    showNoToursText();
                }
            }
        });
    }

    @Override
    public void configureForMinimisedTour() {
        super.configureForMinimisedTour();
        // Same FAB refresh as onMinimisedTourClosed, after the base class has applied its own
        // minimised-tour layout.
        TourSchematicFragment schematicFragment = (TourSchematicFragment) getSupportFragmentManager().findFragmentByTag(TourSchematicFragment.SCHEMATIC_FRAGMENT_TAG);
        if (schematicFragment != null) {
            schematicFragment.reConfigureFAB();
        }
    }

    /**
     * Changes available views to let the user know tours are available.
     */
    private void showExplore() {
        explore.setVisibility(View.VISIBLE);
    }

    private void showNoToursText() {
        noTours.setVisibility(View.VISIBLE);
    }

    private void setupPager() {
        // Dots appear only for two or more tours; a single tour gets no indicator.
        int count = makePagerCircular();
        if (count > 1) {
            addPagerDots(count);
            stopClicksOnDots();
            selectInitialDot();
        }
        tourPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Adapter positions run over fake pages too, so the index wraps by the real count:
                // with 3 tours, position 4 gives tours.get(1).
                currentTour = tours.get(position % adapter.getCountWithoutFakePages());
                // Reinstalls the transformer so the peek and schematic refresh for the new tour.
                setupBottomSheet();
            }
        });
    }

    private void setupBottomSheet() {
        // The transformer runs for every page on each scroll frame; only the page sitting exactly
        // at position 0, settled in the centre, drives the sheet.
        tourPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position == 0) {
                    int top = getPeekTop(page);
                    int height = getPeekHeight(page);
                    // The peek and lift come from that page's own layout, since title and duration
                    // positions can differ between tours.
                    schematicBottomSheet.setPeekHeight(height);
                    bottomSheetAnimator.setTop(top);
                    preloadSchematic();
                }
            }
        });
    }

    /**
     * Sets up a circular pager adapter over the loaded tours.
     * @return the number of tours currently in the list
     */
    private int makePagerCircular() {
        // CircularViewPagerHandler wraps the pager to the other end at the fake pages; the dots
        // listener is given the real page count for its modulo.
        adapter = new TourListPagerAdapter(getSupportFragmentManager(), tours);
        CircularViewPagerHandler circularHandler = new CircularViewPagerHandler(tourPager);
        circularHandler.setOnPageChangeListener(new CircularTabbedPageChangeListener(dots, adapter.getCountWithoutFakePages()));
        tourPager.addOnPageChangeListener(circularHandler);
        // The returned count excludes fake pages and decides whether dots are shown.
        tourPager.setAdapter(adapter);
        return adapter.getCountWithoutFakePages();
    }

    /**
     * Adds one dot per tour in the pager so the user can see how many tours they can scroll through.
     * @param tours the number of tours in the adapter
     */
    private void addPagerDots(int tours) {
        // reset and create dot counts to equal number of real items
        dots.removeAllTabs();
        for (int index = 0; index < tours; index++) {
            dots.addTab(dots.newTab());
        }
    }

    /**
     * Disables clicking on the dots.
     */
    private void stopClicksOnDots() {
        // The TabLayout's first child is the strip holding one view per tab; consuming every touch
        // on those views means a tap never selects a dot, so only swiping moves them.
        LinearLayout tabStrip = (LinearLayout) dots.getChildAt(0);
        View.OnTouchListener tabStripClickBlocker = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(tabStripClickBlocker);
        }
    }

    private void selectInitialDot() {
        // Picks the dot by the pager's current adapter index as set by the circular handler.
        TabLayout.Tab dot = dots.getTabAt(tourPager.getCurrentItem());
        if (dot != null) {
            dot.select();
        }
    }

    private void preloadSchematic() {
        // A fresh fragment replaces whatever is under SCHEMATIC_FRAGMENT_TAG, and a new FAB listener is
        // attached each time.
        final TourSchematicFragment tourSchematicFragment = TourSchematicFragment.newInstance(currentTour.getId(), true, false);
        AppUtils.addOrReplaceFragment(this, tourSchematicFragment, R.id.schematic_container, TourSchematicFragment.SCHEMATIC_FRAGMENT_TAG, false);
        // The FAB toggles the tour: if the app's running tour is this page's tour it is ended and
        // its minimised view removed, otherwise the tour detail fragment opens over the base
        // layout.
        tourSchematicFragment.setFabListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TateApplication tateApplication = (TateApplication) getApplication();
                // This local is the app-wide running tour and shadows the field, which is reached
                // as TourListActivity.this.currentTour.
                Tour currentTour = tateApplication.getCurrentTour();
                if (currentTour != null && currentTour.getId() == TourListActivity.this.currentTour.getId()) {
                    tateApplication.nullifyCurrentTour();
                    tourSchematicFragment.reConfigureFAB();
                    AppUtils.removeFragment(TourListActivity.this, TourMinimisedFragment.MINIMISED_FRAGMENT_TAG);
                    recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_END_TOUR, Integer.toString(TourListActivity.this.currentTour.getId()));
                } else {
                    TourDetailFragment tourDetailFragment = TourDetailFragment.newInstance(TourListActivity.this.currentTour.getId());
                    AppUtils.addOrReplaceFragment(TourListActivity.this, tourDetailFragment, R.id.base_layout, TourDetailFragment.TOUR_DETAIL_TAG, true);
                    recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_START_TOUR, Integer.toString(TourListActivity.this.currentTour.getId()));
                }
            }
        });
    }

    private int getPeekTop(View page) {
        // a margin above the title
        float offset = getResources().getDimension(R.dimen.material_margin);
        // Top of the title less one margin, in the page's coordinates; for example a title top of
        // 300 and a margin of 16 gives 284.
        return (int) (((TextView)page.findViewById(R.id.title)).getTop() - offset);
    }

    private int getPeekBottom(View page) {
        // a margin below the duration
        float offset = getResources().getDimension(R.dimen.material_margin);
        // With a duration bottom of 500 and a margin of 16 this gives 516.
        return (int) (((TextView)page.findViewById(R.id.duration)).getBottom() + offset);
    }

    private int getPeekHeight(View page) {
        // Peek is the page height less the title-to-duration band: with those values the band is
        // 516 − 284 = 232, so a 1000 px page gives a 768 px peek.
        int difference = getPeekBottom(page) - getPeekTop(page);
        return (int) (page.getHeight() - difference);
    }

    /**
     * Shows the schematic bottom sheet in its collapsed state.
     */
    private void reconfigureIntoSchematicLayout() {
        // The resulting state change reaches the callback, which locks paging and records the
        // schematic screen.
        schematicBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public String getAnalyticsScreenName() {
        // Yields "<gallery slug>.<tour screen name>".
        return String.format("%s.%s", GalleryHelper.getCurrentGallery(getApplicationContext()).getSlug(), Constants.ScreenName.TOUR);
    }

}
