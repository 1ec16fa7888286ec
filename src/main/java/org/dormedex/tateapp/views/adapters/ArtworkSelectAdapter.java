package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.ArtworkDetailActivity;
import org.dormedex.tateapp.models.art.Artwork;
import org.dormedex.tateapp.utils.ResizeImageView;

public class ArtworkSelectAdapter extends ArrayAdapter<Artwork> {
    public ArtworkSelectAdapter(Context context, ArrayList<Artwork> artworks) {
        super(context, 0, artworks);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final Artwork artwork = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_artwork, parent, false);
        }
        // Lookup view for data population

        if (artwork.getAudio() != null && artwork.getAudio().size() > 0) {
            // audio preview available - show headphones
            ImageView headphones = (ImageView) convertView.findViewById(R.id.grid_item_image_headphones);
            headphones.setVisibility(View.VISIBLE);
            // Set headphones dimensions
            ViewGroup.LayoutParams layoutParams = headphones.getLayoutParams();
            layoutParams.width = 125;
            layoutParams.height = 125;
            headphones.setLayoutParams(layoutParams);
            Glide.with(getContext())
                    .load(R.drawable.audio_icon_24)
                    .into(headphones);
        } else {
            // A recycled view may still show the headphones of an artwork with audio.
            convertView.findViewById(R.id.grid_item_image_headphones).setVisibility(View.GONE);
        }

        TextView artistName = (TextView) convertView.findViewById(R.id.grid_item_artist_name_text);
        TextView title = (TextView) convertView.findViewById(R.id.grid_item_title_text);

        // Populate the data into the template view using the data object
        if (artwork.getArtists().size() > 0) {
            artistName.setText(artwork.getArtists().get(0).getName());
        } else {
            artistName.setText("");
        }
        title.setText(Html.fromHtml(getContext().getString(R.string.grid_artwork_title, artwork.getTitle(), artwork.getDateTextString())));

        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_image);

        if (artwork.getImage() != null) {
            //Resize imageview
            final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            ResizeImageView resizeImageView = new ResizeImageView(imageView, artwork.getImage());
            resizeImageView.resize(width/2);

            // Add image using Glide
            Glide.with(getContext())
                    .load(artwork.getImage().getImageUrl())
                    .centerCrop()
                    .into(imageView);
            // A recycled view may still show the placeholder text of an artwork without image.
            convertView.findViewById(R.id.text_no_artwork).setVisibility(View.GONE);
        } else {
            // Add copyright/placeholder image using Glide instead
            Glide.with(getContext())
                    .load(R.drawable.copyright_background)
                    .centerCrop()
                    .into(imageView);

            // Show placeholder text
            TextView noArtworkText = (TextView) convertView.findViewById(R.id.text_no_artwork);
            noArtworkText.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getContext(), ArtworkDetailActivity.class);
                intent.putExtra(Constants.KEY_ARTWORK, artwork.getId());
                getContext().startActivity(intent);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }
}
