/*
 * Holds three separate Sponsor lists behind plain getters and setters. The getters return the
 * stored lists themselves, so callers that change them change this object. It is Serializable, so
 * the Sponsor elements must be serializable too.
 */
package org.dormedex.tateapp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class SponsorCategory implements Serializable {

    private ArrayList<Sponsor> supporters;

    private ArrayList<Sponsor> sponsors;

    private ArrayList<Sponsor> partners;

    public ArrayList<Sponsor> getSupporters() {
        return supporters;
    }

    public void setSupporters(ArrayList<Sponsor> supporters) {
        this.supporters = supporters;
    }

    public ArrayList<Sponsor> getSponsors() {
        return sponsors;
    }

    public void setSponsors(ArrayList<Sponsor> sponsors) {
        this.sponsors = sponsors;
    }

    public ArrayList<Sponsor> getPartners() {
        return partners;
    }

    public void setPartners(ArrayList<Sponsor> partners) {
        this.partners = partners;
    }

}
