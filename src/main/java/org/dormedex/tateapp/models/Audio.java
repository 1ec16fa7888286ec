package org.dormedex.tateapp.models;

import java.io.Serializable;

/**
 * An audio track; its length is in seconds.
 */
public class Audio implements Serializable {

    private String title;
    private int length;
    private String url;

    public String getTitle() {
        return title;
    }

    public int getLength() {
        return length;
    }

    public String getUrl() {
        return url;
    }
}
