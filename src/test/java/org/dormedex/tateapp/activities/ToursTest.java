/*
 * Robolectric tests of the audio tour flow for Tate Britain: the tour cards, the route schematic,
 * taking a tour stop by stop with the docked audio player, minimising and resuming the tour, and
 * its end page. Before each test the app starts and the shadow media player is given a length for
 * the tour audio file, so playback can run without a real file. tours() reaches the tour list
 * through ShellTest.pick and the overview's tour tile; startTour() goes on through Explore and the
 * schematic's start button. Tests that take the content server down or hold its answers restore it
 * in a finally block.
 */
package org.dormedex.tateapp.activities;

import static org.dormedex.tateapp.AppTesting.next;
import static org.dormedex.tateapp.AppTesting.settle;
import static org.dormedex.tateapp.AppTesting.tap;
import static org.dormedex.tateapp.AppTesting.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import java.util.List;
import org.dormedex.tateapp.AppTesting;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.utils.CustomViewPager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToursTest {
    @Before
    public void start() throws Exception {
        AppTesting.start();
        // MediaInfo(60000, 0) gives the audio at this URL on the replacement content server a
        // length of 60,000 ms and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                stubs.ReplacementServers.content().baseUrl() + "/files/audio.wav"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Also used by other tests in the package. Returns the tour list opened from Tate Britain's
     * tour tile.
     */
    static TourListActivity tours() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Britain");
        tap(overview.findViewById(R.id.gallery_overview_tour));
        return next(overview, TourListActivity.class);
    }

    /** Opens the first tour's route and starts the tour from it. */
    private static TourListActivity startTour() throws Exception {
        TourListActivity list = tours();
        tap(list.findViewById(R.id.tour_explore));
        settle();
        // The SCHEMATIC_TAG fragment holds the route shown by Explore, and its fab_start_end
        // button starts the tour.
        tap(list.getSupportFragmentManager().findFragmentByTag("SCHEMATIC_TAG").getView().findViewById(R.id.fab_start_end));
        settle();
        return list;
    }

    private static String shownTour(TourListActivity list) {
        CustomViewPager pager = list.findViewById(R.id.tour_list_pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The first text under the current card's title view is taken as the tour's name.
        return texts(page.getView().findViewById(R.id.title)).get(0);
    }

    @Test
    public void tourCardsGoRoundWithTheirDotsAndExploreShowsTheRoute() throws Exception {
        // Bluetooth is on for the beacon advertisements at the end of the test.
        AppTesting.bluetoothOn();
        TourListActivity list = tours();
        CustomViewPager pager = list.findViewById(R.id.tour_list_pager);
        TabLayout dots = list.findViewById(R.id.tour_list_pager_dots);
        // Two tours, so two dots.
        assertEquals(2, dots.getTabCount());
        assertEquals("Highlights Tour 1", shownTour(list));
        assertEquals(0, dots.getSelectedTabPosition());
        // The card's title is on the first screen, below its image.
        AppTesting.drawFrames(list);
        Fragment card = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // getGlobalVisibleRect returns true only when part of the title lies on screen after the
        // frames have been drawn.
        assertTrue(card.getView().findViewById(R.id.title).getGlobalVisibleRect(new android.graphics.Rect()));
        // Three steps forward from tour 1 give 2, 1, 2, so the pager wraps past the last card. The
        // selected dot follows the tour (0 for tour 1, 1 for tour 2) even though the pager
        // position keeps rising.
        String[] expected = {"Highlights Tour 2", "Highlights Tour 1", "Highlights Tour 2"};
        for (String tour : expected) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            settle();
            assertEquals(tour, shownTour(list));
            assertEquals(tour.endsWith("1") ? 0 : 1, dots.getSelectedTabPosition());
        }
        // Stepping back also lands on tour 1.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        settle();
        assertEquals("Highlights Tour 1", shownTour(list));
        assertEquals(0, dots.getSelectedTabPosition());

        tap(list.findViewById(R.id.tour_explore));
        settle();
        List<String> route = texts(list.findViewById(R.id.schematic_container));
        // The route lists its start, room, stops and start button, with the room ahead of its
        // first stop.
        assertTrue(route.toString(), route.containsAll(java.util.Arrays.asList("Start", "Room B1.1", "Study No. 1", "Study No. 2", "Start tour")));
        assertTrue(route.toString(), route.indexOf("Room B1.1") < route.indexOf("Study No. 1"));
        // The visitor is in room B0.1, on level 0.
        for (int i = 0; i < 3; i++) {
            // Advertised three times, with a settle after each, before the route is expected to
            // show the visitor's level.
            AppTesting.advertise(1, 1, -55);
            settle();
        }
        // idleUntil waits for "Level 0" instead of checking once, because the position arrives
        // only after the advertisements have been handled.
        AppTesting.idleUntil(() -> texts(list.findViewById(R.id.schematic_container)).contains("Level 0"));
    }

    private static android.support.v4.view.ViewPager stops(TourListActivity list) {
        return list.findViewById(R.id.stop_list_pager);
    }

    private static List<String> stopTexts(TourListActivity list) {
        android.support.v4.view.ViewPager pager = stops(list);
        // Like shownTour, but for the stop pager: all texts of the stop page at the current
        // position.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return texts(page.getView());
    }

    @Test
    public void takingATourGoesThroughItsStopsAndResumesFromTheMinimisedBar() throws Exception {
        TourListActivity list = startTour();
        // Once the tour has started, its detail fragment is present.
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("TOUR_DETAIL_TAG"));
        // The first stop page is the start instruction, and the docked player holds the
        // "Introduction" audio.
        assertTrue(stopTexts(list).toString(), stopTexts(list).toString().contains("Start in room B1.1, by the door."));
        assertEquals("Introduction", texts(list.findViewById(R.id.tour_audio_title)).get(0));
        // Away from the tour, its start page stops looking for beacons.
        AppTesting.away(list);
        // Reflection on the scanner's private listeners field lets the test check that no Beacons
        // listener stays registered while the tour screen is away.
        java.lang.reflect.Field scanning = com.dalrovex.scanner.MovinBeaconScanner.class.getDeclaredField("listeners");
        scanning.setAccessible(true);
        for (Object listener : (List<?>) scanning.get(com.dalrovex.sdk.MovinSDK.getBeaconScanner())) {
            assertFalse(listener instanceof org.dormedex.tateapp.utils.Beacons);
        }
        AppTesting.back(list);
        // Page 1 is the first real stop, "1 of 4".
        stops(list).setCurrentItem(1);
        settle();
        assertTrue(stopTexts(list).toString(), stopTexts(list).containsAll(java.util.Arrays.asList("1 of 4", "Study No. 1")));
        assertEquals("Study No. 1", texts(list.findViewById(R.id.tour_audio_title)).get(0));
        // The docked player plays the stop's audio and counts down what is left of it.
        tap(list.findViewById(R.id.tour_audio_component));
        settle();
        // The remaining time is read just after playback starts and again after two settles. As
        // mm:ss strings of equal length, string order matches time order (for example "00:38"
        // sorts before "00:39"), so the later value must sort lower.
        String left = texts(list.findViewById(R.id.tour_audio_duration)).get(0);
        settle();
        settle();
        String later = texts(list.findViewById(R.id.tour_audio_duration)).get(0);
        assertTrue(left + " then " + later, !left.equals("00:40") && later.compareTo(left) < 0);
        tap(list.findViewById(R.id.tour_audio_component));
        tap(list.getmToolbar().findViewById(R.id.toolbar_schematic_button));
        settle();
        org.dormedex.tateapp.fragments.TourSchematicFragment sheet = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            // Keeps the last TourSchematicFragment that is visible; if none is visible, sheet
            // stays null and the next line throws.
            sheet = f instanceof org.dormedex.tateapp.fragments.TourSchematicFragment && f.isVisible() ? (org.dormedex.tateapp.fragments.TourSchematicFragment) f : sheet;
        }
        assertTrue(texts(sheet.getView()).contains("Study No. 1"));
        sheet.dismiss();
        settle();

        tap(list.getmToolbar().findViewById(R.id.toolbar_minimise_button));
        settle();
        // Minimising removes the tour detail fragment.
        assertEquals(null, list.getSupportFragmentManager().findFragmentByTag("TOUR_DETAIL_TAG"));
        ShowListActivity other = AppTesting.launch(ShowListActivity.class, new android.content.Intent());
        // Another screen shows the minimised-tour bar naming the tour. Tapping the bar restores
        // the tour at stop page 1, where it was left.
        assertEquals("Return to Highlights Tour 1", texts(other.findViewById(R.id.tour_minimised_text)).get(0));
        tap(other.findViewById(R.id.tour_minimised_text));
        settle();
        android.support.v4.view.ViewPager resumed = other.findViewById(R.id.stop_list_pager);
        assertEquals(1, resumed.getCurrentItem());
        // The restored tour has one docked player.
        int players = 0;
        // Counted over the detail fragment's child fragments: restoring the tour must not add a
        // second TourAudioFragment.
        for (Fragment f : other.getSupportFragmentManager().findFragmentByTag("TOUR_DETAIL_TAG").getChildFragmentManager().getFragments()) {
            players += f instanceof org.dormedex.tateapp.fragments.TourAudioFragment ? 1 : 0;
        }
        assertEquals(1, players);
        tap(other.getmToolbar().findViewById(R.id.toolbar_minimise_button));
        settle();
        // After minimising again, closing from the bar removes the bar and clears the
        // application's current tour.
        tap(other.findViewById(R.id.tour_minimised_close));
        settle();
        assertEquals(null, other.findViewById(R.id.tour_minimised_text));
        assertEquals(null, ((org.dormedex.tateapp.TateApplication) other.getApplication()).getCurrentTour());
    }

    @Test
    public void theEndPageShowsCreditsAndSponsorsAndLeadsOn() throws Exception {
        TourListActivity list = startTour();
        // The last page of the stop pager is the end page.
        stops(list).setCurrentItem(stops(list).getAdapter().getCount() - 1);
        settle();
        // The end page has no audio: the docked player slides out and stays out.
        android.view.animation.Animation slide = list.findViewById(R.id.tour_audio_component).getAnimation();
        // getFillAfter true keeps the player where the slide ends, so it stays out of view.
        assertTrue(slide != null && slide.getFillAfter());
        // Coming back to the tour shows the page the visitor was on.
        AppTesting.away(list);
        AppTesting.back(list);
        List<String> end = stopTexts(list);
        assertTrue(end.toString(), end.containsAll(java.util.Arrays.asList("Written by", "The Learning Team", "A Friend")));
        android.support.v4.view.ViewPager pager = stops(list);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // Done leads to the gallery overview and "go to tours" leads to the tour list. Each
        // started intent is taken off the queue in turn, so the second check sees only the second
        // tap's intent.
        tap(page.findViewById(R.id.done));
        assertEquals(GalleryOverviewActivity.class.getName(), org.robolectric.Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        tap(page.findViewById(R.id.go_to_tours));
        assertEquals(TourListActivity.class.getName(), org.robolectric.Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beforeTheTourHasLoadedTheSchematicButtonWaitsForIt() throws Exception {
        TourListActivity list = tours();
        tap(list.findViewById(R.id.tour_explore));
        settle();
        // hold(true) keeps the server's answers back, so the tour starts and the schematic button
        // is tapped while the tour is still loading. After release and settle the tour loads and
        // the first stop page shows.
        stubs.ReplacementServers.content().hold(true);
        try {
            tap(list.getSupportFragmentManager().findFragmentByTag("SCHEMATIC_TAG").getView().findViewById(R.id.fab_start_end));
            settle();
            tap(list.getmToolbar().findViewById(R.id.toolbar_schematic_button));
        } finally {
            stubs.ReplacementServers.content().hold(false);
        }
        settle();
        assertTrue(stopTexts(list).toString(), stopTexts(list).toString().contains("Start in room B1.1, by the door."));
    }

    @Test
    public void withTheContentServerDownTheTourListSaysThereAreNoTours() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Britain");
        tap(overview.findViewById(R.id.gallery_overview_tour));
        // The server goes down after the tile tap but before next brings up the list, so the
        // list's load fails. The list then hides the spinner and shows the no-tours text.
        stubs.ReplacementServers.content().setDown(true);
        try {
            TourListActivity list = next(overview, TourListActivity.class);
            assertFalse(list.findViewById(R.id.progress_spinner).isShown());
            assertTrue(list.findViewById(R.id.no_tours_text).isShown());
        } finally {
            stubs.ReplacementServers.content().setDown(false);
        }
    }
}
