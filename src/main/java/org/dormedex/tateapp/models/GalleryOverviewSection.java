/*
 * Pairs a section name with a lead image URL and maps the name to a title string, a background
 * colour and a fallback image, all as resource ids. The names match those GalleryOverview uses
 * when it builds sections. getTitle and getBackgroundColor return null for any other name.
 */
package org.dormedex.tateapp.models;

import android.content.Context;

import org.dormedex.tateapp.R;

public class GalleryOverviewSection {
    private String mSectionName;
    private String mLeadImageUrl;

    public GalleryOverviewSection(String sectionName, String leadImageUrl) {
        this.mSectionName = sectionName;
        this.mLeadImageUrl = leadImageUrl;
    }

    public String getmSectionName() {
        return mSectionName;
    }

    public String getmLeadImageUrl() {
        return mLeadImageUrl;
    }

    public void setmLeadImageUrl(String mLeadImageUrl) {
        this.mLeadImageUrl = mLeadImageUrl;
    }

    public Integer getTitle() {
        Integer resource = null;
        // A switch on a String throws NullPointerException when the value is null, so every lookup
        // here needs a non-null section name.
        switch (mSectionName) {
            case "art":
                resource = R.string.gallery_overview_art_title;
                break;
            case "activity":
                resource = R.string.gallery_overview_activity_title;
                break;
            case "break":
                resource = R.string.gallery_overview_break_title;
                break;
            case "tour":
                resource = R.string.gallery_overview_tour_title;
                break;
            default:
                break;
        }
        return resource;
    }

    public Integer getBackgroundColor() {
        Integer backgroundColour = null;
        switch (mSectionName) {
            case "art":
                backgroundColour = R.color.colorGreen;
                break;
            case "activity":
                backgroundColour = R.color.colorOrange;
                break;
            case "break":
                backgroundColour = R.color.colorRed;
                break;
            case "tour":
                backgroundColour = R.color.colorBlue;
                break;
            default:
                break;
        }
        return backgroundColour;
    }

    public Integer getFallbackLeadImage(Gallery gallery, Context context) {
        Integer fallbackImage = null;
        switch (mSectionName) {
            case "art":
                fallbackImage = R.drawable.art_image;
                break;
            case "activity":
                // The activity fallback is not a fixed drawable but the one named by the gallery,
                // resolved at runtime.
                fallbackImage = gallery.getActivityFallbackImageResource(context);
                break;
            case "break":
                fallbackImage = R.drawable.break_image;
            case "tour":
                fallbackImage = R.drawable.break_image;
        }
        return fallbackImage;
    }

}
