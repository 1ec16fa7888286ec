/*
 * A full artwork record that extends the summary with descriptive text, a location, a show title,
 * audio tracks and space codes. Every getter returns its field as deserialized, except getSlug,
 * which is derived from the title held in ArtworkSummary.
 */
package org.dormedex.tateapp.models.art;

import java.util.ArrayList;

import org.dormedex.tateapp.models.Audio;
import org.dormedex.tateapp.utils.Text;

/**
 * An artwork with its details, audio and the spaces where it hangs.
 */
public class Artwork extends ArtworkSummary {

    private String roomTitle;
    private String summary;
    private String medium;
    private String dimensions;
    private String acquisition;
    private String copyright;
    private String locationName;
    private String showTitle;
    private ArrayList<Audio> audio;
    /**
     * Space codes are kept as plain strings, the same form as the spaces list in Room.
     */
    private ArrayList<String> spaces;

    /**
     * Built from the inherited title on every call rather than stored with the other fields.
     */
    public String getSlug() {
        return Text.makeSlug(getTitle());
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getMedium() {
        return medium;
    }

    public String getDimensions() {
        return dimensions;
    }

    public String getAcquisition() {
        return acquisition;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getShowTitle() {
        return showTitle;
    }

    public ArrayList<Audio> getAudio() {
        return audio;
    }

    public ArrayList<String> getSpaces() {
        return spaces;
    }
}
