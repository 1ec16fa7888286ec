package org.dormedex.tateapp.models.tour;

import java.io.Serializable;

/**
 * A tour stop that tells the visitor where to go next; the text is HTML.
 */
public class Instruction implements Serializable {

    private String text;

    public String getText() {
        return text;
    }
}
