/*
 * Robolectric tests of the app's content client against the replacement content server: galleries
 * with opening hours, spaces, a gallery's overview, single items and the items they link to, and
 * failure cases. AppTesting.get and AppTesting.call wrap the callback-style methods of content().
 * get is used where the request must succeed and yields its value. call yields whatever came back,
 * a value or an exception, so the tests check it with instanceof or cast it.
 */
package org.dormedex.tateapp.client;

import static org.dormedex.tateapp.AppTesting.call;
import static org.dormedex.tateapp.AppTesting.content;
import static org.dormedex.tateapp.AppTesting.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.dormedex.tateapp.AppTesting;
import org.dormedex.tateapp.models.About;
import org.dormedex.tateapp.models.ArtistReference;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.GalleryOverview;
import org.dormedex.tateapp.models.Space;
import org.dormedex.tateapp.models.activity.ActivityEvent;
import org.dormedex.tateapp.models.art.ArtOverviewSection;
import org.dormedex.tateapp.models.art.Artist;
import org.dormedex.tateapp.models.art.Artwork;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.models.art.Show;
import org.dormedex.tateapp.models.breaks.Venue;
import org.dormedex.tateapp.models.tour.Tour;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class TateContentProviderTest {
    @Before
    public void start() throws Exception {
        AppTesting.start();
    }

    @Test
    public void galleriesCarryTodaysOpeningHoursAndSpacesTheirGallery() throws Exception {
        ArrayList<Gallery> galleries = get(content()::getGalleriesWithOpeningHours);
        // Four galleries, with Britain first.
        assertEquals(4, galleries.size());
        assertEquals("britain", galleries.get(0).getSlug());
        assertNotNull(galleries.get(0).getOpeningHours());
        // openingHoursString needs a Context. Only a non-empty result is checked, because the
        // hours depend on today.
        assertFalse(galleries.get(0).openingHoursString(RuntimeEnvironment.getApplication()).isEmpty());
        @SuppressWarnings("unchecked")
        Map<String, Space> spaces = (Map<String, Space>) call(content()::getSpaces);
        assertEquals("modern", spaces.get("M3.1").getGalleryObj().getSlug());
        assertEquals("W", spaces.get("M3.1").getWing());
        // Levels can be negative: L-1.H is on level -1.
        assertEquals(Integer.valueOf(-1), spaces.get("L-1.H").getLevel());
    }

    @Test
    public void overviewGivesOpenShowsTodaysEventsInOrderAndVenues() throws Exception {
        GalleryOverview overview = get(c -> content().getGalleryOverview("britain", c));
        assertTrue(overview.hasTourData());
        List<ArtOverviewSection> sections = overview.getArtOverview().getSections();
        assertEquals(1, sections.get(0).getOpenShows().size());
        assertEquals("Colour and Light", sections.get(0).getOpenShows().get(0).getTitle());
        // Drops events that were missed or fall after today, then sorts the rest by next opening,
        // which gives the order checked below.
        ArrayList<ActivityEvent> today = ActivityEvent.excludeMissedAndAfterToday(overview.getActivityOverview().getEvents());
        ActivityEvent.orderByNextOpen(today);
        List<String> titles = new ArrayList<>();
        for (ActivityEvent event : today) {
            titles.add(event.getTitle());
        }
        assertEquals(java.util.Arrays.asList("Gallery Talk", "Evening Lecture", "Drawing Day"), titles);
        Venue venue = get(c -> content().getVenue("britain", 1301, c));
        assertEquals("Members Room", venue.getTitle());
    }

    @Test
    public void itemsAreFoundAndJoined() throws Exception {
        Show show = get(c -> content().getShow("modern", 2100, c));
        // A show joins its rooms and its ticket desk spaces.
        assertEquals(2, show.getRooms().size());
        assertEquals("M0.H", show.getTicketDeskSpaces().get(0));
        ActivityEvent event = get(c -> content().getEvent("modern", 2203, c));
        // An event carries its related events, resolved to full objects with titles.
        assertEquals("Gallery Talk", event.getRelatedActivityEvents().get(0).getTitle());
        Room room = get(c -> content().getRoom("modern", 2011, c));
        assertEquals(2, room.getArtworks().size());
        assertEquals("Welcome to room M1.1", room.getAudio().get(0).getTitle());
        Artwork artwork = get(c -> content().getArtwork("MW2", c));
        assertEquals("Basil Brook", artwork.getArtists().get(0).getName());
        Artist artist = get(c -> content().getArtist("modern", "2001", c));
        // The lifetime string uses an en dash between the years.
        assertEquals("1901–1979", artist.getLifetime());
        assertEquals(2, artist.getWorks().size());
        ArrayList<ArtistReference> artists = get(c -> content().getArtists("modern", c));
        // The works count is an Integer, so it is compared with Integer.valueOf.
        assertEquals(Integer.valueOf(2), artists.get(0).getWorksCount());
        Tour tour = get(c -> content().getTour(1401, c));
        assertEquals(6, tour.getStops().size());
        assertEquals("Written by", tour.getCredits().get(0).getCreditType());
        About about = get(content()::getAbout);
        assertTrue(about.getPrivacyPolicyUrl().endsWith("/files/privacy.html"));
    }

    @Test
    public void aServerThatIsDownEndsInFailure() throws Exception {
        ReplacementServers.content().setDown(true);
        try {
            // With the server down, the request ends in an IOException instead of a value.
            assertTrue(call(content()::getAbout) instanceof IOException);
        } finally {
            ReplacementServers.content().setDown(false);
        }
    }

    @Test
    public void anAnswerWithAnErrorStatusEndsInFailure() throws Exception {
        // A gallery has been picked, so the overview would update it.
        org.dormedex.tateapp.utils.GalleryHelper.setCurrentGallery(get(content()::getGalleries).get(0), RuntimeEnvironment.getApplication());
        // The unknown slug "nowhere" gets an error status, which comes back as a
        // retrofit2.HttpException for the overview, breaks and artists alike. The explicit type
        // argument on call is needed because the lambda alone does not fix the result type.
        assertTrue(AppTesting.<GalleryOverview>call(c -> content().getGalleryOverview("nowhere", c)) instanceof retrofit2.HttpException);
        assertTrue(AppTesting.<org.dormedex.tateapp.models.breaks.BreakOverview>call(c -> content().getBreakOverview("nowhere", c)) instanceof retrofit2.HttpException);
        assertTrue(AppTesting.<ArrayList<ArtistReference>>call(c -> content().getArtists("nowhere", c)) instanceof retrofit2.HttpException);
    }
}
