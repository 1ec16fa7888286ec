/*
 * A serializable artist record holding an id, a name, lifetime text and a list of artwork
 * summaries, each returned as deserialized, plus a slug that is not stored but derived from the
 * name.
 */
package org.dormedex.tateapp.models.art;

import java.io.Serializable;
import java.util.ArrayList;

import org.dormedex.tateapp.utils.Text;

/**
 * An artist with their lifetime and works.
 */
public class Artist implements Serializable {

    private Integer id;
    private String name;
    private String lifetime;
    private ArrayList<ArtworkSummary> works;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Recomputed from getName() on every call, so it follows whatever name the record holds.
     */
    public String getSlug() {
        return Text.makeSlug(getName());
    }

    public String getLifetime() {
        return lifetime;
    }

    public ArrayList<ArtworkSummary> getWorks() {
        return works;
    }
}
