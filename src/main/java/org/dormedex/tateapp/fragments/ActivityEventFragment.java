/*
 * Shows one activity event of the current gallery. The event id comes from the fragment arguments,
 * and getData asks the content provider for it with this fragment as the callback. onSuccess then
 * fills the detail view, adds the related activities and records the analytics screen. The request
 * passed to onStart(Call) is stored, so onStop can cancel it and onStart() can request again when
 * a cancelled load left the spinner up. The take-me-there link opens the map with the event's
 * spaces.
 */
package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.EventDetailActivity;
import org.dormedex.tateapp.activities.MapsSideViewActivity;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.activity.ActivityEvent;
import org.dormedex.tateapp.utils.Currency;
import org.dormedex.tateapp.utils.HtmlFixer;
import org.dormedex.tateapp.utils.Label;
import org.dormedex.tateapp.utils.ResizeImageView;

import retrofit2.Call;

public class ActivityEventFragment extends BaseFragment implements View.OnClickListener, TateContentProvider.Callback<ActivityEvent> {

    /**
     * Read with getInt, which gives 0 when the key is absent from the arguments.
     */
    private Integer mActivityEventId;
    private ActivityEvent mActivityEvent;
    /**
     * The current request, used to cancel on stop and to tell a cancellation from a failure.
     */
    private Call mCall;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_event_detail;
    }

    @Override
    public String getAnalyticsScreenName() {
        // Joins the gallery slug, the activity screen name and the event slug with dots. For
        // example, gallery slug modern and event slug talk give modern, then the activity name,
        // then talk. It needs mActivityEvent, so it is only valid after onSuccess.
        return String.format("%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.ACTIVITY, mActivityEvent.getSlug());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mActivityEventId = getArguments().getInt(Constants.KEY_EVENT);

        getData();

        // Only the take-me-there link is wired here; the other views get their data later, in
        // onSuccess.
        setClickListeners(view);
        return view;
    }

    private void getData() {
        showLoadingSpinner();
        // A new provider is made for each request, and this fragment receives its onStart,
        // onSuccess and onFailure callbacks.
        new TateContentProvider(this.getContext()).getEvent(this.getGallery().getSlug(), this.mActivityEventId, this);
    }

    @Override
    public void onStart(Call call) {
        this.mCall = call;
    }

    @Override
    public void onSuccess(ActivityEvent event) {
        this.mActivityEvent = event;
        // Fills through getView(), so it relies on the view still existing when the response
        // arrives.
        populateView(getView());
        renderRelatedActivities(getView());

        hideLoadingSpinner();
        getView().setVisibility(View.VISIBLE);
        // Recorded only here, because the screen name is built from the loaded event.
        this.recordAnalyticsScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        // A cancelled call's failure is dropped and the spinner is left showing, so onStart() can
        // retry.
        if (mCall == null || mCall.isCanceled()) {
            return;
        }
        hideLoadingSpinner();
        if (t instanceof IOException) {
            showConnectionError();
        }
    }

    public void populateView(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.text_title);
        titleView.setText(mActivityEvent.getTitle());

        TextView surtitleView = (TextView) view.findViewById(R.id.text_surtitle);
        String surtitle = mActivityEvent.getSurtitle();
        // When the surtitle is null or empty, the surtitle view keeps its layout's default
        // visibility.
        if (!StringUtils.isEmpty(surtitle)) {
            surtitleView.setText(surtitle);
            surtitleView.setVisibility(View.VISIBLE);
        }

        TextView summaryView = (TextView) view.findViewById(R.id.text_summary);
        summaryView.setText(HtmlFixer.formatToHtml(mActivityEvent.getSummary()));
        summaryView.setVisibility(View.VISIBLE);

        TextView descriptionView = (TextView) view.findViewById(R.id.text_description);
        descriptionView.setText(HtmlFixer.formatToHtml(mActivityEvent.getDescription()));
        descriptionView.setVisibility(View.VISIBLE);

        TextView locationView = (TextView) view.findViewById(R.id.text_location);
        locationView.setText(mActivityEvent.getLocationName());

        TextView typeView = (TextView) view.findViewById(R.id.text_type);
        if (mActivityEvent.getEventType() != null) {
            typeView.setText(mActivityEvent.getFormattedTypeString());
            typeView.setTextColor(getResources().getColor(R.color.colorBlue));
            typeView.setVisibility(View.VISIBLE);
        }

        // A sold-out event hides the price. Otherwise free entry comes first, then
        // free-with-admission, and only then is the public price formatted.
        if (mActivityEvent.isSoldOut()) {
            view.findViewById(R.id.text_price).setVisibility(View.GONE);
        } else {
            TextView priceView = (TextView) view.findViewById(R.id.text_price);
            Integer pricePublic = mActivityEvent.getPricePublic();
            if (mActivityEvent.isFree()) {
                priceView.setText(R.string.free_entry);
            } else if (mActivityEvent.getGalleryAdmissionRequired()) {
                priceView.setText(R.string.free_with_admission);
            } else {
                priceView.setText(Currency.formatPrice(pricePublic));
            }
        }

        TextView ticketedRequired = (TextView) view.findViewById(R.id.text_ticketed_event);
        if (mActivityEvent.ticketRequired()) {
            ticketedRequired.setVisibility(View.VISIBLE);
        }

        // With no lead image, the gallery's fallback activity image is shown; otherwise the view
        // is resized for the lead image before Glide loads its URL.
        ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_image);
        LeadImage leadImage = mActivityEvent.getLeadImage();
        if (leadImage == null) {
            int galleryImage = this.getGallery().getActivityFallbackImageResource(getContext());
            Glide.with(getActivity()).load(galleryImage).centerCrop().into(imageView);
        } else {
            ResizeImageView ris = new ResizeImageView(imageView, leadImage);
            ris.resize();
            Glide.with(getActivity()).load(leadImage.getImageUrl()).centerCrop().into(imageView);
        }

        ArrayList<Label> labels = mActivityEvent.getLabels(this.getContext());
        // The labels are reversed before being added, so they appear in the opposite order to the
        // one getLabels returns.
        Collections.reverse(labels);
        Label.addToContainer(getLabelContainer((ViewGroup) view), labels);
    }

    public void renderRelatedActivities(View view) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        LinearLayout relatedList = (LinearLayout) view.findViewById(R.id.layout_related_activities);
        TextView relatedTitleView = (TextView) view.findViewById(R.id.text_related_activities_heading);
        // Related events are filtered by excludeMissedAndAfterToday and sorted by orderByNextOpen
        // before rendering. If none remain, the heading and list keep their default visibility.
        ArrayList<ActivityEvent> relatedActivityEvents = ActivityEvent.excludeMissedAndAfterToday(mActivityEvent.getRelatedActivityEvents());
        if (relatedActivityEvents.size() > 0) {
            ActivityEvent.orderByNextOpen(relatedActivityEvents);
            for (final ActivityEvent e : relatedActivityEvents) {
                // Inflated without a parent; each item is attached to relatedList at the end of
                // the loop.
                View eventView = inflater.inflate(R.layout.fragment_overview_section_list_item, null, false);
                ImageView imageView = (ImageView) eventView.findViewById(R.id.overview_section_list_item_image);
                TextView typeView = (TextView) eventView.findViewById(R.id.overview_section_list_item_type);
                TextView titleView = (TextView) eventView.findViewById(R.id.overview_section_list_item_title);
                if (e.getEventType() != null) {
                    typeView.setText(e.getFormattedTypeString());
                    typeView.setTextColor(getResources().getColor(R.color.colorBlue));
                    typeView.setVisibility(View.VISIBLE);
                }

                titleView.setText(e.getTitle());
                LeadImage leadImage = e.getLeadImage();
                if (leadImage == null) {
                    int galleryImage = this.getGallery().getActivityFallbackImageResource(getContext());
                    Glide.with(getActivity()).load(galleryImage).centerCrop().into(imageView);
                } else {
                    Glide.with(getActivity()).load(leadImage.getImageUrl()).centerCrop().into(imageView);
                }

                // Each related item opens a new event detail screen for its own id; e is final so
                // that the listener can capture it.
                eventView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), EventDetailActivity.class);
                        intent.putExtra(Constants.KEY_EVENT, e.getId());
                        getContext().startActivity(intent);
                    }
                });

                ArrayList<Label> labels = e.getLabels(this.getContext());
                Collections.reverse(labels);
                Label.addToContainer(getLabelContainer((ViewGroup) eventView), labels);
                relatedList.addView(eventView);
            }
            relatedTitleView.setVisibility(View.VISIBLE);
            relatedList.setVisibility(View.VISIBLE);
        }
    }

    public void setClickListeners(View view) {
        view.findViewById(R.id.text_take_me_there).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The retry link comes here too and is handled above.
        super.onClick(v);
        if (v.getId() != R.id.text_take_me_there) {
            return;
        }
        // Records the event id as the action label before the map opens.
        this.recordAnalyticsAction(Constants.Category.BUTTON, "take_me_there", Integer.toString(mActivityEvent.getId()));

        Intent intent = new Intent(getContext(), MapsSideViewActivity.class);
        // The map screen receives the event's spaces under KEY_MAPS_SPACES_CODE.
        intent.putExtra(Constants.KEY_MAPS_SPACES_CODE, mActivityEvent.getSpaces());
        startActivity(intent);
    }

    private LinearLayout getLabelContainer(final ViewGroup container) {
        // Used both for the detail root and for each related item view.
        return (LinearLayout) container.findViewById(R.id.label_container);
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The spinner is still visible only if neither onSuccess nor a non-cancel failure has run
        // since the load began.
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            getData();
        }
    }

    @Override
    public void onStop() {
        // Cancels the stored request when the fragment stops; onStart() later reads its cancelled
        // state to decide whether to retry.
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }
}
