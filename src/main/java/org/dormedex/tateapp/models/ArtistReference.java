package org.dormedex.tateapp.models;

import com.google.gson.annotations.SerializedName;

/**
 * An artist in a gallery's A–Z list, with the number of their works on show.
 */
public class ArtistReference {

    private int id;
    private String name;
    @SerializedName("works_count")
    private Integer worksCount;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getWorksCount() {
        return worksCount;
    }
}
