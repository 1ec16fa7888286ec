/*
 * Robolectric tests that walk the art screens: from a gallery overview to the show list, a show,
 * its rooms and their audio, and an artwork, and from the artist index to an artist and their
 * works. Each test starts with AppTesting.start() and picks a gallery through ShellTest.pick. Taps
 * only record the next intent, so AppTesting.next creates the activity a tap started, and the
 * assertions read its visible texts. Map links are checked through the "spaces_code" string list
 * each "take me there" intent carries. The last test goes down the same paths, with each screen
 * handed to AppTesting.leftWhileLoading.
 */
package org.dormedex.tateapp.activities;

import static org.dormedex.tateapp.AppTesting.find;
import static org.dormedex.tateapp.AppTesting.launch;
import static org.dormedex.tateapp.AppTesting.next;
import static org.dormedex.tateapp.AppTesting.row;
import static org.dormedex.tateapp.AppTesting.settle;
import static org.dormedex.tateapp.AppTesting.tap;
import static org.dormedex.tateapp.AppTesting.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ArtTest {
    @Before
    public void start() throws Exception {
        AppTesting.start();
        // The shadow media player only plays data sources it has been told about. This registers
        // the content stub's audio file as a 60000 ms track with a preparation delay of 0, so the
        // room's play button gets a player. The URL is built from the stub's base URL, the same
        // way as the exception registered later in the first test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stubs.ReplacementServers.content().baseUrl() + "/files/audio.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void openShowsListBySectionAndAShowLeadsToRoomsAndArtworks() throws Exception {
        // ShellTest.pick returns the chosen gallery's overview, the starting screen of each path.
        GalleryOverviewActivity overview = ShellTest.pick("Tate Britain");
        tap(overview.findViewById(R.id.gallery_overview_art));
        ShowListActivity shows = next(overview, ShowListActivity.class);
        ListView list = shows.findViewById(android.R.id.list);
        List<String> rows = AppTesting.rowTexts(list);
        // containsAll checks that section headings and entries are all present without fixing
        // their order. The message prints every row when it fails.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Exhibitions", "Colour and Light", "Free displays", "The Collection")));
        // The stub content has a show named "Last Season", and the list must leave it out.
        assertFalse(rows.contains("Last Season"));
        tap(shows.findViewById(R.id.section_button));
        // Only the class of the started intent is checked; the artist screen is not created here.
        assertEquals(ArtistsActivity.class.getName(), shadowOf(shows).getNextStartedActivity().getComponent().getClassName());

        tap(row(list, "Colour and Light"));
        ShowDetailActivity show = next(shows, ShowDetailActivity.class);
        List<String> showTexts = texts(show.findViewById(R.id.fragment_container));
        assertTrue(showTexts.toString(), showTexts.containsAll(Arrays.asList("Colour and Light", "£16", "Members go free",
                "In these rooms", "Partners", "Light Partners")));
        // The show has no supporters: no heading for them.
        assertFalse(showTexts.toString(), showTexts.contains("Supporters"));
        // The rooms must follow the show's order, so B1.1 comes before B1.2.
        assertTrue(showTexts.toString(), showTexts.indexOf("Room B1.1") < showTexts.indexOf("Room B1.2"));
        tap(show.findViewById(R.id.text_take_me_there));
        Intent map = shadowOf(show).getNextStartedActivity();
        // "Take me there" passes every room of the show, in order, for the map to mark. The ticket
        // desk link below passes a single code.
        assertEquals(Arrays.asList("B1.1", "B1.2"), map.getStringArrayListExtra("spaces_code"));
        tap(show.findViewById(R.id.text_ticket_desk));
        assertEquals(Arrays.asList("B0.H"), shadowOf(show).getNextStartedActivity().getStringArrayListExtra("spaces_code"));

        // AppTesting.click picks the grid item by its text, here a room tile.
        AppTesting.click(show.findViewById(R.id.grid_container), "Room B1.1");
        RoomDetailActivity room = next(show, RoomDetailActivity.class);
        View roomView = room.findViewById(R.id.fragment_container);
        assertTrue(texts(roomView).containsAll(Arrays.asList("Room B1.1", "Welcome to room B1.1", "Study No. 1 1950", "Study No. 2 1957")));
        android.widget.ImageButton toggle = roomView.findViewById(R.id.button_audio_toggle);
        tap(toggle);
        // settle runs the pending work so the player can finish preparing before isPlaying is
        // read.
        settle();
        assertTrue(player(room).isPlaying());
        // The toggle's icon is checked by the resource it was created from: pause while playing,
        // play otherwise.
        assertEquals(R.mipmap.ic_pause_black_36dp, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        tap(toggle);
        // Stopping leaves the fragment without a player, and player() returns null.
        assertEquals(null, player(room));
        assertEquals(R.mipmap.ic_play_arrow_black_36dp, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // A track that cannot be had leaves the button offering play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stubs.ReplacementServers.content().baseUrl() + "/files/audio.wav"),
                new java.io.IOException("unreachable"));
        // From now on, setting this data source throws IOException. After the tap there is still
        // no player, and the icon stays on play.
        tap(toggle);
        assertEquals(null, player(room));
        assertEquals(R.mipmap.ic_play_arrow_black_36dp, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        tap(roomView.findViewById(R.id.text_about_this_room));
        // "About this room" opens a second RoomDetailActivity with the room's longer text.
        RoomDetailActivity about = next(room, RoomDetailActivity.class);
        assertTrue(texts(about.findViewById(R.id.fragment_container)).contains("About room B1.1: how the works came together."));

        // The artwork is picked from the first room screen, which stays on the activity stack
        // below the about screen.
        AppTesting.click(roomView.findViewById(R.id.grid_container), "Study No. 2 1957");
        ArtworkDetailActivity artwork = next(room, ArtworkDetailActivity.class);
        List<String> details = texts(artwork.findViewById(R.id.fragment_container));
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Study No. 2", "1957", "Basil Brook", "Oil paint on canvas", "1000 × 800 mm")));
        tap(artwork.findViewById(R.id.text_take_me_there));
        // An artwork's map link passes only its own room.
        assertEquals(Arrays.asList("B1.1"), shadowOf(artwork).getNextStartedActivity().getStringArrayListExtra("spaces_code"));
    }

    /**
     * Reads the audio player from the fragment in fragment_container by reflection. The private
     * field "mAudioPlayer" is declared on BaseAudioFragment, so the field is looked up on that
     * class rather than on the fragment's own class. The result is null while no player is held.
     */
    private static MediaPlayer player(RoomDetailActivity room) throws Exception {
        Object fragment = room.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        java.lang.reflect.Field field = org.dormedex.tateapp.fragments.BaseAudioFragment.class.getDeclaredField("mAudioPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(fragment);
    }

    @Test
    public void artistsAreGroupedByLetterAndAnArtistShowsTheirWorks() throws Exception {
        ShellTest.pick("Tate Modern");
        // The artist screen is launched directly with an empty intent, so its data comes from the
        // gallery just picked.
        ArtistsActivity artists = launch(ArtistsActivity.class, new Intent());
        ListView list = artists.findViewById(android.R.id.list);
        // rowTexts flattens each row's texts. Letter headers come between artists, and each artist
        // row holds the name and then the count of works in brackets: Ada Ashby has 2.
        assertEquals(Arrays.asList("A", "Ada Ashby", "(2)", "B", "Basil Brook", "(1)", "C", "Clara Cole", "(1)"), AppTesting.rowTexts(list));
        android.widget.LinearLayout index = artists.findViewById(R.id.side_index);
        tap(find(index, "C"));
        // The rows are A(0), Ada Ashby(1), B(2), Basil Brook(3), C(4), so the C index button
        // selects position 4, the C header.
        assertEquals(4, list.getSelectedItemPosition());
        tap(row(list, "Ada Ashby"));
        ArtistDetailActivity artist = next(artists, ArtistDetailActivity.class);
        List<String> texts = texts(artist.findViewById(R.id.fragment_container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1901–1979", "Study No. 1 1950", "Study No. 4 1971")));
        AppTesting.click(artist.findViewById(R.id.grid_container), "Study No. 4 1971");
        ArtworkDetailActivity artwork = next(artist, ArtworkDetailActivity.class);
        assertTrue(texts(artwork.findViewById(R.id.fragment_container)).contains("Study No. 4"));
    }

    @Test
    public void screensLeftWhileLoadingLoadWhenTheVisitorComesBack() throws Exception {
        GalleryOverviewActivity overview = ShellTest.pick("Tate Britain");
        tap(overview.findViewById(R.id.gallery_overview_art));
        // leftWhileLoading is given the screen's class and the intent the tap started, and returns
        // that screen. The text checks that follow show it has loaded.
        ShowListActivity shows = AppTesting.leftWhileLoading(ShowListActivity.class, shadowOf(overview).getNextStartedActivity());
        tap(row((ListView) shows.findViewById(android.R.id.list), "Colour and Light"));
        ShowDetailActivity show = AppTesting.leftWhileLoading(ShowDetailActivity.class, shadowOf(shows).getNextStartedActivity());
        AppTesting.click(show.findViewById(R.id.grid_container), "Room B1.1");
        RoomDetailActivity room = AppTesting.leftWhileLoading(RoomDetailActivity.class, shadowOf(show).getNextStartedActivity());
        // On this path the room's grid is found inside its fragment container.
        AppTesting.click(room.findViewById(R.id.fragment_container).findViewById(R.id.grid_container), "Study No. 2 1957");
        ArtworkDetailActivity artwork = AppTesting.leftWhileLoading(ArtworkDetailActivity.class, shadowOf(room).getNextStartedActivity());
        assertTrue(texts(artwork.findViewById(R.id.fragment_container)).contains("Oil paint on canvas"));

        // Artists are checked on the second gallery, as in the artist test above.
        ShellTest.pick("Tate Modern");
        ArtistsActivity artists = AppTesting.leftWhileLoading(ArtistsActivity.class, new Intent());
        tap(row((ListView) artists.findViewById(android.R.id.list), "Ada Ashby"));
        ArtistDetailActivity artist = AppTesting.leftWhileLoading(ArtistDetailActivity.class, shadowOf(artists).getNextStartedActivity());
        assertTrue(texts(artist.findViewById(R.id.fragment_container)).contains("1901–1979"));
    }
}
