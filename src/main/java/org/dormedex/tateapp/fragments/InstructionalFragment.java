/*
 * Shows the instruction text of one tour stop as HTML in a single TextView. newInstance copies the
 * stop's instruction text into a serializable StopInfo and puts it in the arguments Bundle.
 * onCreateView reads it back and binds the view. onResume renders the text, so it is set again on
 * each resume. The analytics name is built from the Gallery, Tour and TourStop passed in, not from
 * the stored text.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.models.tour.TourStop;
import org.dormedex.tateapp.views.adapters.TourStopPagerAdapter;

public class InstructionalFragment extends TourBaseFragment implements TourStopPagerAdapter.SchematicAnalytics {
    private static final String ARG_TOUR_STOP = "arg_tour_stop";
    private StopInfo stopInfo;
    private TextView instructions;

    /**
     * Only the instruction text is copied into the arguments, so the Bundle holds a small
     * serializable snapshot rather than the TourStop itself.
     */
    public static InstructionalFragment newInstance(TourStop tourStop) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TOUR_STOP, StopInfo.fromStop(tourStop));
        InstructionalFragment fragment = new InstructionalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        init();

        View view = inflater.inflate(R.layout.fragment_instruction, container, false);

        instructions = (TextView) view.findViewById(R.id.instructions);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setInstructions(stopInfo.text);
    }

    private void init() {
        stopInfo = (StopInfo) getArguments().getSerializable(ARG_TOUR_STOP);
    }

    /**
     * Returns quietly when there is no view, because instructions is only bound in onCreateView.
     */
    private void setInstructions(String content) {
        if(getView() == null) {
            return;
        }

        instructions.setText(Html.fromHtml(content));
    }

    @Override
    public String getAnalyticsScreenName(Gallery gallery, Tour tour, TourStop tourStop) {
        // Joins five parts with dots: the gallery slug, the tour screen constant, the tour slug,
        // the instruction-stop constant and the stop's child number.
        return String.format("%s.%s.%s.%s.%s", gallery.getSlug(), Constants.ScreenName.TOUR, tour.getSlug(), Constants.ScreenName.INSTRUCTION_STOP, tourStop.getChildNumber());
    }

    private static final class StopInfo implements Serializable {
        String text;

        static StopInfo fromStop(TourStop tourStop) {
            StopInfo stopInfo = new StopInfo();
            stopInfo.text = tourStop.getInstruction().getText();
            return stopInfo;
        }
    }
}
