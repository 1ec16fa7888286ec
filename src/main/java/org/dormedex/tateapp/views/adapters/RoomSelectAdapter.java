package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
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
import org.dormedex.tateapp.activities.RoomDetailActivity;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.utils.ResizeImageView;

public class RoomSelectAdapter extends ArrayAdapter<Room> {

    public RoomSelectAdapter(Context context, ArrayList<Room> rooms) {
        super(context, 0, rooms);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final Room room = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_room, parent, false);
        }

        // Populate the data into the template view using the data object
        TextView itemType = (TextView) convertView.findViewById(R.id.grid_item_type_text);
        TextView itemTitle = (TextView) convertView.findViewById(R.id.grid_item_title_text);

        itemType.setText(R.string.grid_item_type_room);
        itemTitle.setText(room.getTitle());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_image);

        if (room.getLeadImage() != null) {
            //Resize imageview
            final int width = Resources.getSystem().getDisplayMetrics().widthPixels;

            ResizeImageView resizeImageView = new ResizeImageView(imageView, room.getLeadImage());
            resizeImageView.resize(width/2);

            // Add image using Glide
            Glide.with(getContext())
                    .load(room.getLeadImage().getImageUrl())
                    .centerCrop()
                    .into(imageView);
            // A recycled view may still show the placeholder text of a room without image.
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
                Intent intent = new Intent(getContext(), RoomDetailActivity.class);
                intent.putExtra(Constants.KEY_ROOM, room.getId());
                getContext().startActivity(intent);
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }
}
