/*
 * A serializable room record for a show or tour, holding text, a location, a lead image, audio,
 * artworks and space codes, each returned as stored. The slug is derived from the title, and rooms
 * order by comparing titles.
 */
package org.dormedex.tateapp.models.art;

import java.io.Serializable;
import java.util.ArrayList;

import org.dormedex.tateapp.models.Audio;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.utils.Text;

/**
 * A room of a show or a tour, with its audio and artworks. Rooms sort by title.
 */
public class Room implements Serializable, Comparable<Room> {

    private Integer id;
    private String title;
    private String summary;
    private String description;
    private String locationName;
    private LeadImage leadImage;
    private ArrayList<Audio> audio;
    private ArrayList<Artwork> artworks;
    private ArrayList<String> spaces;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Recomputed from getTitle() on each call, the same way Artist and Artwork build theirs.
     */
    public String getSlug() {
        return Text.makeSlug(getTitle());
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getLocationName() {
        return locationName;
    }

    public LeadImage getLeadImage() {
        return leadImage;
    }

    public ArrayList<Audio> getAudio() {
        return audio;
    }

    public ArrayList<Artwork> getArtworks() {
        return artworks;
    }

    public ArrayList<String> getSpaces() {
        return spaces;
    }

    @Override
    public int compareTo(Room other) {
        // String.valueOf turns a null title into the text "null", so the comparison never throws
        // on it. Such a room sorts after "Room 3", because lowercase 'n' comes after uppercase 'R'
        // in character order.
        return String.valueOf(title).compareTo(String.valueOf(other.title));
    }
}
