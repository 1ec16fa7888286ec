/*
 * Builds the rows of a sectioned list of shows: heading rows, plus two kinds of item row.
 * Exhibitions get a surtitle, an image and labels, and other shows get only a title and an image.
 * It follows the convertView pattern, caching child views in a tag holder and reusing a row only
 * when its layout matches the kind being drawn. The inflater and context come from
 * BaseSectionedListAdapter, and tapping any item row opens ShowDetailActivity with the show's id.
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
import org.dormedex.tateapp.activities.ShowDetailActivity;
import org.dormedex.tateapp.models.LeadImage;
import org.dormedex.tateapp.models.art.Show;
import org.dormedex.tateapp.utils.Label;

public class ShowListAdapter extends BaseSectionedListAdapter {

    public ShowListAdapter(Context context) {
        super(context);
    }

    @Override
    public View createHeadingView(Object item, LayoutInflater inflater, ViewGroup parent,
                                  View convertView) {
        View view;
        HeaderViewHolder holder;
        // A heading layout is inflated only when there is no row to reuse; otherwise its holder is
        // taken from the tag.
        if (convertView == null) {
            view = this.mInflater.inflate(R.layout.fragment_overview_section_heading,
                    parent, false);
            holder = new HeaderViewHolder();
            holder.text = view.findViewById(R.id.overview_section_list_heading);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeaderViewHolder) view.getTag();
        }
        // When the item is null, a reused heading keeps the text it showed before.
        if (item != null) {
            holder.text.setText(item.toString());
        }
        return view;
    }

    @Override
    public View createItemView(final Object item, final LayoutInflater inflater,
                               final ViewGroup parent, final View convertView) {
        View view;
        final Show show = (Show) item;

        if (show.isExhibition()) {
            ExhibitionViewHolder holder;
            // An exhibition row is recognised by its text_price view; a null or non-exhibition
            // convertView gets a new exhibition layout.
            if (convertView == null || convertView.findViewById(R.id.text_price) == null) {
                view = this.mInflater.inflate(R.layout.fragment_overview_section_art_exhibition_item, parent, false);
                holder = new ExhibitionViewHolder();
                holder.surtitle = view.findViewById(R.id.overview_section_list_item_surtitle);
                holder.text = view.findViewById(R.id.overview_section_list_item_title);
                holder.image = view.findViewById(R.id.overview_section_list_item_image);
                view.setTag(holder);
            } else {
                view = convertView;
                if ((view.findViewById(R.id.text_price) != null)) {
                    holder = (ExhibitionViewHolder) view.getTag();
                } else {
                    view = this.mInflater.inflate(R.layout.fragment_overview_section_art_exhibition_item, parent, false);
                    holder = new ExhibitionViewHolder();
                    holder.text = view.findViewById(R.id.overview_section_list_item_title);
                    holder.surtitle = view.findViewById(R.id.overview_section_list_item_surtitle);
                    holder.image = view.findViewById(R.id.overview_section_list_item_image);
                    holder.memberPrice = view.findViewById(R.id.text_member_price);
                    holder.publicPrice = view.findViewById(R.id.text_price);
                    view.setTag(holder);
                }
            }

            // getSurtitle must not be null here; an empty surtitle hides the field instead of
            // showing blank text.
            if (show.getSurtitle().length() > 0) {
                holder.surtitle.setText(show.getSurtitle());
                holder.surtitle.setVisibility(View.VISIBLE);
            } else {
                holder.surtitle.setVisibility(View.GONE);
            }

            holder.text.setText(show.getTitle());
            LeadImage leadImage = show.getLeadImage();
            // Shows without a lead image get the art_image drawable. Both branches load an image,
            // so a reused row never keeps the picture of a previous show.
            if (leadImage == null) {
                Glide.with(mContext)
                        .load(R.drawable.art_image)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Glide.with(mContext)
                        .load(leadImage.getImageUrl())
                        .centerCrop()
                        .into(holder.image);
            }

            ArrayList<Label> labels = show.getLabels(mContext);
            // The labels are reversed before they are added, so they appear in the opposite order
            // to the one getLabels returns.
            Collections.reverse(labels);

            // The label container is looked up from the view on each bind instead of being cached
            // when the view is inflated.
            holder.labelContainer = getLabelContainer((ViewGroup) view);
            // A recycled row still holds the labels of the show it showed before.
            holder.labelContainer.removeAllViews();
            Label.addToContainer(holder.labelContainer, labels);

        } else {
            DisplayViewHolder holder;
            if (convertView == null) {
                view = this.mInflater.inflate(R.layout.fragment_overview_section_art_item,
                        parent, false);
                holder = new DisplayViewHolder();
                holder.text = view.findViewById(R.id.overview_section_list_item_title);
                holder.image = view.findViewById(R.id.overview_section_list_item_image);
                view.setTag(holder);
            } else {
                view = convertView;
                // A row with no label_container is a display row and can be reused. A row that has
                // one is an exhibition row, so a new display layout is inflated instead.
                if (getLabelContainer((ViewGroup) view) == null) {
                    holder = (DisplayViewHolder) view.getTag();
                } else {
                    view = this.mInflater.inflate(R.layout.fragment_overview_section_art_item,
                            parent, false);
                    holder = new DisplayViewHolder();
                    holder.text = view.findViewById(R.id.overview_section_list_item_title);
                    holder.image = view.findViewById(R.id.overview_section_list_item_image);
                    view.setTag(holder);
                }
            }

            holder.text.setText(show.getTitle());
            LeadImage leadImage = show.getLeadImage();
            if (leadImage == null) {
                Glide.with(mContext)
                        .load(R.drawable.art_image)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Glide.with(mContext)
                        .load(leadImage.getImageUrl())
                        .centerCrop()
                        .into(holder.image);
            }
        }


        // The listener is set on every bind, so a reused row opens the show it now displays rather
        // than one captured by an earlier listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowListAdapter.this
                        .mContext, ShowDetailActivity.class);
                // Only the show's id is passed; the detail screen receives it under KEY_SHOW.
                intent.putExtra(Constants.KEY_SHOW, show.getId());
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Returns null when the view has no label_container, which the display branch uses as its
     * test.
     */
    private LinearLayout getLabelContainer(ViewGroup view) {
        return view.findViewById(R.id.label_container);
    }

    static class HeaderViewHolder {
        TextView text;
    }

    static class DisplayViewHolder {
        TextView text;
        ImageView image;
    }

    static class ExhibitionViewHolder {
        TextView text;
        TextView surtitle;
        TextView memberPrice;
        TextView publicPrice;
        ImageView image;
        LinearLayout labelContainer;
    }
}
