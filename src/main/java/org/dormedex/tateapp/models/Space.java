/*
 * Describes a location whose URL decides its kind. A substring test on the URL marks it as a
 * venue, room or show, and the id getters read the number at the end of that URL.
 */
package org.dormedex.tateapp.models;

import android.net.Uri;

public class Space {

    private String id;

    private String code;

    private String gallery;

    private Gallery galleryObj;

    private String url;

    private String wing;

    private Integer level;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getGallery() {
        return gallery;
    }

    public void setGallery(String gallery) {
        this.gallery = gallery;
    }

    public void setGalleryObj(Gallery galleryObj) {
        this.galleryObj = galleryObj;
    }

    public Gallery getGalleryObj() {
        return this.galleryObj;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWing() {
        return wing;
    }

    public void setWing(String wing) {
        this.wing = wing;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * Classification is a plain substring match on the whole URL string.
     */
    public boolean isVenue() {
        return getUrl().contains("break");
    }

    /**
     * Parses the last path segment, so .../rooms/12 gives 12; a non-integer segment makes parseInt
     * throw NumberFormatException.
     */
    public int getVenueId() {
        return Integer.parseInt(Uri.parse(getUrl()).getLastPathSegment());
    }

    public boolean isRoom() {
        return getUrl().contains("rooms");
    }
    public int getRoomId() {
        return Integer.parseInt(Uri.parse(getUrl()).getLastPathSegment());
    }

    /**
     * A URL containing art counts as a show only when it is not also a room URL.
     */
    public boolean isShow() {
        return getUrl().contains("art") & !isRoom();
    }
    public int getShowId() {
        return Integer.parseInt(Uri.parse(getUrl()).getLastPathSegment());
    }

    public boolean displayInLocationBar() {

        // Checked first because the three is-tests call contains on the URL and would throw on
        // null.
        if (getUrl() == null) {
            return false;
        }

        if (!isShow() && !isRoom() && !isVenue()) {
            return false;
        }

        return true;

    }
}
