/*
 * Turns the sectioned list kept by BaseSectionedListAdapter into rows. Headings become plain text
 * rows. Items must be ArtistReference objects and become name-and-count rows that open
 * ArtistDetailActivity for that artist when tapped.
 */
package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.ArtistDetailActivity;
import org.dormedex.tateapp.models.ArtistReference;

public class ArtistsAdapter extends BaseSectionedListAdapter {
    public ArtistsAdapter(Context context) {
        super(context);
    }

    @Override
    public View createHeadingView(Object heading, LayoutInflater inflater, ViewGroup parent, View convertView) {
        // Inflates a fresh heading row on each call instead of reusing convertView, and the text
        // shown is the heading's toString().
        View header = mInflater.inflate(R.layout.artists_heading, parent, false);
        TextView titleText = (TextView) header.findViewById(R.id.text_artists_heading);
        titleText.setText(heading.toString());

        return header;
    }

    @Override
    public View createItemView(Object data, LayoutInflater inflater, ViewGroup parent, View convertView) {
        final ArtistReference artist = (ArtistReference) data;
        View view = mInflater.inflate(R.layout.artists_item, parent, false);
        TextView titleText = (TextView) view.findViewById(R.id.text_artist_name);
        TextView artworkCountText = (TextView) view.findViewById(R.id.text_artist_work_count);

        titleText.setText(artist.getName());
        // Shows the works count in parentheses, so a count of 12 appears as (12).
        artworkCountText.setText("(" +artist.getWorksCount().toString() + ")");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ArtistDetailActivity.class);
                // The artist id travels as a String extra under Constants.KEY_ARTIST, so id 42 is
                // sent as "42".
                intent.putExtra(Constants.KEY_ARTIST, Integer.toString(artist.getId()));
                mContext.startActivity(intent);
            }
        });

        return view;
    }
}
