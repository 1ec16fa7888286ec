package org.dormedex.tateapp.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.dormedex.tateapp.R;

public class NavigationAdapter extends ArrayAdapter<String> {
    public NavigationAdapter(Context context, ArrayList<String> menuItems) {
        super(context, 0, menuItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String title = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_navigation, parent, false);
        }
        // Lookup view for data population
        TextView itemTitle = (TextView)convertView.findViewById(R.id.text_title);

        // Populate the data into the template view using the data object
        itemTitle.setText(title);

        // Return the completed view to render on screen
        return convertView;
    }
}
