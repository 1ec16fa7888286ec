/*
 * One point of interest shown as a row in a tour schematic, with its image URL, surtitle and title
 * copied from the point. The caller supplies the position number and whether the row closes its
 * group, and the point must have an image.
 */
package org.dormedex.tateapp.viewmodels.schematic;

import org.dormedex.tateapp.models.tour.PointOfInterest;

public class SchematicItem implements SchematicThing {

	public String imageUrl;
	public String surtitle;
	public String title;
	public int childNumber;
	public boolean isLastInGroup;

	public static SchematicItem fromPointOfInterest(PointOfInterest pointOfInterest, boolean isLastInGroup, int childNumber) {
		SchematicItem item = new SchematicItem();
		item.childNumber = childNumber;
		item.imageUrl = pointOfInterest.getImage().getImageUrl();
		item.surtitle = pointOfInterest.getSurtitle();
		item.title = pointOfInterest.getTitle();
		item.isLastInGroup = isLastInGroup;
		return item;
	}
}
