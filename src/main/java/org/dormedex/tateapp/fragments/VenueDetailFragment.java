/*
 * Shows one venue's details. The venue id comes from the fragment arguments, and the fragment asks
 * TateContentProvider for that venue, passing itself as the callback. The provider hands back its
 * Call through onStart(Call). onSuccess fills the title, image, labels and sponsor footer, then
 * records analytics. onStop cancels the pending call, and the lifecycle onStart asks again if that
 * cancel cut a load short. The take-me-there link opens the map activity with the venue's space
 * codes.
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
import org.dormedex.tateapp.activities.MapsSideViewActivity;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.Sponsor;
import org.dormedex.tateapp.models.SponsorCategory;
import org.dormedex.tateapp.models.breaks.Venue;
import org.dormedex.tateapp.utils.HtmlFixer;
import org.dormedex.tateapp.utils.Label;
import org.dormedex.tateapp.utils.ResizeImageView;

import retrofit2.Call;

public class VenueDetailFragment extends BaseFragment implements View.OnClickListener,
        TateContentProvider.Callback<Venue> {

    /**
     * Read from the arguments under Constants.KEY_VENUE and sent with every load request;
     * Bundle.getInt gives 0 when the key is absent.
     */
    private int mVenueId;

    /**
     * Stays null until onSuccess sets it, and the populate methods, the analytics name and onClick
     * all read it, so each of them needs a load that has succeeded.
     */
    private Venue mVenue;
    /**
     * Set by the provider's onStart callback. onStop cancels it, and isCanceled lets onFailure and
     * the lifecycle onStart tell a cancel from a real error.
     */
    private Call mCall;

    /**
     * The code only ever sets this to VISIBLE, and only when populateSponsorFooter finds at least
     * one sponsor, partner or supporter.
     */
    private LinearLayout mSponsorFooterView;

    private TextView mSponsorText;
    private TextView mPartnerText;

    private TextView mSupportText;

    private LinearLayout mSponsorList;
    private LinearLayout mPartnerList;
    private LinearLayout mSupportList;

    @Override
    public String getAnalyticsScreenName() {
        // Joins the gallery slug, the break screen constant and the venue slug with dots, so it
        // needs mVenue to be loaded.
        return String.format("%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.BREAK, mVenue.getSlug());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mVenueId = getArguments().getInt(Constants.KEY_VENUE);
        // The views are cached before the request goes out, so the sponsor fields are ready
        // whenever onSuccess arrives.
        cacheViews(view);
        getData();
        setClickListeners(view);
        return view;
    }

    private void cacheViews(View view) {
        mSponsorFooterView = (LinearLayout) view.findViewById(R.id.sponsor_footer);
        mSponsorText = (TextView) view.findViewById(R.id.text_sponsor_list);
        mPartnerText = (TextView) view.findViewById(R.id.text_partner_list);
        mSupportText = (TextView) view.findViewById(R.id.text_support_list);
        mSponsorList = (LinearLayout) view.findViewById(R.id.sponsor_list);
        mPartnerList = (LinearLayout) view.findViewById(R.id.partner_list);
        mSupportList = (LinearLayout) view.findViewById(R.id.support_list);
    }

    private void getData() {
        TateContentProvider provider = new TateContentProvider(getContext());
        // The request is keyed by the gallery slug and the venue id, and this fragment gets the
        // onStart, onSuccess and onFailure callbacks.
        provider.getVenue(getGallery().getSlug(), mVenueId, this);
    }

    @Override
    public void onStart(Call call) {
        mCall = call;
    }

    @Override
    public void onSuccess(Venue venue) {
        hideLoadingSpinner();
        mVenue = venue;
        populateVenueDetail(getView());
        populateSponsorFooter(getView());
        recordAnalyticsScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        // A failure on a call that onStop cancelled is ignored, so the spinner stays up and
        // onStart() treats it as a sign to reload. Errors other than IOException hide the spinner
        // and show no message.
        if (mCall != null && !mCall.isCanceled()) {
            hideLoadingSpinner();
            if (t instanceof IOException) {
                showConnectionError();
            }
        }
    }

    public void populateVenueDetail(View view) {
        TextView title = view.findViewById(R.id.text_title);
        title.setText(mVenue.getTitle());
        TextView surtitle = view.findViewById(R.id.text_surtitle);
        String surtitleCopy = mVenue.getSurtitle();
        // StringUtils.isEmpty treats both null and "" as empty, so in those cases the surtitle
        // keeps the visibility the layout gives it.
        if(!StringUtils.isEmpty(surtitleCopy)){
            surtitle.setText(surtitleCopy);
            surtitle.setVisibility(View.VISIBLE);
        }
        TextView description = view.findViewById(R.id.text_description);
        description.setText(HtmlFixer.formatToHtml(mVenue.getDescription()));
        description.setVisibility(View.VISIBLE);
        TextView location = view.findViewById(R.id.text_location);
        location.setText(mVenue.getLocationName());
        ImageView imageView = view.findViewById(R.id.grid_item_image);
        LeadImage leadImage = mVenue.getLeadImage();
        // The image view is sized and loaded only when the venue has a lead image, and Glide
        // centre-crops the picture into the resized view.
        if (leadImage != null) {
            (new ResizeImageView(imageView, mVenue.getLeadImage())).resize();
            Glide.with(getActivity())
                    .load(leadImage.getImageUrl())
                    .centerCrop()
                    .into(imageView);
        }
        ArrayList<Label> labels = mVenue.getLabels(getContext(), true);

        // The list from getLabels is reversed before it is added, so the container shows the
        // labels in the opposite order.
        Collections.reverse(labels);

        Label.addToContainer(getLabelContainer((ViewGroup) view), labels);
        view.setVisibility(View.VISIBLE);
    }

    public void populateSponsorFooter(View view) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        SponsorCategory sc = mVenue.getPrimarySponsors();

        // Each of the three loops shows the footer, its heading and its list only when its
        // category has at least one entry, so an empty category changes nothing.
        for (Sponsor sponsor : sc.getSponsors()) {
            mSponsorFooterView.setVisibility(View.VISIBLE);
            mSponsorText.setVisibility(View.VISIBLE);
            mSponsorList.setVisibility(View.VISIBLE);
            inflateSponsorView(inflater, sponsor, mSponsorList);
        }
        for (Sponsor sponsor : sc.getPartners()) {
            mSponsorFooterView.setVisibility(View.VISIBLE);
            mPartnerText.setVisibility(View.VISIBLE);
            mPartnerList.setVisibility(View.VISIBLE);
            inflateSponsorView(inflater, sponsor, mPartnerList);
        }

        for (Sponsor sponsor : sc.getSupporters()) {
            mSponsorFooterView.setVisibility(View.VISIBLE);
            mSupportText.setVisibility(View.VISIBLE);
            mSupportList.setVisibility(View.VISIBLE);
            inflateSponsorView(inflater, sponsor, mSupportList);
        }
    }

    public void inflateSponsorView(LayoutInflater inflater, Sponsor sponsor, LinearLayout list) {
        ImageView imageView;
        TextView textView;
        // The item layout is inflated with no parent, and only one child view is taken out of it.
        View sponsorItem = inflater.inflate(R.layout.item_sponsor, null, false);

        String imageUrl = sponsor.getImage().getImageUrl();

        // With no image URL the sponsor's name is shown as text; otherwise the image is loaded. In
        // both cases the child is detached from the inflated item first, because Android will not
        // add a view that still has a parent.
        if (imageUrl == null) {
            textView = sponsorItem.findViewById(R.id.text_sponsor);
            final ViewGroup textParent = (ViewGroup) textView.getParent();
            if(null != textParent) {
                textParent.removeView(textView);
            }
            textView.setText(sponsor.getName());
            list.addView(textView);
        } else {
            imageView = sponsorItem.findViewById(R.id.image_sponsor);
            final ViewGroup parent = (ViewGroup) imageView.getParent();
            if(null != parent) {
                parent.removeView(imageView);
            }
            // Only images in the sponsor list are fit-centred, and partner and supporter images
            // keep the layout's scale type. The test compares ids, so it relies on the three lists
            // having different ids.
            if (list.getId() == mSponsorList.getId()){
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            Glide.with(getActivity())
                    .load(imageUrl)
                    .into(imageView);
            list.addView(imageView);
        }
    }

    private LinearLayout getLabelContainer(ViewGroup view) {
        return (LinearLayout) view.findViewById(R.id.label_container);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_venue_detail;
    }

    public void setClickListeners(View view) {
        TextView makeMeThere = (TextView) view.findViewById(R.id.text_take_me_there);
        makeMeThere.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The retry link comes here too and is handled above.
        if (view.getId() != R.id.text_take_me_there) {
            return;
        }
        recordAnalyticsAction(Constants.Category.BUTTON, "take_me_there", Integer.toString(mVenue.getId()));
        Intent intent = new Intent(getContext(), MapsSideViewActivity.class);
        // The venue's space codes go to MapsSideViewActivity as an extra under
        // Constants.KEY_MAPS_SPACES_CODE.
        ArrayList<String> code = mVenue.getSpace_codes();
        intent.putExtra(Constants.KEY_MAPS_SPACES_CODE, code);
        startActivity(intent);
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            getData();
        }
    }

    @Override
    public void onStop() {
        // Cancelling here makes onFailure see isCanceled and leave the spinner showing.
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }
}
