/*
 * Binds venues into a sectioned list. Heading rows show text. Item rows show the venue title, its
 * lead image or a default break image, and its labels, and a tap opens VenueDetailActivity. Both
 * row kinds cache their child views in the row's tag, so rebinding a recycled row skips the
 * lookups.
 */
package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.VenueDetailActivity;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.breaks.Venue;
import org.dormedex.tateapp.utils.Label;

public class BreakListAdapter extends BaseSectionedListAdapter {
    public BreakListAdapter(Context context) {
        super(context);
    }

    @Override
    public View createHeadingView(Object heading, LayoutInflater inflater, ViewGroup parent, View convertView) {
        HeaderViewHolder holder;

        // A non-null convertView here was built by this method earlier, because the base class
        // reports headings as their own view type; that is what makes the cast of getTag hold.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_overview_section_heading, parent, false);

            holder = new HeaderViewHolder();
            holder.headingText = (TextView)convertView.findViewById(R.id.overview_section_list_heading);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // A null heading leaves whatever text the recycled row already showed.
        if (heading != null) {
            String headingString = heading.toString();
            holder.headingText.setText(headingString);
        }

        return convertView;
    }

    @Override
    public View createItemView(Object item, LayoutInflater inflater, ViewGroup parent, View convertView) {
        ItemViewHolder holder;
        final Venue venue = (Venue) item;

        // As with headings, a recycled item row always carries the ItemViewHolder set below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_overview_section_list_item, parent, false);

            holder = new ItemViewHolder();
            holder.text = (TextView)convertView.findViewById(R.id.overview_section_list_item_title);
            holder.image = (ImageView)convertView.findViewById(R.id.overview_section_list_item_image);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        if (venue != null) {
            holder.text.setText(venue.getTitle());

            LeadImage image = venue.getLeadImage();

            // Without a lead image the bundled break_image drawable is loaded, so a recycled row
            // does not keep the previous venue's picture.
            if (image == null) {
                // use default
                Glide.with(mContext)
                        .load(R.drawable.break_image)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Glide.with(mContext)
                        .load(image.getImageUrl())
                        .centerCrop()
                        .into(holder.image);
            }

            // getLabels is called with false, and the returned list is reversed before
            // Label.addToContainer lays it out.
            ArrayList<Label> labels = venue.getLabels(mContext, false);
            Collections.reverse(labels);
            holder.labelContainer= getLabelContainer((ViewGroup)convertView);
            // The container is cleared first because a recycled row still holds the previous
            // venue's label views.
            holder.labelContainer.removeAllViews();
            Label.addToContainer(holder.labelContainer, labels);

            // The listener is replaced on every bind, so a tap opens the venue currently shown and
            // passes its id under Constants.KEY_VENUE.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, VenueDetailActivity.class);
                    intent.putExtra(Constants.KEY_VENUE, venue.getId());
                    mContext.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    private LinearLayout getLabelContainer(ViewGroup parent) {
        return (LinearLayout)parent.findViewById(R.id.label_container);
    }

    static class HeaderViewHolder {
        int position;
        TextView headingText;
    }

    static class ItemViewHolder {
        int position;
        TextView text;
        ImageView image;
        LinearLayout labelContainer;
        TextView membersOnly;
        TextView openingTimes;
    }
}
