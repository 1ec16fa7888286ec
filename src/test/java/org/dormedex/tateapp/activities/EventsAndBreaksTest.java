package org.dormedex.tateapp.activities;

import static org.dormedex.tateapp.AppTesting.click;
import static org.dormedex.tateapp.AppTesting.next;
import static org.dormedex.tateapp.AppTesting.row;
import static org.dormedex.tateapp.AppTesting.rowTexts;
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
        overview.findViewById(R.id.gallery_overview_activity).performClick();
        EventListActivity events = next(overview, EventListActivity.class);
        List<String> rows = rowTexts((ListView) events.findViewById(android.R.id.list));
        assertTrue(rows.toString(), rows.indexOf("Gallery Talk") < rows.indexOf("Evening Lecture"));
        assertTrue(rows.toString(), rows.indexOf("Evening Lecture") < rows.indexOf("Drawing Day"));
        assertFalse(rows.contains("Yesterday's Tour") || rows.contains("Next Week's Film"));

        row((ListView) events.findViewById(android.R.id.list), "Evening Lecture").performClick();
        EventDetailActivity event = next(events, EventDetailActivity.class);
        View page = event.findViewById(R.id.fragment_container);
        List<String> details = texts(page);
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Evening Lecture", "£8", "lecture", "Gallery Talk")));
        page.findViewById(R.id.text_take_me_there).performClick();
        assertEquals(Arrays.asList("B0.H"), shadowOf(event).getNextStartedActivity().getStringArrayListExtra("spaces_code"));
        click(page.findViewById(R.id.layout_related_activities), "Gallery Talk");
        EventDetailActivity related = next(event, EventDetailActivity.class);
        assertTrue(texts(related.findViewById(R.id.fragment_container)).contains("Gallery Talk"));
    }

    @Test
    public void withNoEventsTodayTheListSaysSo() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate St Ives");
        overview.findViewById(R.id.gallery_overview_activity).performClick();
        EventListActivity events = next(overview, EventListActivity.class);
        assertEquals("There are no events today", ((android.widget.TextView) events.findViewById(R.id.default_title)).getText().toString());
        assertEquals(View.VISIBLE, events.findViewById(R.id.default_text).getVisibility());
    }

    @Test
    public void placesForABreakBySectionAndAVenueWithTodaysHours() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Modern");
        overview.findViewById(R.id.gallery_overview_break).performClick();
        BreakListActivity breaks = next(overview, BreakListActivity.class);
        ListView list = breaks.findViewById(android.R.id.list);
        List<String> rows = rowTexts(list);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Eat and drink", "The Café", "Members", "Members Room")));
        row(list, "Members Room").performClick();
        VenueDetailActivity venue = next(breaks, VenueDetailActivity.class);
        View page = venue.findViewById(R.id.fragment_container);
        List<String> details = texts(page);
        assertTrue(details.toString(), details.contains("Members only"));
        page.findViewById(R.id.text_take_me_there).performClick();
        assertEquals(Arrays.asList("M1.H"), shadowOf(venue).getNextStartedActivity().getStringArrayListExtra("spaces_code"));

        row(list, "The Café").performClick();
        VenueDetailActivity cafe = next(breaks, VenueDetailActivity.class);
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.sponsor_footer).getVisibility());
    }
}
