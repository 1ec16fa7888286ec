/*
 * Binds ActivityEvent objects into list rows that reuse the overview list item layout. Each row
 * shows a title, an optional type label, the lead image or the event's own fallback, and the
 * event's labels, and a tap opens EventDetailActivity. A ViewHolder stored in each row's tag
 * caches the child views, so recycled rows are rebound without repeated lookups.
 */
package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.EventDetailActivity;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.activity.ActivityEvent;
import org.dormedex.tateapp.utils.Label;

public class EventListAdapter extends ArrayAdapter<ActivityEvent> {
    private ArrayList<TextView> labelViews;

    static class ViewHolder {
        int position;
        TextView itemTitle;
        TextView itemType;
        ImageView itemImage;
        LinearLayout labelContainer;
    }

    public EventListAdapter(Context context, ArrayList<ActivityEvent> events) {
        super(context, 0, events);
        labelViews = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ActivityEvent event = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_overview_section_list_item, parent, false);

            holder = new ViewHolder();
            holder.position = position;
            holder.itemTitle = (TextView)convertView.findViewById(R.id.overview_section_list_item_title);
            holder.itemType = (TextView)convertView.findViewById(R.id.overview_section_list_item_type);
            holder.itemImage = (ImageView)convertView.findViewById(R.id.overview_section_list_item_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.itemTitle.setText(event.getTitle());

        // Visibility is set in both branches because a recycled row may still carry the state of
        // an event with or without a type.
        if (event.getEventType() == null) {
            //hide type label
            holder.itemType.setVisibility(View.GONE);
        } else {
            //show type label
            holder.itemType.setText(event.getFormattedTypeString());
            holder.itemType.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlue));
            holder.itemType.setVisibility(View.VISIBLE);
        }

        LeadImage image = event.getLeadImage();
        // When there is no lead image, Glide loads whatever event.getFallbackImage returns for
        // this context, so the row does not keep a previous event's picture.
        if (image == null) {
            // use the event's fallback image
            Glide.with(getContext())
                    .load(event.getFallbackImage(getContext()))
                    .centerCrop()
                    .into(holder.itemImage);
        } else {
            Glide.with(getContext())
                    .load(image.getImageUrl())
                    .centerCrop()
                    .into(holder.itemImage);
        }

        // The listener is replaced on every bind, so a tap opens the event currently in this row
        // and passes its id under Constants.KEY_EVENT.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EventDetailActivity.class);
                intent.putExtra(Constants.KEY_EVENT, event.getId());
                getContext().startActivity(intent);
            }
        });

        // The list from getLabels is reversed before Label.addToContainer lays the labels out.
        ArrayList<Label> labels = event.getLabels(getContext());
        Collections.reverse(labels);
        // The container is looked up again on each bind and emptied, since a recycled row still
        // holds the previous event's label views.
        holder.labelContainer = getLabelContainer((ViewGroup)convertView);
        holder.labelContainer.removeAllViews();
        Label.addToContainer(holder.labelContainer, labels);

        return convertView;
    }



    /**
     * Finds label_container inside the row; the parameter is the row view, not the list's parent.
     */
    private LinearLayout getLabelContainer(ViewGroup convertView) {
        return (LinearLayout)convertView.findViewById(R.id.label_container);
    }
}
