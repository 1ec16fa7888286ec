/*
 * Shows one art show's detail page: it asks TateContentProvider for the show by gallery slug and
 * the id from the fragment arguments, with a loading spinner up until a callback arrives. A
 * successful load stores the show in mShow and then fills the text and price block, the room grid
 * and the sponsor footer, and records the analytics screen, all of which read mShow. The request
 * Call is kept so that onStop can cancel it; a cancelled load leaves the spinner visible, and
 * onStart uses that to start the load again. Taps on "take me there" and the ticket desk open the
 * map screen with the matching spaces code.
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
import org.dormedex.tateapp.models.art.Show;
import org.dormedex.tateapp.utils.Currency;
import org.dormedex.tateapp.utils.HtmlFixer;
import org.dormedex.tateapp.utils.ResizeImageView;
import org.dormedex.tateapp.views.DumbGrid;
import org.dormedex.tateapp.views.adapters.RoomSelectAdapter;

import retrofit2.Call;

public class ShowDetailFragment extends BaseFragment implements View.OnClickListener, TateContentProvider.Callback<Show> {

    /**
     * Show id read from the arguments under Constants.KEY_SHOW; it is passed to every show
     * request.
     */
    private int mShowId;
    private TextView mSponsorText;
    private TextView mPartnerText;
    private TextView mSupportText;
    private LinearLayout mSponsorList;
    private LinearLayout mPartnerList;
    private LinearLayout mSupportList;
    private LinearLayout mSponsorFooterView;
    /**
     * Null until onSuccess runs, so every populate method and getAnalyticsScreenName must only run
     * after a successful load.
     */
    private Show mShow;
    /**
     * The call behind the latest request, handed over through onStart(Call); onStop cancels it and
     * onFailure and onStart check it.
     */
    private Call mCall;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_show_detail;
    }

    @Override
    public String getAnalyticsScreenName() {
        // Joins the gallery slug, the art screen constant and the show slug with dots; mShow must
        // be loaded, so this is reached only through recordAnalyticsScreen in onSuccess.
        return String.format("%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.ART, mShow.getSlug());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mShowId = getArguments().getInt(Constants.KEY_SHOW);
        this.setShowIdFromArgs();
        // Views are cached before getData because a response's callbacks write into these fields.
        cacheViews(view);
        getData();
        this.setClickListeners(view);

        return view;
    }

    private void setShowIdFromArgs() {
        mShowId = getArguments().getInt(Constants.KEY_SHOW);
    }

    private void cacheViews(View view) {
        mSponsorFooterView = (LinearLayout) view.findViewById(R.id.layout_sponsors);
        mSponsorText = (TextView) view.findViewById(R.id.text_sponsor_list);
        mPartnerText = (TextView) view.findViewById(R.id.text_partner_list);
        mSupportText = (TextView) view.findViewById(R.id.text_support_list);
        mSponsorList = (LinearLayout) view.findViewById(R.id.sponsor_list);
        mPartnerList = (LinearLayout) view.findViewById(R.id.partner_list);
        mSupportList = (LinearLayout) view.findViewById(R.id.support_list);
    }

    private void getData() {
        showLoadingSpinner();
        // A new provider is made for each load, with this fragment as the callback; it reports the
        // call through onStart(Call) and the result through onSuccess or onFailure.
        new TateContentProvider(getContext()).getShow(getGallery().getSlug(), mShowId, this);
    }

    @Override
    public void onStart(Call call) {
        // Keeping the call is what lets onStop cancel a load that is still running.
        mCall = call;
    }

    @Override
    public void onSuccess(Show show) {
        mShow = show;
        hideLoadingSpinner();
        // The detail text is filled first; the room grid and sponsor footer then add to the same
        // view, and analytics is recorded last, once mShow is set.
        populateShowDetail();
        populateRoomGrid();
        populateSponsorFooter();
        recordAnalyticsScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        // Don't do anything if call is canceled
        if (mCall != null && !mCall.isCanceled()) {
            hideLoadingSpinner();
            // Only an IOException shows the connection error; any other failure just hides the
            // spinner.
            if (t instanceof IOException) {
                showConnectionError();
            }
        }

    }

    public void populateRoomGrid() {
        View view = getView();
        ArrayList rooms = mShow.getRooms();
        // With no rooms the method returns before touching the subtitle or grid container, so
        // their layout visibility stays as it is.
        if (rooms == null || rooms.size() == 0) {
            return;
        }

        TextView subtitle = (TextView) view.findViewById(R.id.text_grid_subtitle);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.grid_container);
        // Sorts the show's own list in place by the rooms' natural order, so the grid lists rooms
        // in that order.
        Collections.sort(rooms);
        RoomSelectAdapter roomAdapter = new RoomSelectAdapter(getContext(), rooms);
        new DumbGrid(roomAdapter).addTo(container);

        subtitle.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);

    }

    public void populateShowDetail() {
        View view = getView();
        TextView title = (TextView) view.findViewById(R.id.text_title);
        title.setText(mShow.getTitle());

        TextView surtitle = (TextView) view.findViewById(R.id.text_surtitle);
        String surtitleText = mShow.getSurtitle();
        // The surtitle view is made visible only when there is text; otherwise it keeps its layout
        // visibility.
        if (!StringUtils.isEmpty(surtitleText)) {
            surtitle.setText(surtitleText);
            surtitle.setVisibility(View.VISIBLE);
        }

        TextView summary = (TextView) view.findViewById(R.id.text_summary);
        summary.setText(HtmlFixer.formatToHtml(mShow.getSummary()));
        summary.setVisibility(View.VISIBLE);

        TextView description = (TextView) view.findViewById(R.id.text_description);
        // The description and its heading appear together and only when the show has a
        // description; the summary is always shown.
        if (!StringUtils.isEmpty(mShow.getDescription())) {
            TextView descriptionTitle = (TextView) view.findViewById(R.id.text_description_title);
            descriptionTitle.setVisibility(View.VISIBLE);
            description.setText(HtmlFixer.formatToHtml(mShow.getDescription()));
            description.setVisibility(View.VISIBLE);
        }

        TextView locationName = (TextView) view.findViewById(R.id.text_location);
        locationName.setText(mShow.getLocationName());

        // Prices and the ticket desk prompt apply only to exhibitions.
        if(mShow.isExhibition()){
            TextView price = (TextView) view.findViewById(R.id.text_price);
            TextView memberPrice = (TextView) view.findViewById(R.id.text_member_price);

            // When gallery admission is needed, only the "free with admission" line is set and the
            // member price view is never shown.
            if (mShow.getGalleryAdmissionRequired()) {

                price.setText(R.string.free_with_admission);

            } else {
                int publicPrice = mShow.getPricePublic();
                int memberFree = mShow.getPriceMembers();

                // A fully free show shows free entry with no member line; otherwise the public
                // price and the member line are set separately, so a show free to members but not
                // to the public shows the public price plus the member-free text.
                if(mShow.isFree()){
                    price.setText(R.string.free_entry);
                }else{
                    if(mShow.isFreeForPublic()){
                        price.setText(R.string.free_entry);
                    }else{
                        price.setText(Currency.formatPrice(publicPrice));
                    }

                    if(mShow.isFreeForMembers()){
                        memberPrice.setText(R.string.member_free);
                    }else{
                        String formatedMemberPrice = Currency.formatPrice(memberFree);
                        // The formatted member price fills the placeholder of the
                        // member_price_prefix string resource.
                        String memberText = getResources().getString(R.string.member_price_prefix, formatedMemberPrice);

                        memberPrice.setText(memberText);
                    }

                    memberPrice.setVisibility(View.VISIBLE);
                }

            }

            // This view also has a click listener from setClickListeners that opens the map at the
            // ticket desk spaces.
            if (mShow.showTicketOfficePrompt()) {
                TextView ticketDeskText = (TextView) view.findViewById(R.id
                        .text_ticket_desk);
                ticketDeskText.setVisibility(View.VISIBLE);
           }

        }

        TextView type = (TextView) view.findViewById(R.id.text_type);
        type.setText(mShow.getType());
        type.setTextColor(getResources().getColor(R.color.colorGreen));
        type.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) view.findViewById(R.id.grid_item_image);

        // With a lead image the view is run through ResizeImageView before Glide loads the URL;
        // without one the bundled art_image drawable is loaded instead.
        if (mShow.getLeadImage() != null) {
            new ResizeImageView(image, mShow.getLeadImage()).resize();
            Glide.with(getActivity()).load(mShow.getLeadImage().getImageUrl()).centerCrop().into(image);

        }else {
            Glide.with(getActivity()).load(R.drawable.art_image).centerCrop().into(image);
        }

        // The root view is made visible only once it is filled.
        view.setVisibility(View.VISIBLE);
    }

    public void populateSponsorFooter() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The same three-step pattern runs for sponsors, partners and supporters: the footer, the
        // group heading and the group list become visible only if that group has at least one
        // entry, so an empty group stays as the layout sets it.
        SponsorCategory primarySponsor = mShow.getPrimarySponsors();

        for (Sponsor sponsor : primarySponsor.getSponsors()) {
            mSponsorFooterView.setVisibility(View.VISIBLE);
            mSponsorText.setVisibility(View.VISIBLE);
            mSponsorList.setVisibility(View.VISIBLE);
            inflateSponsorView(inflater, sponsor, mSponsorList);

        }

        for (Sponsor sponsor : primarySponsor.getPartners()) {
            mSponsorFooterView.setVisibility(View.VISIBLE);
            mPartnerText.setVisibility(View.VISIBLE);
            mPartnerList.setVisibility(View.VISIBLE);
            inflateSponsorView(inflater, sponsor, mPartnerList);
        }

        for (Sponsor sponsor : primarySponsor.getSupporters()) {

            mSponsorFooterView.setVisibility(View.VISIBLE);
            mSupportText.setVisibility(View.VISIBLE);
            mSupportList.setVisibility(View.VISIBLE);
            inflateSponsorView(inflater, sponsor, mSupportList);
        }
    }

    /**
     * Android refuses to add a view that still has a parent, so a view taken from an inflated
     * layout must first be detached here.
     */
    public void removeViewFromParent(ViewGroup parentView, View childView) {
        if (parentView != null) {
            parentView.removeView(childView);
        }

    }

    public void inflateSponsorView(LayoutInflater inflater, Sponsor sponsor,
                                   LinearLayout holder) {
        // Each sponsor gets its own freshly inflated item, but only one child of it is moved into
        // the holder: the name text when the sponsor has no image, the image otherwise.
        View sponsorFooterView = inflater.inflate(R.layout.item_sponsor, null, false);
        LeadImage image = sponsor.getImage();
        if (image == null) {
            TextView sponsorName = (TextView) sponsorFooterView.findViewById(R.id.text_sponsor);
            ViewGroup parentViewGroup0 = (ViewGroup) sponsorName.getParent();
            removeViewFromParent(parentViewGroup0, sponsorName);

            sponsorName.setText(sponsor.getName());
            holder.addView(sponsorName);
        } else {
            String imageUrl = image.getImageUrl();
            ImageView sponsorImage = (ImageView) sponsorFooterView.findViewById(R.id.image_sponsor);
            ViewGroup parentViewGroup = (ViewGroup) sponsorImage.getParent();
            removeViewFromParent(parentViewGroup, sponsorImage);
            holder.addView(sponsorImage);

            // Holders are told apart by view id; only images in the sponsor list get FIT_CENTER
            // scaling, while partner and supporter images keep the layout's scale type.
            if (holder.getId() == mSponsorList.getId()) {
                sponsorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            Glide.with(getActivity()).load(imageUrl).into(sponsorImage);

        }
    }

    public void setClickListeners(View view) {
        TextView takeMeThere = (TextView) view.findViewById(R.id.text_take_me_there);
        TextView ticketDeskText = (TextView) view.findViewById(R.id
                .text_ticket_desk);

        takeMeThere.setOnClickListener(this);
        ticketDeskText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The same map activity serves both targets; only the spaces code put in the extra
        // differs.
        Intent intent = new Intent(this.getContext(), MapsSideViewActivity.class);

        switch (view.getId()) {
            case R.id.text_take_me_there:
                // Only the take-me-there tap is recorded, labelled with the show id as a string.
                recordAnalyticsAction(Constants.Category.BUTTON, "take_me_there", Integer.toString(mShow.getId()));
                intent.putExtra(Constants.KEY_MAPS_SPACES_CODE, mShow.getSpaces());
                startActivity(intent);
                break;
            case R.id.text_ticket_desk:

                intent.putExtra(Constants.KEY_MAPS_SPACES_CODE, mShow.getTicketDeskSpaces());
                startActivity(intent);
                break;

        }


    }


    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The visible spinner is the marker that the earlier load was cut off rather than failed,
        // since onFailure hides it for every failure it handles.
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            getData();
        }
    }

    @Override
    public void onStop() {
        // Cancelling here makes onFailure skip its handling, leaving the spinner up for onStart to
        // notice.
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }

}
