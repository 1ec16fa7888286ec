/*
 * Renders one point-of-interest tour stop: surtitle, title, subtitle, an image loaded with Glide,
 * HTML credits and a stop-number label, optionally recoloured from the stop's background colour.
 * newInstance snapshots the stop into a serializable StopInfo and stores it in the arguments with
 * the total stop count. init, run from onCreateView, reads and checks both before the views are
 * bound, and onResume then pushes every value into the views. Each setter returns early when there
 * is no view. The analytics name is built from the TourStop passed in, not from the snapshot.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.Serializable;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.tour.PointOfInterest;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourStop;
import org.dormedex.tateapp.utils.ColorTool;
import org.dormedex.tateapp.views.adapters.TourStopPagerAdapter;

public class PointOfInterestFragment extends TourBaseFragment implements TourStopPagerAdapter.SchematicAnalytics {
    private static final String ARG_TOTAL_STOPS = "arg_total_stops";
    private static final String ARG_TOUR_STOP = "arg_tour_stop";

    private StopInfo stopInfo;
    private int totalStops;
    private TextView surtitle;
    private TextView title;
    private TextView subtitle;
    private TextView stopNumber;
    private ImageView image;
    private TextView credits;

    /**
     * totalStops must not be -1, because init treats -1 as a missing argument and throws.
     */
    public static PointOfInterestFragment newInstance(TourStop tourStop, int totalStops) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TOUR_STOP, StopInfo.fromStop(tourStop));
        args.putInt(ARG_TOTAL_STOPS, totalStops);
        PointOfInterestFragment fragment = new PointOfInterestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        init();

        View view = inflater.inflate(R.layout.fragment_point_of_interest, container, false);

        surtitle = (TextView) view.findViewById(R.id.surtitle);
        title = (TextView) view.findViewById(R.id.title);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        stopNumber = (TextView) view.findViewById(R.id.stop_number);
        image = (ImageView) view.findViewById(R.id.image);
        credits = (TextView) view.findViewById(R.id.credits);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setSurtitle(stopInfo.surtitle);
        setTitle(stopInfo.title);
        setSubtitle(stopInfo.subtitle);
        setStopNumber(stopInfo.stopNumber, totalStops);
        setImage(stopInfo.imageUrl);
        setCredits(stopInfo.credits);

        // Colours are applied only when the stop carries one; otherwise the layout's own colours
        // stay. ColorTool picks the text colour from the background, and the stop-number badge
        // gets a variant derived with factor 0.8f.
        if(stopInfo.backgroundColour != null) {
            setBackgroundColour(stopInfo.backgroundColour);
            setForegroundColour(ColorTool.foregroundFor(stopInfo.backgroundColour));
            setStopNumberBackgroundColour(ColorTool.manipulateColour(stopInfo.backgroundColour, 0.8f));
        }
    }

    /**
     * Throws a RuntimeException rather than rendering a half-empty stop: the arguments must exist,
     * hold a StopInfo and hold a total count. getInt returns -1 when the key is absent, and that
     * is how a missing count is detected.
     */
    private void init() {
        if(getArguments() == null) {
            throw new RuntimeException("Fragment requires the tour stop and number of total stops as arguments");
        }

        stopInfo = (StopInfo) getArguments().getSerializable(ARG_TOUR_STOP);
        totalStops = getArguments().getInt(ARG_TOTAL_STOPS, -1);

        if(stopInfo == null) {
            throw new RuntimeException("Fragment arguments are missing the stop to render");
        }

        if(totalStops == -1) {
            throw new RuntimeException("Fragment arguments are missing the number of total stops");
        }
    }

    private void setSurtitle(String content) {
        if(getView() == null) {
            return;
        }

        surtitle.setText(content);
    }

    private void setTitle(String content) {
        if(getView() == null) {
            return;
        }

        title.setText(content);
    }

    private void setSubtitle(String content) {
        if(getView() == null) {
            return;
        }

        subtitle.setText(content);
    }

    private void setImage(String url) {
        if(getView() == null) {
            return;
        }

        Glide.with(this).load(url).into(image);
    }

    /**
     * number is already 1-based (see fromStop). Both values are passed as format arguments to the
     * stop_number string, for example 1 and 12 for the first of twelve stops.
     */
    private void setStopNumber(int number, int totalStops) {
        if(getView() == null) {
            return;
        }

        stopNumber.setText(getString(R.string.stop_number, number, totalStops));
    }

    private void setStopNumberBackgroundColour(int colour) {
        if(getView() == null) {
            return;
        }

        stopNumber.setBackgroundColor(colour);
    }

    /**
     * A null credit leaves the view's existing text untouched rather than clearing it.
     */
    private void setCredits(String credits) {
        if(getView() == null) {
            return;
        }

        if(credits == null) {
            return;
        }

        this.credits.setText(Html.fromHtml(credits));
    }

    private void setBackgroundColour(int colour) {
        if(getView() == null) {
            return;
        }

        getView().setBackgroundColor(colour);
    }

    /**
     * Needs all five text views bound by onCreateView; the image keeps its own colours.
     */
    private void setForegroundColour(int colour) {
        if(getView() == null) {
            return;
        }

        stopNumber.setTextColor(colour);
        surtitle.setTextColor(colour);
        title.setTextColor(colour);
        subtitle.setTextColor(colour);
        credits.setTextColor(colour);
    }

    @Override
    public String getAnalyticsScreenName(Gallery gallery, Tour tour, TourStop tourStop) {
        // A missing surtitle is written as the literal text "null" in the screen name.
        String surtitle;
        if(tourStop.getPointOfInterest().getSurtitle() == null) {
            surtitle = "null";
        } else {
            surtitle = tourStop.getPointOfInterest().getSurtitle();
        }

        // Order of parts: gallery slug, tour constant and tour slug, then the POI-stop constant
        // joined by a colon to the surtitle, then the title slug and the child number, all
        // separated by dots.
        return String.format("%s.%s.%s.%s:%s.%s.%s", gallery.getSlug(), Constants.ScreenName.TOUR, tour.getSlug(), Constants.ScreenName.POI_STOP, surtitle, tourStop.getPointOfInterest().getTitleSlug(), tourStop.getChildNumber());
    }

    private static final class StopInfo implements Serializable {
        String surtitle, title, subtitle, imageUrl, credits;
        int stopNumber;
        Integer backgroundColour;

        /**
         * Copies only strings, an int and a boxed colour, so the snapshot can go into a Bundle.
         * stopNumber adds 1 to the stop's number, so stop 0 is shown as 1. backgroundColour stays
         * null when the stop has no colour, and onResume checks for that.
         */
        static StopInfo fromStop(TourStop tourStop) {
            StopInfo stopInfo = new StopInfo();
            PointOfInterest pointOfInterest = tourStop.getPointOfInterest();
            stopInfo.surtitle = pointOfInterest.getSurtitle();
            stopInfo.title = pointOfInterest.getTitle();
            stopInfo.subtitle = pointOfInterest.getSubtitle();
            stopInfo.imageUrl = pointOfInterest.getImage().getImageUrl();
            stopInfo.stopNumber = tourStop.getStopNumber() + 1;
            stopInfo.credits = pointOfInterest.getImage().getCredit();
            stopInfo.backgroundColour = tourStop.getBackgroundColour();
            return stopInfo;
        }
    }
}
