/*
 * Renders the closing page of a tour: ending heading and body, credits grouped by type, and
 * sponsor and supporter lists, plus two buttons that clear the current tour in TateApplication and
 * open either the tour list or the gallery overview. newInstance copies what the page needs from
 * the Tour into a Serializable EndInfo stored in the arguments; init reads it back in
 * onCreateView, and onResume fills the views from it each time the page resumes. The page also
 * supplies its own analytics screen name through SchematicAnalytics.
 */
package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.activities.GalleryOverviewActivity;
import org.dormedex.tateapp.activities.TourListActivity;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourCredit;
import org.dormedex.tateapp.models.tour.TourStop;
import org.dormedex.tateapp.views.adapters.TourStopPagerAdapter;

public class TourEndFragment extends TourBaseFragment implements TourStopPagerAdapter.SchematicAnalytics {

    /**
     * Arguments key holding the EndInfo built from the tour, not the Tour itself.
     */
    private static final String ARG_END_IFNO = "arg_end_info";

    private final String ANALYTICS_DONE = "done";
    private final String ANALYTICS_START_ANOTHER = "start_another_tour";

    /**
     * Set in init from the arguments; every view on the page is filled from it.
     */
    private EndInfo endScreen;
    private Button goToTours;
    private Button done;
    private TextView heading;
    private TextView body;
    private LinearLayout credits;
    private LinearLayout sponsors;
    private LinearLayout supporters;

    public TourEndFragment() {
    }

