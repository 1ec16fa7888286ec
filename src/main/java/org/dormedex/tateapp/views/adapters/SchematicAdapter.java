/*
 * Drives a RecyclerView that draws a tour's schematic as a flat list of SchematicThing rows. Each
 * row gets one of five view types from its runtime class and is bound by the matching nested
 * holder. Callers replace the whole list with updateItems or swap one row with updateItem. Each
 * item holder picks its click listener once: with no ViewPager a tap opens a TourDetailFragment
 * for the stop, and with a ViewPager a tap moves that pager to the stop. Info rows turn ticket and
 * price fields into a coloured price bar.
 */
package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.activities.TourListActivity;
import org.dormedex.tateapp.fragments.TourDetailFragment;
import org.dormedex.tateapp.utils.AnalyticsHelper;
import org.dormedex.tateapp.utils.AppUtils;
import org.dormedex.tateapp.viewmodels.schematic.SchematicGroupHeader;
import org.dormedex.tateapp.viewmodels.schematic.SchematicInfo;
import org.dormedex.tateapp.viewmodels.schematic.SchematicItem;
import org.dormedex.tateapp.viewmodels.schematic.SchematicSeparator;
import org.dormedex.tateapp.viewmodels.schematic.SchematicTerminus;
import org.dormedex.tateapp.viewmodels.schematic.SchematicThing;

/**
 * Supports the schematic overviews for tours.
 * <p>
 * Supports both the tour detail and index view.
 */
public class SchematicAdapter extends RecyclerView.Adapter {
    /**
     * These codes only need to differ from each other and from the -1 that getItemViewType returns
     * for an unknown class; onCreateViewHolder and onBindViewHolder both switch on them.
     */
    private static final int TYPE_TERMINUS = 213;
    private static final int TYPE_ITEM = 249;
    private static final int TYPE_SEPARATOR = 445;
    private static final int TYPE_GROUP_HEADER = 985;
    private static final int TYPE_INFO = 817;

    /**
     * The adapter owns this list; updateItems copies into it rather than keeping the caller's
     * list, so later edits to that list are not shown.
     */
    private List<SchematicThing> items = new ArrayList<>();
    private final ViewPager viewPager;
    private final int tourId;

    /**
     * With a ViewPager, tapping an item row changes the page of that pager instead of opening a
     * new fragment.
     */
    public SchematicAdapter(int tourId, ViewPager viewPager) {
        this.tourId = tourId;
        this.viewPager = viewPager;
    }

