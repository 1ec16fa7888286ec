package org.dormedex.tateapp.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.Serializable;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.tour.Tour;

/**
 * Tour card showing title, standfirst, formatted duration, a darkened background image and an
 * optional ticket banner. Everything is filled from a serialized TourSummary.
 */
public class TourSummaryFragment extends Fragment {

    // *** FIELDS ******************************************************************************** //

    private static final String ARG_TOUR = "arg_tour";

    // Parent activity
    private FragmentActivity fragmentActivity;

    // View references
    private TextView title;
    private TextView standfirst;
    private TextView duration;
    private ImageView backgroundImage;
    private LinearLayout ticketLayout;
    private TextView ticketText;

    // Bundled state
    private TourSummary tourSummary;

    // *** LIFECYCLE METHODS ********************************************************************* //

    /**
     * Create a new instance of the tour summary.
     *
     * @return A TourSummary fragment, populated with the arg_tour.
     */
    public static TourSummaryFragment newInstance(Tour tour) {

        Bundle args = new Bundle();
        // The tour is reduced to a serializable snapshot so it can go in the arguments bundle.
        // Later changes to the Tour are not reflected.
        args.putSerializable(ARG_TOUR, TourSummary.fromTour(tour));

        TourSummaryFragment fragment = new TourSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Unpack the arguments
        init();

        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_tour_summary, container, false);

        // Cache view references
        title = root.findViewById(R.id.title);
        standfirst = root.findViewById(R.id.standfirst);
        duration = root.findViewById(R.id.duration);
        backgroundImage = root.findViewById(R.id.image);
        ticketLayout = root.findViewById(R.id.tour_ticket_layout);
        ticketText = root.findViewById(R.id.tour_ticket_text);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, or this cast throws.
        fragmentActivity = (FragmentActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // All views are refilled on every resume from the same bundled snapshot.
        setTitle(tourSummary.title);
        setStandfirst(tourSummary.standfirst);
        setDuration(tourSummary.duration);
        setBackgroundImage(tourSummary.imageUrl);

        if (tourSummary.ticketRequired) {
            // Text and colour resources depend on soldOut and are resolved here. The banner is
            // hidden entirely when no ticket is required.
            setTicket(getString(tourSummary.getTicketText()), getResources().getColor(tourSummary.getTicketColour()));
        } else {
            ticketLayout.setVisibility(View.GONE);
        }
    }

    // *** UTILITY METHODS *********************************************************************** //

    /**
     * Init the fragment by caching its arguments.
     */
    private void init() {

        // Unpack the arguments
        tourSummary = (TourSummary) getArguments().getSerializable(ARG_TOUR);

    }

    /**
     * Set the title of the tour.
     *
     * @param title The name of the tour
     */
    private void setTitle(String title) {
        // The view has probably been destroyed, so bail out
        if (getView() == null) return;
        this.title.setText(title);
    }

    /**
     * Set the standfirst of the tour.
     *
     * @param standfirst The standfirst to set
     */
    public void setStandfirst(String standfirst) {
        // The view has probably been destroyed, so bail out
        if (getView() == null) return;
        this.standfirst.setText(standfirst);
    }

    /**
     * Set and format the time element in the model. This element should be provided in minutes;
     * this method will format it as hours and minutes.
     *
     * @param duration The number of minutes the tour is expected to take
     */
    public void setDuration(int duration) {

        // The view has probably been destroyed, so bail out
        if (getView() == null) return;

        String durationText = null;
        // Examples: 90 gives 1 hour 30 minutes; 120 gives 2 hours; 45 gives 45 minutes. Zero or a
        // negative value matches no branch and leaves the text null.
        int hours = duration / 60;
        int minutes = duration % 60;

        // Hours and minutes
        if (hours > 0 && minutes > 0) {
            durationText = getString(R.string.tour_duration_hours_minutes, hours, minutes);
        }

        // Exact number of hours
        if (hours > 0 && minutes == 0) {
            durationText = getString(R.string.tour_duration_hours, hours);
        }

        // Just a number of minutes
        if (hours == 0 && minutes > 0) {
            durationText = getString(R.string.tour_duration_minutes, minutes);
        }

        if (durationText == null) {
            Log.d(TourSummary.class.getName(), "No text duration to render.");
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            this.duration.setVisibility(View.INVISIBLE);
        } else {
            this.duration.setText(durationText);
        }

    }

