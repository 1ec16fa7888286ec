package org.dormedex.tateapp.models;

import java.io.Serializable;

/**
 * A sponsor, shown by its logo, or by its name when it has none.
 */
public class Sponsor implements Serializable {

    private String name;
    private LeadImage image;

    public String getName() {
        return name;
    }

    public LeadImage getImage() {
        return image;
    }
}
