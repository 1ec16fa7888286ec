/*
 * Shows the current gallery as four tappable sections, for the audio tour, art, activities and
 * breaks, each opening its list activity. Data loading and layout finish independently.
 * onCreateView registers a global layout listener that sets uiReady, and starts the overview
 * request, whose success sets dataReady; whichever finishes second calls renderSections.
 * renderSections sizes the sections from the measured views of the parent GalleryOverviewActivity
 * and fills each one through populateView, hiding the tour when the data has none. onStop cancels
 * the request, and onStart reloads if that cancel left the spinner up.
 */
package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.BaseActivity;
import org.dormedex.tateapp.activities.BreakListActivity;
import org.dormedex.tateapp.activities.EventListActivity;
import org.dormedex.tateapp.activities.GalleryOverviewActivity;
import org.dormedex.tateapp.activities.ShowListActivity;
import org.dormedex.tateapp.activities.TourListActivity;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.GalleryOverview;
import org.dormedex.tateapp.models.GalleryOverviewSection;
import org.dormedex.tateapp.utils.GalleryHelper;

import retrofit2.Call;

public class GalleryOverviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null until the request succeeds. renderSections reads it, which the dataReady and onSuccess
     * paths ensure happens only after it is set.
     */
    private GalleryOverview mGalleryOverview;
    private TateContentProvider mTateContentProvider;
    private View audioTourOverview;
    private View artOverview;
    private View activityOverview;
    private View breakOverview;
    private String mGallerySlug;
    /**
     * Boxed and set only in onSuccess. calculateOverviewSectionHeight and renderSections unbox it,
     * so they run only after the data has arrived.
     */
    private Boolean showAudioTourOverview;
    /**
     * Handshake flags between the layout listener and onSuccess: each one checks the other's flag
     * to decide which of them renders.
     */
    private boolean uiReady = false;
    private boolean dataReady = false;
    private Call mCall;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_gallery_overview;
    }

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s", mGallerySlug, Constants.ScreenName.OVERVIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // Read once; used for both the request and the analytics screen name.
        mGallerySlug = GalleryHelper.getCurrentGallery(getContext()).getSlug();
        audioTourOverview = fragmentView.findViewById(R.id.gallery_overview_tour);
        artOverview = fragmentView.findViewById(R.id.gallery_overview_art);
        activityOverview = fragmentView.findViewById(R.id.gallery_overview_activity);
        breakOverview = fragmentView.findViewById(R.id.gallery_overview_break);

        audioTourOverview.setOnClickListener(this);
        artOverview.setOnClickListener(this);
        activityOverview.setOnClickListener(this);
        breakOverview.setOnClickListener(this);

        // The listener fires after layout passes. If the data is already there, it renders and
        // removes itself. Otherwise it stays attached, and onSuccess renders because uiReady is
        // now set. A later pass that sees dataReady can render again before the listener is
        // removed.
        audioTourOverview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(dataReady){
                    renderSections();
                    audioTourOverview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                uiReady = true;
            }
        });

        mTateContentProvider = new TateContentProvider(getActivity().getApplicationContext());
        getGalleryOverviewData();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded on every resume, not just once after the load.
        recordAnalyticsScreen();
    }

    public void populateView(View currentOverview, GalleryOverviewSection section) {
        TextView rowTextView = (TextView) currentOverview.findViewById(R.id.text_gallery_overview_title);

        rowTextView.setText(section.getTitle());
        rowTextView.setBackgroundResource(section.getBackgroundColor());
        ViewGroup.LayoutParams layoutParams = rowTextView.getLayoutParams();
        // The title strip spans 60% of the full display width, for example 648 px on a 1080 px
        // wide screen.
        Double screenVisibleSize = Resources.getSystem().getDisplayMetrics().widthPixels * 0.60;
        layoutParams.width = (int) Math.floor(screenVisibleSize);
        rowTextView.setLayoutParams(layoutParams);

        ImageView background = (ImageView) currentOverview.findViewById(R.id.image_gallery_overview_background);
        String leadImage = section.getmLeadImageUrl();
        // A section with no lead image URL gets its fallback image for the current gallery.
        if(leadImage  == null) {
            Gallery currentGallery = GalleryHelper.getCurrentGallery(getContext());
            Glide.with(getActivity())
                    .load(section.getFallbackLeadImage(currentGallery, getContext()))
                    .centerCrop()
                    .into(background);
        } else {
            Glide.with(getActivity())
                    .load(leadImage)
                    .centerCrop()
                    .into(background);
        }
    }

    private int calculateOverviewSectionHeight() {
        // The cast needs the host to be a GalleryOverviewActivity, and it reads measured sizes, so
        // this must run after layout.
        GalleryOverviewActivity parentActivity = (GalleryOverviewActivity) getActivity();
        int minHeight = parentActivity.scrollView.getMeasuredHeight()
                - parentActivity.titleTextView.getMeasuredHeight()
                - (parentActivity.frameLayout.getPaddingTop() + parentActivity.frameLayout.getPaddingBottom());
        // Example: scroll view 1800, title 200, padding 32+32 gives 1536. With the tour, that is
        // 1536−3×16=1488, and 1488/3.2 truncates to 465. Without the tour, 1536−2×16=1504, and
        // 1504/3 gives 501.
        int numberOfOverviews = showAudioTourOverview ? 3 : 2;
        minHeight -= (int) getResources().getDimension(R.dimen.material_margin) * numberOfOverviews;
        double resizeDivisor = showAudioTourOverview ? 3.2 : 3;
        minHeight /= resizeDivisor;
        return minHeight;
    }

    private void renderSections() {
        int height = calculateOverviewSectionHeight();

        // One params object is shared by the tour, art and activity sections, with a bottom
        // margin. The break section gets its own params without a margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(activityOverview.getMeasuredWidth(),
                height);
        layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.material_margin));

        if (showAudioTourOverview) {
            audioTourOverview.setLayoutParams(layoutParams);
            populateView(audioTourOverview, mGalleryOverview.getTourOverviewSection());
        } else {
            audioTourOverview.setVisibility(View.GONE);
        }
        artOverview.setLayoutParams(layoutParams);
        activityOverview.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams layoutParamsBreaks = new LinearLayout.LayoutParams(breakOverview.getMeasuredWidth(), height);
        breakOverview.setLayoutParams(layoutParamsBreaks);
        populateView(artOverview, mGalleryOverview.getArtOverviewSection());
        populateView(activityOverview, mGalleryOverview.getActivitiesOverviewSection());
        populateView(breakOverview, mGalleryOverview.getBreakOverviewSection());
    }

    private void getGalleryOverviewData() {
        showLoadingSpinner();
        mTateContentProvider.getGalleryOverview(mGallerySlug, new TateContentProvider.Callback<GalleryOverview>() {
            @Override
            public void onStart(Call call) {
                mCall = call;
            }

            @Override
            public void onSuccess(GalleryOverview obj) {
                hideLoadingSpinner();
                mGalleryOverview = obj;
                // Decides whether the tour section is shown and how the height is divided.
                showAudioTourOverview = mGalleryOverview.hasTourData();

                // Sync the activity's audio tour navigation with the loaded data.
                ((BaseActivity) getActivity()).syncAudioTourNavigation();
                // Renders now only if layout has already happened; otherwise the layout listener
                // renders once it sees dataReady.
                if(uiReady){
                    renderSections();
                }
                dataReady = true;
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A cancelled call means onStop ended the request. The spinner is left up so that
                // onStart reloads, and no error is shown.
                if (mCall != null && !mCall.isCanceled()) {
                    hideLoadingSpinner();
                    if (throwable instanceof IOException) showConnectionError();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // super.onClick handles the retry link; each section id opens its matching list activity.
        switch (view.getId()) {
            case R.id.gallery_overview_tour:
                startActivity(new Intent(getContext(), TourListActivity.class));
                break;
            case R.id.gallery_overview_break:
                startActivity(new Intent(getContext(), BreakListActivity.class));
                break;
            case R.id.gallery_overview_activity:
                startActivity(new Intent(getContext(), EventListActivity.class));
                break;
            case R.id.gallery_overview_art:
                startActivity(new Intent(getContext(), ShowListActivity.class));
                break;
        }
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Sends the request again when a cancel from onStop left it unfinished.
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            getGalleryOverviewData();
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
