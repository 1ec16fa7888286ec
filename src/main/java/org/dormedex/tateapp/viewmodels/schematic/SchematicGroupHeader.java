/*
 * Header row of a room group in a tour schematic, taking its title from the room's title and its
 * subtitle from the room's location name.
 */
package org.dormedex.tateapp.viewmodels.schematic;

import org.dormedex.tateapp.models.art.Room;

public class SchematicGroupHeader implements SchematicThing {

	public String title;
	public String subtitle;

	public static SchematicGroupHeader fromRoom(Room room) {
		SchematicGroupHeader header = new SchematicGroupHeader();
		header.title = room.getTitle();
		header.subtitle = room.getLocationName();
		return header;
	}
}
