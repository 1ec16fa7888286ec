/*
 * Holds one venue of the break section and derives its labels from the opening hours that apply
 * today. A date-keyed map of special hours takes precedence over the weekly hours.
 * getTodayOpeningHours picks between the two, and getLabels turns the result, plus the
 * members-only flag, into display labels. The special-hours map must be set before either method
 * runs, and so must the weekly hours whenever today has no special entry.
 */
package org.dormedex.tateapp.models.breaks;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.OpeningHours;
import org.dormedex.tateapp.models.SponsorCategory;
import org.dormedex.tateapp.models.WeekOpeningHours;
import org.dormedex.tateapp.utils.Label;
import org.dormedex.tateapp.utils.Text;

public class Venue implements Serializable {

    private Integer id;
    /**
     * Only compared against a constant in isMembersOnly; other values are not interpreted here.
     */
    private String venueType;
    private String title;
    private String summary;
    private String surtitle;
    private String description;
    private String locationName;
    private String locationDescription;
    private LeadImage leadImage;
    private SponsorCategory primarySponsors;
    private SponsorCategory secondarySponsors;
    private WeekOpeningHours openingHours;
    private ArrayList<String> space_codes;
    /**
     * Keys are dates in the yyyy-MM-dd form that getTodayOpeningHours produces; a key written any
     * other way never matches.
     */
    private HashMap<String, OpeningHours> specialOpeningHours;

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public String getVenueType() {
        return venueType;
    }
    public void setVenueType(String venueType) {
        this.venueType = venueType;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getSlug() {
        return Text.makeSlug(getTitle());
    }

    public String getSurtitle() {
        return surtitle;
    }
    public void setSurtitle(String surtitle) {
        this.surtitle = surtitle;
    }

    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocationName() {
        return locationName;
    }
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationDescription() {
        return locationDescription;
    }
    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public LeadImage getLeadImage() {
        return leadImage;
    }
    public void setLeadImage(LeadImage leadImage) {
        this.leadImage = leadImage;
    }

    public SponsorCategory getPrimarySponsors() {
        return primarySponsors;
    }
    public void setPrimarySponsors(SponsorCategory primarySponsors) {
        this.primarySponsors = primarySponsors;
    }

    public SponsorCategory getSecondarySponsors() {
        return secondarySponsors;
    }
    public void setSecondarySponsors(SponsorCategory secondarySponsors) {
        this.secondarySponsors = secondarySponsors;
    }

    public WeekOpeningHours getOpeningHours() {
        return openingHours;
    }
    public void setOpeningHours(WeekOpeningHours openingHours) {
        this.openingHours = openingHours;
    }

    public HashMap<String, OpeningHours> getSpecialOpeningHours() {
        return specialOpeningHours;
    }
    public void setSpecialOpeningHours(HashMap<String, OpeningHours> specialOpeningHours) {
        this.specialOpeningHours = specialOpeningHours;
    }

    public ArrayList<String> getSpace_codes() {
        return space_codes;
    }
    public void setSpace_codes(ArrayList<String> space_codes) {
        this.space_codes = space_codes;
    }

    public boolean isMembersOnly() {
        // The constant is the receiver, so a null venue type gives false rather than throwing.
        return Constants.VENUE_TYPE_MEMBERS_ROOM.equals(getVenueType());
    }

    /**
     * todays_hours chooses between today's readable hours and the remaining-time text. The hours
     * label, when present, comes before the members-only label, so the list holds zero, one or two
     * labels.
     */
    public ArrayList<Label> getLabels(Context context, boolean todays_hours) {
        ArrayList<Label> labels = new ArrayList<>();

        OpeningHours openingHours = getTodayOpeningHours();
        // No hours label is added when today's lookup yields null.
        if (openingHours != null) {
            if (todays_hours) {
                labels.add(new Label(openingHours.getReadableHours()));
            } else {
                labels.add(new Label(openingHours.getRemainingTimeToDisplay(context)));
            }
        }

        if (isMembersOnly()) {
            labels.add(new Label(context.getString(R.string.venue_members_only)));
        }
        return labels;
    }

    public OpeningHours getTodayOpeningHours() {
        // A new formatter is built on each call with the default time zone and locale, so "today"
        // is the local calendar day.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        String today = format1.format(new Date());

        // Special hours for today win over the weekly schedule; containsKey decides, so a key
        // mapped to null returns null rather than falling back.
        if (getSpecialOpeningHours().containsKey(today)) {
            return (getSpecialOpeningHours().get(today));
        } else {
            // Falls back to the weekly hours, which must be non-null on this path.
            return openingHours.getTodayOpeningHours();
        }
    }
}
