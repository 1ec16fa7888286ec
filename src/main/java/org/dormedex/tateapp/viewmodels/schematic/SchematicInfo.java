/*
 * Summary row of a tour schematic holding the tour's location and ticket details, copied once from
 * the tour's ticket information. fromTour needs the tour to have a ticket, since it reads from it
 * without a check.
 */
package org.dormedex.tateapp.viewmodels.schematic;

import org.dormedex.tateapp.models.tour.TicketInformation;
import org.dormedex.tateapp.models.tour.Tour;

public class SchematicInfo implements SchematicThing {

	public String location;
	public float publicPrice;
	public float membersPrice;
	public boolean soldOut;
	public boolean ticketRequired;

	public static SchematicInfo fromTour(Tour tour) {
		SchematicInfo info = new SchematicInfo();
		TicketInformation ticket = tour.getTicket();
		info.location = tour.getLocationName();
		info.soldOut = ticket.isSoldOut();
		info.membersPrice = ticket.getPriceMembers();
		info.publicPrice = ticket.getPricePublic();
		info.ticketRequired = ticket.isRequired();
		return info;
	}
}
