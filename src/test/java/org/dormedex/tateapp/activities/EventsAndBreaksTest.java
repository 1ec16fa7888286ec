/*
 * Robolectric tests for the events and break screens: today's events in order, an event and its
 * related events, a day with no events, places for a break by section, and a venue with its hours
 * and map link. Each test starts with AppTesting.start(), picks a gallery with ShellTest.pick and
 * taps an overview tile. AppTesting.next then creates the screen the tap started. One test hands
 * each screen to AppTesting.leftWhileLoading instead. Another takes the content stub down while
 * the break list loads, and brings it back up in a finally block so later tests see it working.
 */
package org.dormedex.tateapp.activities;

import static org.dormedex.tateapp.AppTesting.click;
import static org.dormedex.tateapp.AppTesting.next;
import static org.dormedex.tateapp.AppTesting.row;
import static org.dormedex.tateapp.AppTesting.rowTexts;
import static org.dormedex.tateapp.AppTesting.tap;
import static org.dormedex.tateapp.AppTesting.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import java.util.Arrays;
import java.util.List;
import org.dormedex.tateapp.AppTesting;
import org.dormedex.tateapp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsAndBreaksTest {
    @Before
    public void start() throws Exception {
        AppTesting.start();
    }

    @Test
    public void todaysEventsInOrderAndAnEventWithItsRelatedEvents() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Britain");
        tap(overview.findViewById(R.id.gallery_overview_activity));
        EventListActivity events = next(overview, EventListActivity.class);
        // Every text of every row, so titles can be compared by their position.
        List<String> rows = rowTexts((ListView) events.findViewById(android.R.id.list));
        // Events run in time order, which the two comparisons of indexOf check pair by pair.
        assertTrue(rows.toString(), rows.indexOf("Gallery Talk") < rows.indexOf("Evening Lecture"));
        assertTrue(rows.toString(), rows.indexOf("Evening Lecture") < rows.indexOf("Drawing Day"));
        // Events on other days in the stub data must not be listed.
        assertFalse(rows.contains("Yesterday's Tour") || rows.contains("Next Week's Film"));
        // The first event's title is on the first screen, below its image.
        AppTesting.drawFrames(events);
        // getGlobalVisibleRect returns true only if some part of the title lies within the visible
        // screen.
        assertTrue(AppTesting.find(events.findViewById(android.R.id.list), "Gallery Talk").getGlobalVisibleRect(new android.graphics.Rect()));

        tap(row((ListView) events.findViewById(android.R.id.list), "Evening Lecture"));
        EventDetailActivity event = next(events, EventDetailActivity.class);
        View page = event.findViewById(R.id.fragment_container);
        List<String> details = texts(page);
        // The detail page holds the title, the price, the event type and a related event.
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Evening Lecture", "£8", "lecture", "Gallery Talk")));
        tap(page.findViewById(R.id.text_take_me_there));
        // The event's map link passes the single space "B0.H".
        assertEquals(Arrays.asList("B0.H"), shadowOf(event).getNextStartedActivity().getStringArrayListExtra("spaces_code"));
        // Related events are picked by title from their own layout, and each opens a further event
        // detail.
        click(page.findViewById(R.id.layout_related_activities), "Gallery Talk");
        EventDetailActivity related = next(event, EventDetailActivity.class);
        assertTrue(texts(related.findViewById(R.id.fragment_container)).contains("Gallery Talk"));
    }

    @Test
    public void withNoEventsTodayTheListSaysSo() throws Exception {
        // In the stub data this gallery has no events today.
        GalleryOverviewActivity overview = ShellTest.pick("Tate St Ives");
        tap(overview.findViewById(R.id.gallery_overview_activity));
        EventListActivity events = next(overview, EventListActivity.class);
        // The list draws its header, with the title and the "no events" texts.
        assertEquals(Arrays.asList("What's on today", "There are no events today", "See what else there is to do in the gallery."),
                texts(events.findViewById(android.R.id.list)).subList(0, 3));
        // isShown is true only if the view and all of its ancestors are visible, so the
        // empty-state texts must really be on screen.
        assertTrue(events.findViewById(R.id.default_title).isShown() && events.findViewById(R.id.default_text).isShown());
    }

    @Test
    public void placesForABreakBySectionAndAVenueWithTodaysHours() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Modern");
        tap(overview.findViewById(R.id.gallery_overview_break));
        BreakListActivity breaks = next(overview, BreakListActivity.class);
        ListView list = breaks.findViewById(android.R.id.list);
        List<String> rows = rowTexts(list);
        // Section headings ("Eat and drink", "Members") and venues appear as rows of the one list.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Eat and drink", "The Café", "Members", "Members Room")));
        tap(row(list, "Members Room"));
        VenueDetailActivity venue = next(breaks, VenueDetailActivity.class);
        View page = venue.findViewById(R.id.fragment_container);
        List<String> details = texts(page);
        // This venue's page marks it as "Members only".
        assertTrue(details.toString(), details.contains("Members only"));
        tap(page.findViewById(R.id.text_take_me_there));
        // The venue's map link passes its own space code.
        assertEquals(Arrays.asList("M1.H"), shadowOf(venue).getNextStartedActivity().getStringArrayListExtra("spaces_code"));

        // The list screen stays as it was, so a second venue can be tapped from it.
        tap(row(list, "The Café"));
        VenueDetailActivity cafe = next(breaks, VenueDetailActivity.class);
        // The café has a sponsor, so its page shows the sponsor footer.
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.sponsor_footer).getVisibility());
    }

    @Test
    public void screensLeftWhileLoadingLoadWhenTheVisitorComesBack() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Britain");
        tap(overview.findViewById(R.id.gallery_overview_activity));
        EventListActivity events = AppTesting.leftWhileLoading(EventListActivity.class, shadowOf(overview).getNextStartedActivity());
        tap(row((ListView) events.findViewById(android.R.id.list), "Evening Lecture"));
        EventDetailActivity event = AppTesting.leftWhileLoading(EventDetailActivity.class, shadowOf(events).getNextStartedActivity());
        assertTrue(texts(event.findViewById(R.id.fragment_container)).contains("£8"));

        // pick returns the new gallery's overview, and the break list is opened from it.
        overview = ShellTest.pick("Tate Modern");
        tap(overview.findViewById(R.id.gallery_overview_break));
        BreakListActivity breaks = AppTesting.leftWhileLoading(BreakListActivity.class, shadowOf(overview).getNextStartedActivity());
        tap(row((ListView) breaks.findViewById(android.R.id.list), "Members Room"));
        VenueDetailActivity venue = AppTesting.leftWhileLoading(VenueDetailActivity.class, shadowOf(breaks).getNextStartedActivity());
        assertTrue(texts(venue.findViewById(R.id.fragment_container)).contains("Members only"));
    }

    @Test
    public void withTheContentServerDownTheBreakListStopsLoading() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Modern");
        tap(overview.findViewById(R.id.gallery_overview_break));
        // The tap has only recorded the intent. The stub goes down before next creates the list,
        // so the list's load meets a down server.
        stubs.ReplacementServers.content().setDown(true);
        try {
            BreakListActivity breaks = next(overview, BreakListActivity.class);
            // After the failed load the spinner must be hidden rather than left spinning.
            assertFalse(breaks.findViewById(R.id.progress_spinner).isShown());
        } finally {
            // The stub server is shared by the tests, so it is brought back up even if the
            // assertion fails.
            stubs.ReplacementServers.content().setDown(false);
        }
    }
}