    /**
     * With no pager, tapping an item row opens the tour detail fragment, which requires the
     * inflating context to be a TourListActivity.
     */
    public SchematicAdapter(int tourId) {
        this.tourId = tourId;
        this.viewPager = null;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and the first match wins, so a row that is an instance of
        // more than one of these classes gets the earlier code.
        SchematicThing item = items.get(position);
        if (item instanceof SchematicTerminus) {
            return TYPE_TERMINUS;
        }
        if (item instanceof SchematicInfo) {
            return TYPE_INFO;
        }
        if (item instanceof SchematicItem) {
            return TYPE_ITEM;
        }
        if (item instanceof SchematicGroupHeader) {
            return TYPE_GROUP_HEADER;
        }
        if (item instanceof SchematicSeparator) {
            return TYPE_SEPARATOR;
        }
        // Any other class gets -1, which onCreateViewHolder rejects by throwing a
        // RuntimeException.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case TYPE_TERMINUS:
                view = inflater.inflate(TerminusHolder.LAYOUT, parent, false);
                return new TerminusHolder(view);
            case TYPE_ITEM:
                view = inflater.inflate(ItemHolder.LAYOUT, parent, false);
                // Item holders get the tour id and the pager, which may be null, so they can
                // choose their click listener once when created.
                return new ItemHolder(view, tourId, viewPager);
            case TYPE_SEPARATOR:
                view = inflater.inflate(SeparatorHolder.LAYOUT, parent, false);
                return new SeparatorHolder(view);
            case TYPE_GROUP_HEADER:
                view = inflater.inflate(GroupHeaderHolder.LAYOUT, parent, false);
                return new GroupHeaderHolder(view);
            case TYPE_INFO:
                view = inflater.inflate(InfoHolder.LAYOUT, parent, false);
                // Info holders keep the parent's context so they can read strings for the price
                // text.
                return new InfoHolder(view, parent.getContext());
            default:
                throw new RuntimeException(String.format("Got unexpected view type: %d", viewType));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SchematicThing item = items.get(position);
        // The switch uses the holder's own type, which came from getItemViewType for this
        // position, so each cast matches the class that was checked.
        switch (holder.getItemViewType()) {
            case TYPE_TERMINUS:
                ((TerminusHolder) holder).renderFrom((SchematicTerminus) item);
                break;
            case TYPE_ITEM:
                ((ItemHolder) holder).renderFrom((SchematicItem) item);
                break;
            case TYPE_GROUP_HEADER:
                ((GroupHeaderHolder) holder).renderFrom((SchematicGroupHeader) item);
                break;
            case TYPE_INFO:
                ((InfoHolder) holder).renderFrom((SchematicInfo) item);
                break;
            // Separator rows have no data, so there is nothing to bind.
            case TYPE_SEPARATOR:
            default:
                // Do nothing
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces every row and redraws all of them; passing an empty list clears the schematic.
     */
    public void updateItems(List<SchematicThing> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the row at this index in place, so the list keeps its size, and redraws only that
     * row; an index outside 0..size-1 throws from List.remove before any notify happens.
     */
    public void updateItem(int removedItem, SchematicThing item) {
        items.remove(removedItem);
        items.add(removedItem, item);
        notifyItemChanged(removedItem);
    }

    static class TerminusHolder extends RecyclerView.ViewHolder {
        @LayoutRes
        static final int LAYOUT = R.layout.item_schematic_terminus;
        /**
         * This is the extended top margin before conversion; AppUtils.toPx turns it into pixels
         * using the view's resources.
         */
        final private static int VIEW_TOP_MARGIN_EXTENDED = 30;
        private final int defaultTopMargin;
        private final int extendedTopMargin;
        ImageView ring;
        TextView text;

        TerminusHolder(View itemView) {
            super(itemView);
            ring = itemView.findViewById(R.id.terminus_ring);
            text = itemView.findViewById(R.id.terminus_text);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // The layout's own top margin is read once here so that renderFrom can restore it when
            // a recycled holder that had the extended margin binds a terminus without
            // addTopMargin.
            defaultTopMargin = params.topMargin;
            extendedTopMargin = AppUtils.toPx(itemView.getResources(), VIEW_TOP_MARGIN_EXTENDED);
        }

        void renderFrom(SchematicTerminus terminus) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // SRC_ATOP tints only the ring's drawn pixels with the terminus colour, so the ring
            // keeps its shape.
            ring.setColorFilter(terminus.ringColour, PorterDuff.Mode.SRC_ATOP);
            text.setText(terminus.text);

            int topMargin = terminus.addTopMargin ? extendedTopMargin : defaultTopMargin;
            // setMargins changes the holder's existing params object and keeps the left, right and
            // bottom margins as they are.
            params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        @LayoutRes
        static final int LAYOUT = R.layout.item_schematic;
        /**
         * This is the extra thumbnail bottom margin for the last stop in a group, converted to
         * pixels by AppUtils.toPx.
         */
        private static final int THUMBNAIL_BOTTOM_MARGIN_LAST = 28;
        private final int defaultBottomMargin;
        private final int extendedBottomMargin;
        final int tourId;
        ImageView thumbnail;
        TextView surtitle;
        TextView title;
        ImageView ring;
        Context context;
        /**
         * The listener is created once per holder and reused across binds; renderFrom sets its
         * position so that a tap acts on the stop now shown.
         */
        BaseSchematicListener listener;
        int position;

        ItemHolder(View itemView, int tourId, ViewPager viewPager) {
            super(itemView);
            this.tourId = tourId;
            this.context = itemView.getContext();
            thumbnail = itemView.findViewById(R.id.thumbnail);
            surtitle = itemView.findViewById(R.id.surtitle);
            title = itemView.findViewById(R.id.title);
            ring = itemView.findViewById(R.id.schematic_group_end_ring);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) thumbnail.getLayoutParams();
            // The layout's own bottom margin is read once so it can be restored for stops that are
            // not last in their group.
            defaultBottomMargin = params.bottomMargin;
            extendedBottomMargin = AppUtils.toPx(itemView.getResources(), THUMBNAIL_BOTTOM_MARGIN_LAST);

            // A null pager means the index screen, where a tap opens a detail fragment; a pager
            // means the detail screen, where a tap moves the pager.
            if (viewPager == null) {
                listener = new SchematicTourListListener(context, tourId);
            } else {
                listener = new SchematicTourDetailListener(context, viewPager, tourId);
            }

            // The whole row is clickable, not only the thumbnail.
            itemView.setOnClickListener(listener);
        }

        void renderFrom(SchematicItem item) {
            // childNumber is used as the stop position by both listeners: as the stop to open in
            // the list case and as the page index in the detail case.
            position = item.childNumber;
            listener.setPosition(position);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) thumbnail.getLayoutParams();
            // Glide loads the image asynchronously and centre-crops it; a new into() call on a
            // reused thumbnail replaces the request made for the row's earlier stop.
            Glide.with(itemView.getContext())
                    .load(item.imageUrl)
                    .centerCrop()
                    .into(thumbnail);

            // Set text
            if (item.surtitle != null) {
                surtitle.setText(item.surtitle);
            } else {
                // A recycled holder may still show another stop's surtitle.
                surtitle.setText("");
            }

            title.setText(item.title);
            // The end ring and the larger thumbnail bottom margin both mark the last stop of a
            // group. Both are reset for every other stop, because holders are recycled.
            ring.setVisibility(item.isLastInGroup ? View.VISIBLE : View.GONE);

            int bottomMargin = item.isLastInGroup ? extendedBottomMargin : defaultBottomMargin;
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        }
    }

    static class SeparatorHolder extends RecyclerView.ViewHolder {
        @LayoutRes
        static final int LAYOUT = R.layout.item_schematic_separator;

        SeparatorHolder(View itemView) {
            super(itemView);
        }
    }

    static class GroupHeaderHolder extends RecyclerView.ViewHolder {
        @LayoutRes
        static final int LAYOUT = R.layout.item_schematic_group_header;
        TextView title;
        TextView subtitle;

        GroupHeaderHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }

        void renderFrom(SchematicGroupHeader item) {
            title.setText(item.title);
            subtitle.setText(item.subtitle);
        }
    }

