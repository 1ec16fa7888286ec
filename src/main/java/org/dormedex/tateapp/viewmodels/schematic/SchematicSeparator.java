package org.dormedex.tateapp.viewmodels.schematic;

/**
 * Its class alone marks the item kind for whoever lays the items out.
 */
public class SchematicSeparator implements SchematicThing {

	/**
	 * An empty item in the set, carrying no data of its own.
	 */
}
