/*
 * Holds one tour with its ticket, credits, sponsors and ordered stops, and regroups those stops by
 * the room they are in. getTicket fills in a default ticket on first use, so callers get a
 * non-null value. getStopsGroupedByRoom walks the stop list in order and builds StopGroup objects.
 * Each group keeps all of its stops and, separately, the ones flagged as real stops. Stops must be
 * set before grouping.
 */
package org.dormedex.tateapp.models.tour;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.Sponsor;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.utils.Text;

public class Tour implements Serializable {

    private int id;
    private int cisVenueId;
    private String title;
    private String standfirst;
    private String type;
    private String spaceCode;
    private String locationName;
    private String endingTitle;
    private String endingSurtitle;
    /**
     * Only stored here; nothing in this class sorts by it.
     */
    private int order;
    private int duration;
    private int numberOfChildren;
    private int numberOfStops;
    private TicketInformation ticket;
    private LeadImage image;
    private List<TourCredit> credits;
    private List<Sponsor> sponsors;
    private List<Sponsor> supporters;
    private List<TourStop> stops;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public int getCisVenueId() {
        return cisVenueId;
    }
    public void setCisVenueId(int cisVenueId) {
        this.cisVenueId = cisVenueId;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getStandfirst() {
        return standfirst;
    }
    public void setStandfirst(String standfirst) {
        this.standfirst = standfirst;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getSpaceCode() {
        return spaceCode;
    }
    public void setSpaceCode(String spaceCode) {
        this.spaceCode = spaceCode;
    }

    public String getLocationName() {
        return locationName;
    }
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getEndingTitle() {
        return endingTitle;
    }
    public void setEndingTitle(String endingTitle) {
        this.endingTitle = endingTitle;
    }

    public String getEndingSurtitle() {
        return endingSurtitle;
    }
    public void setEndingSurtitle(String endingSurtitle) {
        this.endingSurtitle = endingSurtitle;
    }

    public int getOrder() {
        return order;
    }
    public void setOrder(int order) {
        this.order = order;
    }

    public int getDuration() {
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getNumberOfChildren() {
        return numberOfChildren;
    }
    public void setNumberOfChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    public int getNumberOfStops() {
        return numberOfStops;
    }
    public void setNumberOfStops(int numberOfStops) {
        this.numberOfStops = numberOfStops;
    }

    public TicketInformation getTicket() {
        // The default is stored in the field, so later calls return the same instance and changes
        // made to it persist.
        if (ticket == null)
            ticket = TicketInformation.defaultInstance();
        return ticket;
    }
    public void setTicket(TicketInformation ticket) {
        this.ticket = ticket;
    }

    public LeadImage getImage() {
        return image;
    }
    public void setImage(LeadImage image) {
        this.image = image;
    }

    public List<TourCredit> getCredits() {
        return credits;
    }
    public void setCredits(List<TourCredit> credits) {
        this.credits = credits;
    }

    public List<Sponsor> getSponsors() {
        return sponsors;
    }
    public void setSponsors(List<Sponsor> sponsors) {
        this.sponsors = sponsors;
    }

    public List<Sponsor> getSupporters() {
        return supporters;
    }
    public void setSupporters(List<Sponsor> supporters) {
        this.supporters = supporters;
    }

    public List<TourStop> getStops() {
        return stops;
    }

    public void setStops(List<TourStop> stops) {
        this.stops = stops;
    }

    public String getSlug() {
        return Text.makeSlug(getTitle());
    }

    /**
     * Holds one run of consecutive stops; room and hasRoom are null and false for a group made
     * from a stop without a room.
     */
    public static final class StopGroup {
        public final boolean hasRoom;
        public final Room room;
        public final List<TourStop> stops = new ArrayList<>();
        /**
         * Holds the subset of stops whose isStop flag is true, in the same order.
         */
        public final List<TourStop> actualStops = new ArrayList<>();
        /**
         * Turns true on the first real stop added and never goes back.
         */
        public boolean hasActualStops = false;

        public StopGroup(Room room) {
            this.room = room;
            this.hasRoom = room != null;
        }

        public void addStop(TourStop stop) {
            stops.add(stop);
            if (stop.isStop()) {
                actualStops.add(stop);
                hasActualStops = true;
            }
        }
    }

    public List<StopGroup> getStopsGroupedByRoom() {
        List<StopGroup> groups = new ArrayList<>();
        StopGroup current = null;
        String previousTitle = null;

        // A null stop list throws here; an empty one gives an empty result.
        for (TourStop stop: getStops()) {
            Room room = stop.getRoom();
            String currentTitle = room == null ? null : room.getTitle();

            // A new group starts for every stop without a room and whenever the room title differs
            // from the previous stop's; rooms match by title, not identity. Example: titles A, A,
            // none, A, B give groups [A, A], [none], [A], [B], because the stop after the roomless
            // one sees a null previous title.
            if ((currentTitle != null && !currentTitle.equals(previousTitle)) || currentTitle == null) {
                current = new StopGroup(room);
                groups.add(current);
            }

            // current is never null here: on the first pass previousTitle is null, so one side of
            // the condition always creates a group.
            current.addStop(stop);
            previousTitle = currentTitle;
        }

        return groups;
    }
}
