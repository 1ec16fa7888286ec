/*
 * Holds a tour's ticket terms: whether a ticket is required, member and public prices as floats,
 * and whether it is sold out.
 */
package org.dormedex.tateapp.models.tour;

import java.io.Serializable;

public class TicketInformation implements Serializable {
    private boolean required;
    private float priceMembers;
    private float pricePublic;
    private boolean soldOut;

    /**
     * Sets each field explicitly: no ticket needed, both prices zero, not sold out. Tour.getTicket
     * uses this when no ticket was set.
     */
    public static TicketInformation defaultInstance() {
        TicketInformation ticketInfo = new TicketInformation();
        ticketInfo.setRequired(false);
        ticketInfo.setPriceMembers(0);
        ticketInfo.setPricePublic(0);
        ticketInfo.setSoldOut(false);
        return ticketInfo;
    }

    public boolean isRequired() {
        return required;
    }
    public void setRequired(boolean required) {
        this.required = required;
    }

    public float getPriceMembers() {
        return priceMembers;
    }
    public void setPriceMembers(float priceMembers) {
        this.priceMembers = priceMembers;
    }

    public float getPricePublic() {
        return pricePublic;
    }
    public void setPricePublic(float pricePublic) {
        this.pricePublic = pricePublic;
    }

    public boolean isSoldOut() {
        return soldOut;
    }
    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
    }
}