    /**
     * Converts the tour to EndInfo at creation, so only the fields EndInfo copies reach the page.
     */
    public static TourEndFragment newInstance(Tour tour) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_END_IFNO, EndInfo.fromTour(tour));
        TourEndFragment fragment = new TourEndFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // init throws when the fragment was built without arguments, so newInstance is the way to
        // create it.
        init();

        View view = inflater.inflate(R.layout.fragment_tour_end, container, false);

        goToTours = (Button) view.findViewById(R.id.go_to_tours);
        done = (Button) view.findViewById(R.id.done);

        heading = (TextView) view.findViewById(R.id.heading);
        body = (TextView) view.findViewById(R.id.body);
        credits = (LinearLayout) view.findViewById(R.id.credits_layout);
        sponsors = (LinearLayout) view.findViewById(R.id.sponsors);
        supporters = (LinearLayout) view.findViewById(R.id.supporters);

        setupGoToToursButton();
        setupDoneButton();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Filled on each resume rather than in onCreateView; the fill methods clear their
        // containers first so repeated resumes do not duplicate rows.
        setHeading(endScreen.heading);
        setBody(endScreen.body);
        setCredits(endScreen.getCreditsGroupedByType());

        setSponsors(endScreen.sponsors);
        setSupporters(endScreen.supporters);
    }

    private void setupGoToToursButton() {
        final Intent tourList = new Intent(getContext(), TourListActivity.class);
        goToTours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the current tour in TateApplication before starting the tour list; the
                // done button does the same before the gallery overview.
                recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_START_ANOTHER, Integer.toString(endScreen.tourId));
                ((TateApplication) getActivity().getApplication()).nullifyCurrentTour();
                startActivity(tourList);
            }
        });
    }

    private void setupDoneButton() {
        final Intent galleryOverview = new Intent(getContext(), GalleryOverviewActivity.class);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordAnalyticsAction(Constants.Category.TOUR, ANALYTICS_DONE, Integer.toString(endScreen.tourId));
                ((TateApplication) getActivity().getApplication()).nullifyCurrentTour();
                startActivity(galleryOverview);
            }
        });
    }

    private void init() {
        if (getArguments() == null) {
            throw new RuntimeException("Fragment requires the tour as an argument");
        } else {
            endScreen = (EndInfo) getArguments().getSerializable(ARG_END_IFNO);
        }
    }

    private void setHeading(String heading) {
        // Does nothing while the fragment has no view.
        if (getView() == null) return;
        this.heading.setText(heading);
    }

    private void setBody(String surtitle) {
        if (getView() == null) return;
        this.body.setText(surtitle);
    }

    private void setCredits(Map<String, List<String>> grouped) {
        if (getView() == null) return;
        // Filled on every resume, so the credits of the last one go first.
        credits.removeAllViews();

        // Each group adds a type heading row and then one row per name. HashMap iteration order is
        // unspecified, so the order of the type groups is not fixed; names keep the order they had
        // in the credits list.
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            TextView creditType = (TextView) getLayoutInflater().inflate(R.layout.item_tour_credit_type, credits, false);
            creditType.setText(entry.getKey());

            credits.addView(creditType);

            for (String name : entry.getValue()) {
                TextView itemCredit = (TextView) getLayoutInflater().inflate(R.layout.item_tour_credit_name, credits, false);
                itemCredit.setText(name);
                credits.addView(itemCredit);
            }
        }
    }

    private void setSponsors(List<Sponsor> sponsors) {
        // An empty list leaves the container untouched, at whatever visibility the layout gives
        // it.
        if (sponsors.size() > 0) {
            this.sponsors.setVisibility(View.VISIBLE);
            renderSponsors(sponsors, this.sponsors);
        }
    }

    private void setSupporters(List<Sponsor> supporters) {
        if (supporters.size() > 0) {
            this.supporters.setVisibility(View.VISIBLE);
            renderSponsors(supporters, this.supporters);
        }
    }

    private void renderSponsors(List<Sponsor> sponsors, ViewGroup layout) {
        // Rendered on every resume, so the entries of the last one go first.
        layout.removeAllViews();
        for (Sponsor sponsor : sponsors) {
            // Entries with an image URL show the image loaded through Glide; the rest show the
            // sponsor name as text.
            if (sponsor.imageUrl != null) {
                ImageView sponsorImage = (ImageView) getLayoutInflater().inflate(R.layout.item_tour_sponsor_image, layout, false);
                layout.addView(sponsorImage);
                Glide.with(this)
                        .load(sponsor.imageUrl)
                        .into(sponsorImage);
            } else {
                TextView sponsorText = (TextView) getLayoutInflater().inflate(R.layout.item_tour_sponsor_text, layout, false);
                layout.addView(sponsorText);
                sponsorText.setText(sponsor.text);
            }
        }
    }

    @Override
    public String getAnalyticsScreenName(Gallery gallery, Tour tour, TourStop tourStop) {
        // Joins five parts with dots: the gallery slug, the tour screen constant, the tour slug,
        // the instruction-stop constant and the stop's child number.
        return String.format("%s.%s.%s.%s.%s", gallery.getSlug(), Constants.ScreenName.TOUR, tour.getSlug(), Constants.ScreenName.INSTRUCTION_STOP, tourStop.getChildNumber());
    }

    /**
     * Plain Serializable holder for the end-page fields, so it can be stored in the arguments
     * Bundle.
     */
    private static class EndInfo implements Serializable {
        String heading;
        String body;
        List<TourCredit> credits;
        /**
         * These start empty, so a tour with null sponsors or supporters yields empty lists, which
         * setSponsors and setSupporters then skip.
         */
        List<Sponsor> sponsors = new ArrayList<>();
        List<Sponsor> supporters = new ArrayList<>();
        int tourId;

        static EndInfo fromTour(Tour tour) {
            EndInfo end = new EndInfo();
            end.tourId = tour.getId();
            end.heading = tour.getEndingTitle();
            end.body = tour.getEndingSurtitle();
            end.credits = tour.getCredits();

            if (tour.getSponsors() != null) {
                for (org.dormedex.tateapp.models.Sponsor sponsor : tour.getSponsors()) {
                    Sponsor s = new Sponsor();
                    s.text = sponsor.getName();
                    // A sponsor without an image gets a null imageUrl and is rendered as text.
                    s.imageUrl = sponsor.getImage() != null ? sponsor.getImage().getImageUrl() : null;
                    end.sponsors.add(s);
                }
            }
            if (tour.getSupporters() != null) {
                for (org.dormedex.tateapp.models.Sponsor sponsor : tour.getSupporters()) {
                    Sponsor s = new Sponsor();
                    s.text = sponsor.getName();
                    s.imageUrl = sponsor.getImage() != null ? sponsor.getImage().getImageUrl() : null;
                    end.supporters.add(s);
                }
            }
            return end;
        }

        /**
         * Example: credits (Writer, A), (Narrator, B), (Writer, C) give {Writer: [A, C], Narrator:
         * [B]}. Expects credits to be set; an empty list gives an empty map.
         */
        public Map<String, List<String>> getCreditsGroupedByType() {
            Map<String, List<String>> grouped = new HashMap<>();
            for (TourCredit credit : credits) {
                if (!grouped.containsKey(credit.getCreditType())) {
                    List<String> value = new ArrayList<>();
                    value.add(credit.getName());
                    grouped.put(credit.getCreditType(), value);
                } else {
                    grouped.get(credit.getCreditType()).add(credit.getName());
                }
            }
            return grouped;
        }
    }

    /**
     * One sponsor as shown on the end page: its display name and an optional image URL.
     */
    private static class Sponsor implements Serializable {
        String text;
        String imageUrl;
    }
}
