/*
 * Shows one artist of the current gallery. onCreateView reads the artist id from the arguments and
 * asks the content provider for it, with this fragment as the callback. onSuccess fills in the
 * name, lifetime and summary and builds a grid of the artist's works, then records the analytics
 * screen. The request given to onStart(Call) is kept, so onStop can cancel it and onStart() can
 * repeat it when a cancelled load left the spinner up.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.ExpandableHeightGridView;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.art.Artist;
import org.dormedex.tateapp.models.art.ArtworkSummary;
import org.dormedex.tateapp.views.DumbGrid;
import org.dormedex.tateapp.views.adapters.ArtworkSummaryAdapter;

import retrofit2.Call;

public class ArtistDetailFragment extends BaseFragment implements TateContentProvider.Callback<Artist> {

    private Artist mArtist;
    private Call mCall;
    private ExpandableHeightGridView mArtworkGridView;
    /**
     * The root view, kept from onCreateView so that onSuccess can fill it later.
     */
    private View mView;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_artist_detail;
    }

    @Override
    public String getAnalyticsScreenName() {
        // Built from the loaded artist, so it is only valid after onSuccess has set mArtist.
        return String.format("%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.ARTISTS, mArtist.getSlug());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        String mArtistId = getArguments().getString(Constants.KEY_ARTIST);
        showLoadingSpinner();
        new TateContentProvider(this.getContext()).getArtist(this.getGallery().getSlug(), mArtistId, this);

        return mView;
    }

    @Override
    public void onStart(Call call) {
        mCall = call;
    }

    @Override
    public void onSuccess(Artist artist) {
        mArtist = artist;
        // Fills the view before hiding the spinner and recording, because the screen name needs
        // mArtist.
        populateView(mView);
        hideLoadingSpinner();
        this.recordAnalyticsScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        // A failure from a cancelled call is ignored and the spinner stays up, which onStart()
        // treats as a load to retry.
        if (mCall == null || mCall.isCanceled()) {
            return;
        }
        hideLoadingSpinner();
        if (t instanceof IOException) {
            showConnectionError();
        }
    }

    public void populateView(View view) {
        this.populateDetail(view);
        this.populateArtworkGrid(view);
    }

    public void populateDetail(View view) {
        TextView artistNameView = (TextView) view.findViewById(R.id.text_artist_title);
        artistNameView.setText(mArtist.getName());
        artistNameView.setVisibility(View.VISIBLE);

        TextView artistLifetimeView = (TextView) view.findViewById(R.id.text_artist_lifetime);
        artistLifetimeView.setText(mArtist.getLifetime());
        artistLifetimeView.setVisibility(View.VISIBLE);

        TextView summaryView = (TextView) view.findViewById(R.id.text_artist_summary);
        // The summary string takes the artist name and the gallery name as its two format
        // arguments.
        summaryView.setText(getString(R.string.artist_title, mArtist.getName(), this.getGallery().getName()));
        summaryView.setVisibility(View.VISIBLE);
    }

    public void populateArtworkGrid(View view) {
        ArrayList<ArtworkSummary> mArtworkSummaries = mArtist.getWorks();
        // A null or empty works list adds no grid, so the container stays as inflated.
        if (mArtworkSummaries != null && mArtworkSummaries.size() != 0) {
            ArtworkSummaryAdapter mArtworkAdapter = new ArtworkSummaryAdapter(getContext(), mArtworkSummaries);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.grid_container);
            DumbGrid grid = new DumbGrid(mArtworkAdapter);
            grid.addTo(container);
        }
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            // Repeats the original request with the id read again from the arguments; the spinner
            // is not shown again because it is still visible.
            new TateContentProvider(this.getContext()).getArtist(this.getGallery().getSlug(), getArguments().getString(Constants.KEY_ARTIST), this);
        }
    }

    @Override
    public void onStop() {
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }
}
