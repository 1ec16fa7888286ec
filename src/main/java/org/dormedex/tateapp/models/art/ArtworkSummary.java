package org.dormedex.tateapp.models.art;

import java.io.Serializable;
import java.util.ArrayList;

import org.dormedex.tateapp.models.LeadImage;

/**
 * What an artist's list of works shows of an artwork.
 */
public class ArtworkSummary implements Serializable {

    private String id;
    private String title;
    private String dateText;
    private LeadImage image;
    private ArrayList<Artist> artists;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDateText() {
        return dateText;
    }

    /**
     * The date, or "" when there is none.
     */
    public String getDateTextString() {
        return dateText == null ? "" : dateText;
    }

    public LeadImage getImage() {
        return image;
    }

    public ArrayList<Artist> getArtists() {
        return artists;
    }
}
