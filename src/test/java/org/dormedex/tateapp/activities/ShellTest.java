/*
 * Robolectric tests of the app's outer screens: the gallery picker, the gallery overview, the
 * navigation drawer with its settings dialog, the about screen, and what happens when a server
 * fails or a screen is left while loading. Each test begins from AppTesting.start() in the @Before
 * method. pick() is the shared route from the picker to one gallery's overview, and ToursTest uses
 * it too. shownGallery tells galleries apart by the visit label of the pager's current page. Tests
 * that take a replacement server down bring it back in a finally block, so a failed assertion
 * cannot leave later tests with a dead server.
 */
package org.dormedex.tateapp.activities;

import static org.dormedex.tateapp.AppTesting.launch;
import static org.dormedex.tateapp.AppTesting.next;
import static org.dormedex.tateapp.AppTesting.screenName;
import static org.dormedex.tateapp.AppTesting.settle;
import static org.dormedex.tateapp.AppTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.dormedex.tateapp.AppTesting;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.fragments.SettingsDialogFragment;
import org.dormedex.tateapp.views.adapters.GalleryPickerAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Before
    public void start() throws Exception {
        AppTesting.start();
    }

    /**
     * Asks the adapter for the fragment at the pager's current position and reads that page's
     * visit label, for example "Visit Tate Britain".
     */
    private static String shownGallery(GalleryPickerActivity picker) {
        ViewPager pager = picker.findViewById(R.id.view_pager);
        GalleryPickerAdapter adapter = (GalleryPickerAdapter) pager.getAdapter();
        View page = ((android.support.v4.app.Fragment) adapter.instantiateItem(pager, pager.getCurrentItem())).getView();
        return ((TextView) page.findViewById(R.id.text_visit_gallery_label)).getText().toString();
    }

    /** Picks the gallery from the start and returns its overview. */
    static GalleryOverviewActivity pick(String fullName) throws Exception {
        GalleryPickerActivity picker = launch(GalleryPickerActivity.class, new Intent());
        // Steps right until the label matches. fullName must be one of the gallery names, because
        // the loop has no other way out. The picker goes round, so starting from Tate Britain,
        // Tate St Ives is reached after three taps.
        while (!shownGallery(picker).equals("Visit " + fullName)) {
            // settle runs after each tap, so the label is read only once the page change has been
            // handled.
            tap(picker.findViewById(R.id.right_gallery_picker));
            settle();
        }
        ViewPager pager = picker.findViewById(R.id.view_pager);
        View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // The same visit label that identifies the page is what the visitor taps to open the
        // gallery.
        tap(page.findViewById(R.id.text_visit_gallery_label));
        return next(picker, GalleryOverviewActivity.class);
    }

    @Test
    public void pickerShowsEveryGalleryWithTodaysHoursAndGoesRound() throws Exception {
        GalleryPickerActivity picker = launch(GalleryPickerActivity.class, new Intent());
        // The picker reports its screen name as "picker".
        assertEquals("picker", screenName());
        // The first card is Tate Britain.
        assertEquals("Visit Tate Britain", shownGallery(picker));
        // The cards have loaded: the spinner is gone.
        assertTrue(!picker.findViewById(R.id.progress_spinner).isShown());
        ViewPager pager = picker.findViewById(R.id.view_pager);
        View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // Only a non-empty hours text is checked, because the hours shown depend on the day the
        // test runs.
        assertTrue(((TextView) page.findViewById(R.id.text_opening_hours)).getText().length() > 0);
        // Going left from the first card wraps round to the last, Tate St Ives, so the picker goes
        // round in both directions.
        tap(picker.findViewById(R.id.left_gallery_picker));
        settle();
        assertEquals("Visit Tate St Ives", shownGallery(picker));
        tap(picker.findViewById(R.id.right_gallery_picker));
        settle();
        assertEquals("Visit Tate Britain", shownGallery(picker));
        // Four taps right from Tate Britain pass Modern, Liverpool and St Ives and come back to
        // Britain, which fixes the full order of the cards.
        for (String name : new String[]{"Tate Modern", "Tate Liverpool", "Tate St Ives", "Tate Britain"}) {
            tap(picker.findViewById(R.id.right_gallery_picker));
            settle();
            assertEquals("Visit " + name, shownGallery(picker));
        }
    }

    @Test
    public void overviewShowsTheTourTileOnlyWhereTheGalleryHasTours() throws Exception {
        // Tate Britain has tours, so its overview shows the tour tile.
        GalleryOverviewActivity overview = pick("Tate Britain");
        assertEquals(View.VISIBLE, overview.findViewById(R.id.gallery_overview_tour).getVisibility());
        TextView art = overview.findViewById(R.id.gallery_overview_art).findViewById(R.id.text_gallery_overview_title);
        assertEquals("Art", art.getText().toString());
        ListView drawer = overview.findViewById(R.id.navList);
        // With tours, the drawer's first entry is "Audio tours".
        assertEquals("Audio tours", drawer.getAdapter().getItem(0));

        // Liverpool has no tours: the tile is GONE and the drawer starts with "Art", so drawer
        // positions shift by one between the two kinds of gallery.
        GalleryOverviewActivity liverpool = pick("Tate Liverpool");
        assertEquals(View.GONE, liverpool.findViewById(R.id.gallery_overview_tour).getVisibility());
        drawer = liverpool.findViewById(R.id.navList);
        assertEquals("Art", drawer.getAdapter().getItem(0));
    }

    @Test
    public void drawerOpensEachScreenAndSettingsOpensTheDialog() throws Exception {
        GalleryOverviewActivity overview = pick("Tate Britain");
        ListView drawer = overview.findViewById(R.id.navList);
        // The expected target of each drawer entry, by position, for a gallery with tours. null
        // marks the settings entry, which opens a dialog instead of starting an activity.
        Class<?>[] screens = {TourListActivity.class, ShowListActivity.class, EventListActivity.class,
                BreakListActivity.class, MapsSideViewActivity.class, ArtistsActivity.class,
                GalleryPickerActivity.class, null, AboutAppActivity.class};
        // GPS is switched off on the shadow location manager, so the settings dialog offers "Turn
        // location on".
        android.location.LocationManager location = (android.location.LocationManager) overview.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        for (int i = 0; i < screens.length; i++) {
            // Reopens the drawer whenever an earlier pick has left it hidden.
            if (!drawer.isShown()) {
                // The toolbar's menu button opens the drawer.
                android.view.ViewGroup toolbar = overview.getmToolbar();
                // The menu button is found by type: every ImageButton child of the toolbar is
                // tapped.
                for (int c = 0; c < toolbar.getChildCount(); c++) {
                    if (toolbar.getChildAt(c) instanceof android.widget.ImageButton) {
                        tap(toolbar.getChildAt(c));
                    }
                }
                AppTesting.drawFrames(overview);
            }
            // The row is found by the adapter's text at position i, and performItemClick gets that
            // same i as both position and id.
            View item = AppTesting.row(drawer, (String) drawer.getAdapter().getItem(i));
            assertTrue(item.isShown());
            drawer.performItemClick(item, i, i);
            settle();
            // getNextStartedActivity takes the intent off the shadow's queue. Reading it for every
            // entry keeps the queue in step, so the check on the location button below sees only
            // that button's intent.
            Intent started = shadowOf(overview).getNextStartedActivity();
            if (screens[i] == null) {
                SettingsDialogFragment dialog = (SettingsDialogFragment) overview.getSupportFragmentManager()
                        .findFragmentByTag("fragment_settings_dialog");
                android.widget.Button bluetooth = dialog.getView().findViewById(R.id.button_bluetooth);
                assertEquals("Turn Bluetooth on", bluetooth.getText().toString());
                assertEquals("Turn location on", ((TextView) dialog.getView().findViewById(R.id.button_location)).getText().toString());
                tap(bluetooth);
                // The adapter is on right after the tap, but the button's label changes only once
                // the ACTION_STATE_CHANGED broadcast reaches the dialog.
                assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
                // The device tells of the change.
                overview.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
                settle();
                assertEquals("Bluetooth is on", bluetooth.getText().toString());
                tap(dialog.getView().findViewById(R.id.button_location));
                // The location button sends the visitor to the system location settings.
                assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(overview).getNextStartedActivity().getAction());
                tap(dialog.getView().findViewById(R.id.button_close));
                settle();
                // Closing the dialog removes its fragment from the manager.
                assertEquals(null, overview.getSupportFragmentManager().findFragmentByTag("fragment_settings_dialog"));
            } else {
                // Every other entry starts the activity class listed at its position.
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void aboutShowsItsBodyPrivacyLinkAndCredits() throws Exception {
        // The about screen is launched directly, after going through the picker once as a visitor
        // would.
        pick("Tate Britain");
        AboutAppActivity about = launch(AboutAppActivity.class, new Intent());
        assertEquals("A visitor's guide to the four galleries: what is on, where it is, and audio tours.",
                ((TextView) about.findViewById(R.id.text_about_body)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.button_about_privacy).getVisibility());
        assertEquals("Credits", ((TextView) about.findViewById(R.id.text_about_credits)).getText().toString());
        tap(about.findViewById(R.id.button_about_privacy));
        // The privacy button starts an intent whose data is the privacy page URL served by the
        // content server.
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("/files/privacy.html"));
        assertEquals("about", screenName());
    }

    @Test
    public void withTheContentServerDownTheErrorAndRetryShow() throws Exception {
        pick("Tate Britain");
        // The content server is down only while the overview launches; finally brings it back.
        stubs.ReplacementServers.content().setDown(true);
        try {
            GalleryOverviewActivity overview = launch(GalleryOverviewActivity.class, new Intent());
            assertEquals(View.VISIBLE, overview.findViewById(R.id.text_connection_error).getVisibility());
            assertEquals(View.VISIBLE, overview.findViewById(R.id.text_retry_connection).getVisibility());
            // On failure the error and retry texts show, and the whole drawer layout is hidden.
            assertEquals(View.GONE, overview.findViewById(R.id.drawer_layout).getVisibility());
        } finally {
            stubs.ReplacementServers.content().setDown(false);
        }
    }

    @Test
    public void theSdkStartsAgainAfterAFailedStart() throws Exception {
        org.dormedex.tateapp.TateApplication app = (org.dormedex.tateapp.TateApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // A CopyOnWriteArrayList is used because the callbacks may add to the list while idleUntil
        // is reading it.
        final java.util.List<Boolean> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        // With the map cloud down, the first SDK start fails. It is brought back before the second
        // wait, so that one can succeed.
        stubs.ReplacementServers.mapCloud().setDown(true);
        try {
            app.waitForSDKInitialization((success, e) -> results.add(success));
            AppTesting.idleUntil(() -> results.size() == 1);
        } finally {
            stubs.ReplacementServers.mapCloud().setDown(false);
        }
        // Waiting again after a failure starts a new attempt instead of repeating the first
        // result, so results end as [false, true].
        app.waitForSDKInitialization((success, e) -> results.add(success));
        AppTesting.idleUntil(() -> results.size() == 2);
        assertEquals(java.util.Arrays.asList(false, true), results);
    }

    @Test
    public void screensLeftWhileLoadingLoadWhenTheVisitorComesBack() throws Exception {
        GalleryPickerActivity picker = launch(GalleryPickerActivity.class, new Intent());
        ViewPager pager = picker.findViewById(R.id.view_pager);
        View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        tap(page.findViewById(R.id.text_visit_gallery_label));
        // leftWhileLoading hands back the overview after it was left during its load. The checks
        // that follow show the load still finished on return: the spinner is gone and the Art tile
        // has its title.
        GalleryOverviewActivity overview = AppTesting.leftWhileLoading(GalleryOverviewActivity.class, shadowOf(picker).getNextStartedActivity());
        assertTrue(!overview.findViewById(R.id.progress_spinner).isShown());
        assertEquals("Art", ((TextView) overview.findViewById(R.id.gallery_overview_art).findViewById(R.id.text_gallery_overview_title)).getText().toString());

        AboutAppActivity about = AppTesting.leftWhileLoading(AboutAppActivity.class, new Intent());
        assertEquals(View.VISIBLE, about.findViewById(R.id.button_about_privacy).getVisibility());
    }
}
