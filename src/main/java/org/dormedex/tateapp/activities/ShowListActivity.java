/*
 * Lists a gallery's currently open shows grouped under section headings, fetched from
 * TateContentProvider as an art overview for the gallery slug. getData shows a spinner, fills the
 * adapter section by section, and sets it on the list only after the whole response has been
 * added. The request is kept so onStop can cancel it, and the button opens the artists screen.
 */
package org.dormedex.tateapp.activities;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.art.ArtOverview;
import org.dormedex.tateapp.models.art.ArtOverviewSection;
import org.dormedex.tateapp.models.art.Show;
import org.dormedex.tateapp.views.adapters.ShowListAdapter;

import retrofit2.Call;

public class ShowListActivity extends BaseListActivity {

    /**
     * Latest art overview request, set in onStart and cancelled in onStop.
     */
    private Call mCall;

    public ShowListActivity() {
        super();
    }

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s", mGallerySlug, Constants.ScreenName.ART);
    }

    @Override
    public ShowListAdapter getListAdapter() {
        return new ShowListAdapter(this);
    }

    @Override
    public String getColoredTextString() {
        int colorGreen = ContextCompat.getColor(this, R.color.colorGreen);
        String string1 = getString(R.string.art_list_title_prefix);
        // Only the main part of the title is wrapped in a font tag; the colour int is written in
        // decimal, so an opaque colour with alpha 0xFF appears as a negative number.
        String string2 = "<font color='" + colorGreen + "'> " + getString(R.string.art_list_title_main) + " </font>";
        return string1 + string2 + getString(R.string.art_list_title_affix);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is recorded on every resume, not once per creation.
        recordAnalyticsScreen();
    }

    @Override
    public void getData() {

        showLoadingSpinner();

        TateContentProvider contentProvider = new TateContentProvider(getApplicationContext());
        contentProvider.getArtOverview(mGallerySlug, new TateContentProvider.Callback<ArtOverview>() {

            @Override
            public void onStart(Call call) {
                mCall = call;
            }

            @Override
            public void onSuccess(ArtOverview result) {

                hideLoadingSpinner();

                List<ArtOverviewSection> sections = result.getSections();

                for (ArtOverviewSection section : sections) {
                    ArrayList<Show> shows = section.getOpenShows();

                    // Sections with no open shows get no heading.
                    if (shows.size() < 1) {
                        continue;
                    }
                    mAdapter.addHeading(section.getName());

                    for(Show show:shows) {
                        mAdapter.addItem(show);
                    }
                }

                mListView.setAdapter(mAdapter);
            }

            @Override
            public void onFailure(Throwable t) {

                // The spinner is hidden only when the request was not cancelled, so a request
                // cancelled by onStop, or a missing mCall, leaves it shown.
                if (mCall != null && !mCall.isCanceled()) {
                    hideLoadingSpinner();
                }

                t.printStackTrace();
            }
        });
    }

    @Override
    public String getButtonString() {
        return getResources().getString(R.string.art_choose_artist);
    }

    @Override
    public View.OnClickListener getButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ArtistsActivity.class);
                startActivity(intent);
            }
        };
    }
    @Override
    public void onStop() {
        if (mCall != null)
            mCall.cancel();
        super.onStop();
    }
}
