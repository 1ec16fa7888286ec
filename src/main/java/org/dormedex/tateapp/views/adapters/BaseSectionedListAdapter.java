/*
 * Keeps one flat list in which headings and items share the same position numbers, and stores the
 * positions of headings separately so each position can be classed as a heading or an item.
 * getView sends each row to one of the two abstract factory methods a subclass supplies. Rows must
 * be appended in display order through addItem and addHeading.
 */
package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.TreeSet;

public abstract class BaseSectionedListAdapter extends BaseAdapter {

    /**
     * Must match the number of distinct values getItemViewType can return, TYPE_HEADING and
     * TYPE_ITEM, because ListView only hands a recycled view back to a row of the same type.
     */
    private static final int NUM_VIEW_TYPES = 2;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_HEADING = 0;

    public LayoutInflater mInflater;
    public Context mContext;
    public ArrayList<Object> mData = new ArrayList<>();
    public TreeSet<Integer> mHeadings = new TreeSet<>();

    public BaseSectionedListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {
        return this.mData.size();
    }

    @Override
    public int getViewTypeCount() {
        return NUM_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        return mHeadings.contains(position) ? TYPE_HEADING : TYPE_ITEM;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItem(final Object item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addHeading(final String item) {
        mData.add(item);
        // Records the heading's index right after adding it: heading A, then two items, then
        // heading B gives mData a size of 4 and mHeadings the set {0, 3}.
        mHeadings.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        switch(getItemViewType(position)) {
            case TYPE_HEADING:
                view = createHeadingView((String)mData.get(position), mInflater, parent, convertView);
                break;
            case TYPE_ITEM:
                view = createItemView(mData.get(position), mInflater, parent, convertView);
                break;
            default:
                break;
        }
        return view;
    }

    public abstract View createHeadingView(Object heading, LayoutInflater inflater, ViewGroup parent, View convertView);
    public abstract View createItemView(Object item, LayoutInflater inflater, ViewGroup parent, View convertView);
}
