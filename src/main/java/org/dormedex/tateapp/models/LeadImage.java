package org.dormedex.tateapp.models;

import java.io.Serializable;

/**
 * An image with its size in pixels and an HTML credit line.
 */
public class LeadImage implements Serializable {

    private String imageUrl;
    private int width;
    private int height;
    private String credit;

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCredit() {
        return credit;
    }

    /**
     * The height that keeps the image's proportions at the given width.
     */
    public Integer calculateHeight(Integer viewWidth) {
        return Math.round(viewWidth * height / (float) width);
    }
}
