/*
 * Lists break venues for the current gallery, grouped by section. getData asks the content
 * provider for the break overview and keeps the Call so that onStop can cancel it. On success it
 * adds each section's name as a heading followed by that section's venues, then attaches the
 * adapter to the list.
 */
package org.dormedex.tateapp.activities;

import android.support.v4.content.ContextCompat;
import android.view.View;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.breaks.BreakOverview;
import org.dormedex.tateapp.models.breaks.BreakOverviewSection;
import org.dormedex.tateapp.models.breaks.Venue;
import org.dormedex.tateapp.views.adapters.BreakListAdapter;

import retrofit2.Call;

public class BreakListActivity extends BaseListActivity {

    private Call mCall;

    @Override
    public BreakListAdapter getListAdapter() {
        return new BreakListAdapter (this);
    }

    @Override
    public String getAnalyticsScreenName () {
        // Joins the gallery slug and the break screen constant with a dot.
        return String.format("%s.%s", mGallerySlug, Constants.ScreenName.BREAK);
    }

    @Override
    public String getColoredTextString() {
        int color = ContextCompat.getColor(this, R.color.colorRed);
        String colorPart1 = getString(R.string.break_list_title_prefix);
        // The second line sits inside a font tag carrying the colorRed resource value, and
        // setTitleText renders it through Html.fromHtml.
        String colorPart2 = "<br /><font color='" + color + "'> " + getString(R.string.break_list_title_affix) + "</font>";
        return colorPart1 + colorPart2;
    }

    @Override
    public String getButtonString() {
        // Null keeps the header button hidden.
        return null;
    }

    @Override
    public View.OnClickListener getButtonOnClickListener() {
        return null;
    }

    @Override
    public void getData () {

        showLoadingSpinner();

        TateContentProvider tateContentProvider = new TateContentProvider(getApplicationContext());
        tateContentProvider.getBreakOverview(mGallerySlug, new TateContentProvider.Callback<BreakOverview>() {
            @Override
            public void onStart(Call call) {
                mCall = call;
            }

            @Override
            public void onSuccess(BreakOverview start) {

                hideLoadingSpinner();

                // Example: sections Cafe [v1, v2] and Bar [v3] give the rows: heading Cafe, v1,
                // v2, heading Bar, v3.
                for (BreakOverviewSection section : start.getSections()) {
                    mAdapter.addHeading(section.getName());
                    for (Venue venue : section.getVenues()) {
                        mAdapter.addItem(venue);
                    }
                }

                mListView.setAdapter(mAdapter);

                hideLoadingSpinner();
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                // A call cancelled by onStop keeps the spinner visible, so onRestart sees it and
                // loads again; other failures hide the spinner.
                if (mCall != null && !mCall.isCanceled()) {
                    hideLoadingSpinner();
                }
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();

        recordAnalyticsScreen();

    }

    @Override
    public void onStop() {
        // Cancelling here leaves the spinner up through the failure callback, which is what
        // onRestart checks to reload.
        if (mCall != null) {
            mCall.cancel();
        }

        super.onStop();

    }

}
