/*
 * Holds the texts and image of a tour point of interest, with slug forms of its surtitle and
 * title.
 */
package org.dormedex.tateapp.models.tour;

import java.io.Serializable;

import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.utils.Text;

public class PointOfInterest implements Serializable {

    private String surtitle;
    private String title;
    private String subtitle;
    private LeadImage image;

    public String getSurtitle() {
        return surtitle;
    }
    public void setSurtitle(String surtitle) {
        this.surtitle = surtitle;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public LeadImage getImage() {
        return image;
    }
    public void setImage(LeadImage image) {
        this.image = image;
    }

    /**
     * Both slug getters compute from the current field on each call, so they follow any later
     * setter call.
     */
    public String getSurtitleSlug() {
        return Text.makeSlug(getSurtitle());
    }
    public String getTitleSlug() {
        return Text.makeSlug(getTitle());
    }
}