    static class InfoHolder extends RecyclerView.ViewHolder {
        @LayoutRes
        static final int LAYOUT = R.layout.item_tour_info_bar;
        Context context;
        TextView location;
        TextView prices;

        InfoHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            location = itemView.findViewById(R.id.location_name);
            prices = itemView.findViewById(R.id.price_members);
        }

        void renderFrom(SchematicInfo info) {
            Resources resources = itemView.getResources();
            location.setText(info.location);

            // There are three cases. A sold-out ticket shows the sold-out string on red, any other
            // ticketed tour shows a price string on grey_ca, and a tour with no ticket shows empty
            // text on grey_ef with no icon.
            if (info.ticketRequired) {
                if (info.soldOut) {
                    String soldOutString = context.getResources().getString(R.string.tour_ticket_sold_out);
                    renderPrice(soldOutString, resources.getColor(R.color.colorRed), resources.getDrawable(R.drawable.ticket));
                } else {
                    String price = getPriceString(info);
                    renderPrice(price, resources.getColor(R.color.grey_ca), resources.getDrawable(R.drawable.ticket));
                }

            } else {
                // Passing a null icon removes any ticket drawable left over from an earlier bind
                // of this holder.
                renderPrice("", resources.getColor(R.color.grey_ef), null);
            }


        }

