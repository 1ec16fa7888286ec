package org.dormedex.tateapp.viewmodels.schematic;

/**
 * Common type of every item in the schematic representation of a tour, so that
 * items of different kinds can be held in one collection.
 */
public interface SchematicThing {
}
