/*
 * Shows one artwork's details: onCreateView reads the artwork slug from the fragment arguments,
 * shows the shared spinner and asks TateContentProvider for that artwork, with this fragment as
 * the callback. The provider hands its Call to onStart(Call), which keeps it in mCall. onSuccess
 * stores the artwork, fills the views through populateDetail, reveals the layout and records the
 * analytics screen; onFailure shows the connection error for I/O failures. onStop cancels mCall,
 * and the lifecycle onStart sends the request again when that cancel cut a load short. The "take
 * me there" link opens the map screen with the artwork's spaces, and the audio tracks go to the
 * base class player.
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

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.MapsSideViewActivity;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.art.Artwork;
import org.dormedex.tateapp.utils.HtmlFixer;
import org.dormedex.tateapp.utils.ResizeImageView;

import retrofit2.Call;

public class ArtworkDetailFragment extends BaseAudioFragment
        implements TateContentProvider.Callback<Artwork>, View.OnClickListener {

    /**
     * Root view returned by the base onCreateView; populateDetail fills it once the response
     * arrives.
     */
    private View mView;
    /**
     * Stays null until onSuccess. The screen name and the take-me-there handler both read it, and
     * populateDetail only makes the link visible after it is set.
     */
    private Artwork mArtwork;
    /**
     * Latest request, set from onStart(Call). Whether it was cancelled lets onFailure and onStart
     * tell a cancel made by onStop from a real failure.
     */
    private Call mCall;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_artwork_detail;
    }

    @Override
    public String getAnalyticsScreenName() {
        // Joins the current gallery slug, the artwork screen constant and the artwork slug with
        // dots, so it needs mArtwork to be loaded first.
        return String.format("%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.ARTWORK, mArtwork.getSlug());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // Whoever creates this fragment must have put the slug into its arguments under
        // KEY_ARTWORK.
        String slug = getArguments().getString(Constants.KEY_ARTWORK);
        TateContentProvider mTateContentProvider = new TateContentProvider(getActivity().getApplicationContext());
        showLoadingSpinner();
        mTateContentProvider.getArtwork(slug, this);
        // The listener is attached now, although the link is only made visible in populateDetail
        // after the data loads.
        setClickListeners(mView);
        return mView;
    }

    public void setClickListeners(View view) {
        TextView takeMeThere = (TextView) view.findViewById(R.id.text_take_me_there);
        takeMeThere.setOnClickListener(this);
    }

    @Override
    public void onStart(Call call) {
        mCall = call;
    }

    @Override
    public void onSuccess(Artwork obj) {
        mArtwork = obj;
        populateDetail(mView);
        LinearLayout mainLayout = (LinearLayout) mView.findViewById(R.id.artwork_layout);
        mainLayout.setVisibility(View.VISIBLE);

        // Analytics
        recordAnalyticsScreen();
    }

    @Override
    public void onFailure(Throwable throwable) {
        // A cancelled call means onStop ended the request. The spinner is then left visible so
        // that onStart knows to reload, and no error is shown.
        if (mCall != null && !mCall.isCanceled()) {
            hideLoadingSpinner();
            // Only network-level IOExceptions show the connection error; any other failure just
            // hides the spinner.
            if (throwable instanceof IOException) showConnectionError();
        }
    }

    public void populateDetail(View view) {
        this.showLoadingSpinner();
        TextView mName = (TextView) view.findViewById(R.id.text_name);
        TextView mTitle = (TextView) view.findViewById(R.id.text_title);
        TextView mDate = (TextView) view.findViewById(R.id.text_date);
        TextView mLocation = (TextView) view.findViewById(R.id.text_location);
        TextView mShow = (TextView) view.findViewById(R.id.text_show);
        TextView mRoom = (TextView) view.findViewById(R.id.text_room);
        TextView mArtist = (TextView) view.findViewById(R.id.text_artist);
        TextView mSummary = (TextView) view.findViewById(R.id.text_artwork_summary);
        TextView mMedium = (TextView) view.findViewById(R.id.text_medium);
        TextView mDimensions= (TextView) view.findViewById(R.id.text_dimensions);
        TextView mAcquisition = (TextView) view.findViewById(R.id.text_acquisition);
        TextView mCopyright = (TextView) view.findViewById(R.id.text_copyright);
        TextView mArtworkDetailsTitle = (TextView) view.findViewById(R.id.title_artwork_details);
        TextView mArtistTitle = (TextView) view.findViewById(R.id.title_artist);
        TextView mMediumTitle = (TextView) view.findViewById(R.id.title_medium);
        TextView mDimensionsTitle = (TextView) view.findViewById(R.id.title_dimensions);
        TextView mAcquisitionTitle = (TextView) view.findViewById(R.id.title_acquisition);
        TextView mCopyrightTitle = (TextView) view.findViewById(R.id.title_copyright);
        TextView mTakeMeThere = (TextView) view.findViewById(R.id.text_take_me_there);
        ImageView mArtworkImageView = (ImageView) view.findViewById(R.id.grid_item_image);

        mArtworkDetailsTitle.setVisibility(View.VISIBLE);
        mArtistTitle.setVisibility(View.VISIBLE);
        mMediumTitle.setVisibility(View.VISIBLE);
        mDimensionsTitle.setVisibility(View.VISIBLE);
        mAcquisitionTitle.setVisibility(View.VISIBLE);
        mTakeMeThere.setVisibility(View.VISIBLE);

        // Only the first listed artist is used, in both the header name and the artist row. With
        // no artists, both keep their layout text.
        if (mArtwork.getArtists().size() > 0) {
            String artistName = mArtwork.getArtists().get(0).getName();
            mArtist.setText(artistName);
            mName.setText(artistName);
        }

        mTitle.setText(mArtwork.getTitle());
        mDate.setText(mArtwork.getDateText());
        mRoom.setText(mArtwork.getRoomTitle());
        mSummary.setText(HtmlFixer.formatToHtml(mArtwork.getSummary()));
        mMedium.setText(mArtwork.getMedium());
        mDimensions.setText(mArtwork.getDimensions());
        mAcquisition.setText(mArtwork.getAcquisition());
        mCopyright.setText(mArtwork.getCopyright());
        mLocation.setText(mArtwork.getLocationName());
        mShow.setText(mArtwork.getShowTitle());

        // With an image, ResizeImageView sizes the view from the image data before Glide loads the
        // URL into it. Without one, a background drawable and the "no artwork" label are shown
        // instead.
        if (mArtwork.getImage() != null) {
            new ResizeImageView(mArtworkImageView, mArtwork.getImage()).resize();
            Glide.with(getContext())
                    .load(mArtwork.getImage().getImageUrl())
                    .into(mArtworkImageView);
        } else {
            Glide.with(getContext())
                    .load(R.drawable.copyright_background)
                    .centerCrop()
                    .into(mArtworkImageView);
            TextView noArtwork = (TextView) view.findViewById(R.id.text_no_artwork);
            noArtwork.setVisibility(View.VISIBLE);
        }

        if (mArtwork.getCopyright() != null) {
            mCopyrightTitle.setVisibility(View.VISIBLE);
        }
        this.hideLoadingSpinner();

        // Audio rows are added after the text. The base class adds nothing when the list is null
        // or empty.
        this.populateAudioPlayer(view, mArtwork.getAudio());
    }

    @Override
    public void onClick(View view) {
        // The base class handles the retry link. This switch acts only on the take-me-there id and
        // ignores every other id.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.text_take_me_there:
                recordAnalyticsAction(Constants.Category.BUTTON, "take_me_there", mArtwork.getId());
                Intent mapsIntent = new Intent(getContext(), MapsSideViewActivity.class);
                mapsIntent.putExtra(Constants.KEY_MAPS_SPACES_CODE, mArtwork.getSpaces());
                startActivity(mapsIntent);
        }
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The visibility check already means the spinner is showing, so it is not shown again. The
        // new call reaches mCall through onStart(Call).
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            new TateContentProvider(getActivity().getApplicationContext()).getArtwork(getArguments().getString(Constants.KEY_ARTWORK), this);
        }
    }

    @Override
    public void onStop() {
        // Cancels a request that is still running. If it had not finished, the spinner stays up
        // and onStart reloads.
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }
}