        /**
         * Text, background and left compound drawable are set together, so all three come from the
         * same case in renderFrom.
         */
        void renderPrice(String priceString, int backgroundColor, Drawable icon) {
            prices.setText(priceString);
            prices.setBackgroundColor(backgroundColor);
            prices.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        /**
         * For example, members 0 and public 0 gives tour_all_free. Members 0 and public 12.5
         * formats tour_members_free with 12.5. Members 5 and public 12 formats tour_all_pay with
         * 12 first and then 5. Any other mix, such as a member price with a zero public price,
         * returns null. Numbers are formatted with the default locale.
         */
        String getPriceString(SchematicInfo info) {
            String price;
            Locale locale = Locale.getDefault();

            float membersPrice = info.membersPrice;
            float publicPrice = info.publicPrice;

            if (membersPrice == 0 && publicPrice == 0) {
                price = context.getString(R.string.tour_all_free);
            } else if (membersPrice == 0 && publicPrice > 0) {
                price = String.format(locale, context.getString(R.string.tour_members_free), publicPrice);
            } else if (membersPrice > 0 && publicPrice > 0) {
                price = String.format(locale, context.getString(R.string.tour_all_pay), publicPrice, membersPrice);
            } else {
                price = null;
            }

            return price;
        }
    }

    /**
     * Both item listeners share this type so that ItemHolder can hold either one and give it the
     * bound stop's position before any tap.
     */
    abstract static class BaseSchematicListener implements View.OnClickListener {

        public abstract void setPosition(int position);
    }


    static class SchematicTourListListener extends BaseSchematicListener {
        Context context;
        int tourId;
        int position;

        public SchematicTourListListener(Context context, int tourId) {
            this.context = context;
            this.tourId = tourId;
        }

        @Override
        public void onClick(View view) {
            // Analytics go through the application's default tracker, so the context's application
            // must be a TateApplication.
            TateApplication app = (TateApplication) context.getApplicationContext();
            AnalyticsHelper.recordAction(app.getDefaultTracker(), Constants.Category.TOUR, "select_stop", Integer.toString(tourId));
            AnalyticsHelper.recordAction(app.getDefaultTracker(), Constants.Category.TOUR, "explore_our_collection", Integer.toString(position));

            // The cast below throws unless the holder's context is a TourListActivity; the
            // fragment is placed into base_layout under TOUR_DETAIL_TAG.
            TourDetailFragment fragment = TourDetailFragment.newInstance(tourId, position);
            AppUtils.addOrReplaceFragment((TourListActivity) context, fragment, R.id.base_layout, TourDetailFragment.TOUR_DETAIL_TAG, true);

        }

        @Override
        public void setPosition(int position) {
            this.position = position;
        }
    }

    static class SchematicTourDetailListener extends BaseSchematicListener {
        private int tourId;
        private int position;
        /**
         * This field holds the ViewPager whose current page is changed on a tap.
         */
        private ViewPager stopAdapter;
        Context context;

        public SchematicTourDetailListener(Context context, ViewPager stopAdapter, int tourId) {
            this.tourId = tourId;
            this.context = context;
            this.stopAdapter = stopAdapter;
        }

        @Override
        public void onClick(View view) {
            TateApplication app = (TateApplication) context.getApplicationContext();
            AnalyticsHelper.recordAction(app.getDefaultTracker(), Constants.Category.TOUR, "select_stop_from_schematic", Integer.toString(tourId));
            AnalyticsHelper.recordAction(app.getDefaultTracker(), Constants.Category.TOUR, "close_schematic", Integer.toString(tourId));
            AnalyticsHelper.recordAction(app.getDefaultTracker(), Constants.Category.TOUR, "explore_our_collection", Integer.toString(position));

            // Moves the pager to the bound item's childNumber, so that number has to equal the
            // pager's page index for the stop.
            stopAdapter.setCurrentItem(position);
        }

        @Override
        public void setPosition(int position) {
            this.position = position;
        }
    }
}
