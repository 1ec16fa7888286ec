/*
 * Holds one art show and works out, from its type, dates and prices, whether it is open today,
 * whether it is free, whether a ticket or a ticket-desk prompt applies, and which price labels to
 * show. The price getters turn null into 0. The free checks, ticketRequired,
 * showTicketOfficePrompt and getLabels all build on those getters and on galleryAdmissionRequired.
 * The type must be non-null whenever isDisplay or isExhibition is reached. The dates list must be
 * set before isOpenToday runs for a show that is not a display.
 */
package org.dormedex.tateapp.models.art;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.SponsorCategory;
import org.dormedex.tateapp.models.activity.EventDate;
import org.dormedex.tateapp.utils.Currency;
import org.dormedex.tateapp.utils.Label;
import org.dormedex.tateapp.utils.Text;

public class Show implements Serializable {

    /**
     * A public price of -1 marks a show that is free but still needs a ticket; since -1 is below
     * 1, such a show also counts as free for the public.
     */
    private static final int FREE_TICKETED = -1;

    private Integer id;
    private String type;
    private String title;

    private String surtitle;
    private String summary;
    private String locationName;
    private LeadImage leadImage;
    private String description;

    /**
     * Either price may be null; getPricePublic and getPriceMembers report null as 0, so a missing
     * price reads as free.
     */
    private Integer pricePublic;
    private Integer priceMembers;

    private boolean galleryAdmissionRequired;
    private SponsorCategory primarySponsors;
    private SponsorCategory secondarySponsors;
    private ArrayList<Room> rooms;
    private ArrayList<EventDate> dates;

    private ArrayList<String> spaces;
    /**
     * Only whether this list is null or empty is checked, in showTicketOfficePrompt.
     */
    private ArrayList<String> ticketDeskSpaces;

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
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

    public String getLocationName() {
        return locationName;
    }
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public LeadImage getLeadImage() {
        return leadImage;
    }
    public void setLeadImage(LeadImage leadImage) {
        this.leadImage = leadImage;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPricePublic() {
        return pricePublic == null ? 0 : pricePublic;
    }
    public void setPricePublic(Integer pricePublic) {
        this.pricePublic = pricePublic;
    }

    public Integer getPriceMembers() {
        return priceMembers == null ? 0 : priceMembers;
    }
    public void setPriceMembers(Integer priceMembers) {
        this.priceMembers = priceMembers;
    }

    public boolean getGalleryAdmissionRequired() {
        return galleryAdmissionRequired;
    }
    public void setGalleryAdmissionRequired(boolean galleryAdmissionRequired) {
        this.galleryAdmissionRequired = galleryAdmissionRequired;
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

    public ArrayList<Room> getRooms() {
        return rooms;
    }
    public void setRooms(ArrayList<Room> rooms) {
        this.rooms = rooms;
    }

    public ArrayList<EventDate> getDates() {
        return dates;
    }
    public void setDates(ArrayList<EventDate> dates) {
        this.dates = dates;
    }

    public ArrayList<String> getSpaces() {
        return spaces;
    }
    public void setSpaces(ArrayList<String> spaces) {
        this.spaces = spaces;
    }

    public ArrayList<String> getTicketDeskSpaces() {
        return ticketDeskSpaces;
    }
    public void setTicketDeskSpaces(ArrayList<String> ticketDeskSpaces)
    {
        this.ticketDeskSpaces = ticketDeskSpaces;
    }

    public boolean isDisplay() {
        // The type is lower-cased before the comparison, so a null type throws here; isExhibition
        // behaves the same way.
        return getType().toLowerCase().equals(Constants.ShowType.DISPLAY);
    }
    public boolean isExhibition() {
        return getType().toLowerCase().equals(Constants.ShowType.EXHIBITION);
    }

    public boolean isOpenToday() {

        // Displays count as open every day, whatever their dates.
        if (isDisplay()) {
            return true;
        }

        // The show is open when now lies strictly between the start and end of any date range; a
        // moment equal to either bound does not count, and an empty list gives false.
        for (EventDate date : dates) {
            Date startDate = date.getStartDate();
            Date endDate = date.getEndDate();
            Date today = new Date();

            if (today.after(startDate) && today.before(endDate)) {
                return true;
            }
        }
        return false;
    }

    public boolean ticketRequired() {
        // True for any show that is not free, and also for the free-ticketed case: public -1,
        // members 0 and no gallery admission make isFree true, but the second clause still gives
        // true.
        return !isFree() || getPricePublic() == FREE_TICKETED;
    }

    public boolean showTicketOfficePrompt() {
        // All five conditions must hold. Through short-circuit evaluation, a null or empty desk
        // list returns false before isExhibition's type check runs.
        return (ticketDeskSpaces != null &&
                ticketDeskSpaces.size() > 0 &&
                isExhibition() &&
                ticketRequired() &&
                !galleryAdmissionRequired
        );
    }

    public boolean isFreeForMembers() {
        // Any price below 1 counts as free, including 0 from a null price and the -1 free-ticketed
        // value.
        return getPriceMembers() < 1;
    }
    public boolean isFreeForPublic() {
        return getPricePublic() < 1;
    }
    public boolean isFree() {
        // Gallery admission blocks free status even when both prices are below 1.
        return !galleryAdmissionRequired && isFreeForMembers() && isFreeForPublic();
    }

    public ArrayList<Label> getLabels(Context context) {
        ArrayList<Label> labels = new ArrayList<>();
        int publicPrice = getPricePublic();
        int memberPrice = getPriceMembers();

        // The first two branches add one label each; otherwise a public label comes first and a
        // member label second. Example: public 1500, members 0 and no admission fail isFree, skip
        // the admission branch, and yield the formatted 1500 followed by the member-free string.
        if (isFree()) {
            labels.add(new Label(context.getString(R.string.free_entry)));
        } else if (galleryAdmissionRequired) {
            labels.add(new Label(context.getString(R.string.free_with_admission)));
        } else {
            // public price
            if (isFreeForPublic())
                labels.add(new Label(context.getString(R.string.free_entry)));
            else
                labels.add(new Label(Currency.formatPrice(getPricePublic())));

            // member price
            if (isFreeForMembers())
                labels.add(new Label(context.getString(R.string.member_free)));
            else
                labels.add(new Label(Currency.formatPrice(getPriceMembers())));

        }
        return labels;
    }
}