    /**
     * Set the background image URL, rendering it cropped to fill the view.
     *
     * @param url The image to render behind the tour summary.
     */
    public void setBackgroundImage(String url) {
        // The view has probably been destroyed, so bail out
        if (getView() == null) return;
        Glide
                .with(this)
                .load(url).centerCrop()
                .listener(tintListener(0.4f)) // Tint the image
                .into(backgroundImage);
    }

    /**
     * Set the ticket layout.
     *
     * @param text  The text to display within the banner
     * @param color The banner background colour
     */
    public void setTicket(String text, int color) {
        // Bail if the view has been destroyed
        if (getView() == null) return;
        ticketLayout.setBackgroundColor(color);
        ticketText.setText(text);
    }

    /**
     * Generate a request listener designed for Glide that applies a coloured filter over the image.
     *
     * @param opacity The opacity of the black overlay (range 0 to 1)
     * @return A request listener
     */
    private RequestListener<String, GlideDrawable> tintListener(final float opacity) {
        // An opacity of 0.4 gives round(102.0) = 102 out of 255.
        final int alpha = Math.round(opacity * 255);
        return new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // DARKEN with translucent black pulls each pixel towards black; a higher alpha
                // gives a darker image.
                resource.setColorFilter(Color.argb(alpha, 0, 0, 0), PorterDuff.Mode.DARKEN);
                // Returning false lets Glide place the image into the target itself.
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide.
                return false;
            }
        };
    }

    // *** SERIALISABLE CLASSES ****************************************************************** //

    /**
     * Serializable to store basic information about a tour.
     */
    private static class TourSummary implements Serializable {
        int id;
        String title;
        String standfirst;
        int duration;
        int imageWidth;
        int imageHeight;
        String imageUrl;
        boolean ticketRequired;
        boolean soldOut;

        /**
         * Only used when a ticket is required. Sold out gives the red "sold out" banner; otherwise
         * the blue "required" banner.
         */
        public int getTicketText() {
            return soldOut ? R.string.tour_ticket_sold_out : R.string.tour_ticket_required;
        }

        public int getTicketColour() {
            return soldOut ? R.color.colorRed : R.color.tour_blue;
        }

        /**
         * The tour's image and ticket must be non-null, or this throws NullPointerException.
         */
        static TourSummary fromTour(Tour tour) {
            TourSummary summary = new TourSummary();
            summary.id = tour.getId();
            summary.title = tour.getTitle();
            summary.standfirst = tour.getStandfirst();
            summary.duration = tour.getDuration();
            summary.imageUrl = tour.getImage().getImageUrl();
            summary.imageWidth = tour.getImage().getWidth();
            summary.imageHeight = tour.getImage().getHeight();
            summary.ticketRequired = tour.getTicket().isRequired();
            summary.soldOut = tour.getTicket().isSoldOut();
            return summary;
        }
    }

    /**
     * Serializable holder for an id and two integer positions: titleTop and durationBottom.
     */
    public static class TourSummaryDimensions implements Serializable {

        int id;
        int titleTop;
        int durationBottom;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getTitleTop() {
            return titleTop;
        }

        public void setTitleTop(int titleTop) {
            this.titleTop = titleTop;
        }

        public int getDurationBottom() {
            return durationBottom;
        }

        public void setDurationBottom(int durationBottom) {
            this.durationBottom = durationBottom;
        }
    }

}
