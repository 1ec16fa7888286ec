/*
 * One page of the gallery chooser. newInstance stores a Gallery in the arguments, and onCreateView
 * reads it back to fill the label, the image and the opening hours. Tapping the label saves that
 * gallery as the current one through GalleryHelper and opens the overview activity, whose fragment
 * reads the current gallery back from GalleryHelper.
 */
package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.GalleryOverviewActivity;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.utils.GalleryHelper;

public class GalleryPickerFragment extends BaseFragment implements View.OnClickListener {

    private Gallery mGallery;

    /**
     * Create the fragment through this method, because onCreateView casts the KEY_GALLERY argument
     * and needs it to be present.
     */
    public static GalleryPickerFragment newInstance(Gallery gallery) {
        GalleryPickerFragment fragment = new GalleryPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(Constants.KEY_GALLERY, gallery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_gallery_picker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mGallery = (Gallery) getArguments().getSerializable(Constants.KEY_GALLERY);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView visitGalleryView = (TextView) view.findViewById(R.id.text_visit_gallery_label);
        visitGalleryView.setText(getString(R.string.gallery_picker_label, mGallery.getFullName()));
        ImageView backgroundView = (ImageView) view.findViewById(R.id.image_gallery);
        backgroundView.setBackgroundResource(mGallery.getPickerImageResource(getContext()));

        TextView openingHoursView = (TextView) view.findViewById(R.id.text_opening_hours);
        String openingHoursString = mGallery.openingHoursString(getContext());
        // When there are no opening hours, the layout's own text stays.
        if (openingHoursString != null) {
            openingHoursView.setText(openingHoursString);
        }

        visitGalleryView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the label picks the gallery; the retry link is handled above.
        if (view.getId() != R.id.text_visit_gallery_label) {
            return;
        }
        // Saved before the overview starts, so that screen loads this gallery.
        GalleryHelper.setCurrentGallery(mGallery, getContext());
        pickGallery();
    }

    private void pickGallery() {
        Intent intent = new Intent(getContext(), GalleryOverviewActivity.class);
        startActivity(intent);
    }

}
