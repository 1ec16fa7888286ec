/*
 * Start, end or location marker in a tour schematic, showing text beside a coloured ring. The
 * start marker and location markers get a top margin and the end marker does not. Start and end
 * use black rings, and location markers use the blue from resources.
 */
package org.dormedex.tateapp.viewmodels.schematic;

import android.content.Context;
import android.graphics.Color;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.Space;

public class SchematicTerminus implements SchematicThing {

	public String text;
	public int ringColour;
	public boolean addTopMargin;

	SchematicTerminus(String text, int ringColour) {
		this.addTopMargin = false;
		this.text = text;
		this.ringColour = ringColour;
		}

	public static SchematicTerminus start(Context context) {
		SchematicTerminus terminus = new SchematicTerminus(context.getString(R.string.tour_start), Color.BLACK);
		terminus.addTopMargin = true;
		return terminus;
	}

	public static SchematicTerminus end(Context context) {
		return new SchematicTerminus(context.getString(R.string.tour_end), Color.BLACK);
	}

	public static SchematicTerminus fromSpace(Space terminatingSpace, Context context) {
		// intValue drops any fractional part of the level before it is formatted into the string
		// resource.
		String text = context.getString(R.string.tour_terminus_location, terminatingSpace.getLevel().intValue());
		int blue = context.getResources().getColor(R.color.tour_blue);
		SchematicTerminus terminus = new SchematicTerminus(text, blue);
		terminus.addTopMargin = true;
		return terminus;
	}
}
