package org.dormedex.tateapp.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.dormedex.tateapp.R;

/**
 * A very rudimentary two-column grid, for use inside
 * {@link android.widget.ScrollView}s.
 * 
 * Takes a list of views and stitches them alternately into 2 columns inside an
 * inflated layout.
 * 
 * @see android.widget.GridView
 */
public class DumbGrid {

	private ListAdapter adapter;
	private boolean marginBetweenColumns;
	
	private static final int LAYOUT_RESOURCE = R.layout.two_col_staggered_grid;
	private View grid;
	private ViewGroup parent;
	
	public DumbGrid(ListAdapter adapter) {
		this(adapter, true);
	}

	public DumbGrid(ListAdapter adapter, boolean marginBetweenColumns) {
		this.adapter = adapter;
		this.marginBetweenColumns = marginBetweenColumns;
	}
	
	public void addTo(ViewGroup parent) {
		setParentOrError(parent);
		inflate();
		addChildren();
	}
	
	private void setParentOrError(ViewGroup parent) {
		if (this.parent != null) {
			throw new RuntimeException(String.format(
							"This grid has already been attached to parent: %1s",
							String.valueOf(this.parent)));
		} else {
			this.parent = parent;
		}
	}
	
	private void inflate() {
		if (grid != null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflated on its own and then added, so that grid is this grid and not the parent.
		grid = inflater.inflate(LAYOUT_RESOURCE, parent, false);
		parent.addView(grid);
	}
	
	/**
	 * Add all ListAdapter children alternatively to each column. 
	 * Optionally remove the margin between the left and right columns.
	 */
	private void addChildren() {
		ViewGroup leftColumn = getLeftColumn();
		ViewGroup rightColumn;
		rightColumn = getRightColumn();
		
		if (!this.marginBetweenColumns) {
			removeRightPadding(leftColumn);
			removeLeftPadding(rightColumn);
		}
		
		for (int i=0; i < adapter.getCount(); i++) {
			ViewGroup column;
			
			if (i % 2 == 0) {
				column = leftColumn;
			} else {
				column = rightColumn;
			}
			
			View child = adapter.getView(i, null, column);
			if (i == 0 || i == 1) {
				//Handle different layouts of first column variations.
				removeTopMargin(child);
			}
			column.addView(child);
		}
	}
	
	private LinearLayout getLeftColumn() {
		return (LinearLayout) grid.findViewById(R.id.grid_column_left);
	}
	
	private LinearLayout getRightColumn() {
		return (LinearLayout) grid.findViewById(R.id.grid_column_right);
	}
	
	private static void removeRightPadding(View view) {
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), 0,
				view.getPaddingBottom());
	}
	
	private static void removeLeftPadding(View view) {
		view.setPadding(0, view.getPaddingTop(), view.getPaddingRight(),
				view.getPaddingBottom());
	}
	
	private static void removeTopMargin(View view) {
		LinearLayout.LayoutParams layoutParams = 
			new LinearLayout.LayoutParams(view.getLayoutParams());
		layoutParams.setMargins(layoutParams.leftMargin, 0, 
				layoutParams.rightMargin, 0);
		view.setLayoutParams(layoutParams);
	}
}
