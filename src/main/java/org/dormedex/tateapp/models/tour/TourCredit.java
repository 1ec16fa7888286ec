package org.dormedex.tateapp.models.tour;

import java.io.Serializable;

/**
 * A credit of a tour: what was done, and by whom.
 */
public class TourCredit implements Serializable {

    private String creditType;
    private String name;

    public String getCreditType() {
        return creditType;
    }

    public String getName() {
        return name;
    }
}
