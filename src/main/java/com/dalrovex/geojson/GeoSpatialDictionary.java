/*
 * Keeps one quadtree root per floor value, all sharing the same bounds, capacity and maxDepth,
 * plus a single overflow list for nodes whose shapes lie outside those bounds. add creates a
 * floor's root on first use. query and remove then consult that root and the overflow list, while
 * getNearest consults the root only. The methods that read or change the roots and overflow are
 * synchronized on the dictionary.
 */
package com.dalrovex.geojson;

import com.dalrovex.utils.MutablePair;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class GeoSpatialDictionary<T> {
	private static Logger logger = LoggerFactory.getLogger(GeoSpatialDictionary.class);

	private HashMap<Double, GeoSpatialCell<T>> cells;
	private ArrayList<GeoSpatialNode<T>> overflow;
	private GeoAABB bounds;
	private int capacity;
	private int maxDepth;
	
	public GeoSpatialDictionary(GeoAABB bounds) {
		// The defaults give cells of 12 nodes and at most 7 levels of splitting below the root.
		this(bounds, 12, 7);
	}
	
	public GeoSpatialDictionary(GeoAABB bounds, int capacity, int maxDepth) {
		this.bounds = bounds;
		this.cells = new HashMap<Double, GeoSpatialCell<T>>();
		this.overflow = new ArrayList<GeoSpatialNode<T>>();
		this.capacity = capacity;
		this.maxDepth = maxDepth;
	}
	
	public synchronized void add(T value, GeoShape shape, double floor) {
		// A null shape is ignored without any error.
		if (shape == null) {
			return;
		}
		GeoSpatialCell<T> cell = cells.get(floor);
		if (cell == null) {
			cell = new GeoSpatialCell<T>(bounds, 0, capacity, maxDepth);
			cells.put(floor, cell);
		}
		GeoSpatialNode<T> node = new GeoSpatialNode<T>(value, shape, floor);
		// addNode fails only when the root bounds do not contain the shape.
		if (!cell.addNode(node)) {
			overflow.add(node);
		}
	}
		
	public synchronized void remove(T value, GeoShape area, double floor) {
		GeoSpatialCell<T> cell = cells.get(floor);
		if (cell != null) {
			cell.remove(value, area);
		}
		// Overflow entries are removed by value across all floors, not only the given one.
		for (int i = overflow.size() - 1; i >= 0; i--) {
			if (overflow.get(i).getValue().equals(value)) {
				overflow.remove(i);
			}
		}
	}
	
	public synchronized ArrayList<T> query(GeoShape area, double floor) {
		ArrayList<T> list = new ArrayList<T>();
		GeoSpatialCell<T> cell = cells.get(floor);
		if (cell == null) {
			logger.verbose("Query failed, floor not found, roots count: {}", cells.size());
			return list;
		}
		cell.query(area, list);
		for (GeoSpatialNode<T> node : overflow) {
			// Overflow is shared by all floors, so its entries are filtered by floor here.
			if (node.getFloor() == floor && area.intersects(node.getShape())) {
				list.add(node.getValue());
			}
		}
		return list;
	}
	
	public synchronized T getNearest(GeoLatLng point, double floor) {
		GeoSpatialCell<T> cell = cells.get(floor);
		if (cell == null) {
			return null;
		}
		// Seeds the minimum distance with twice EARTH_R so any shape nearer than that can be
		// returned; null means there is no root for the floor or nothing nearer.
		return cell.getNearest(point, new MutablePair<Double, Object>((double)GeoUtility.EARTH_R * 2.0, null));
	}
	
	public synchronized ArrayList<T> getAll() {
		ArrayList<T> list = new ArrayList<T>();
		for (GeoSpatialCell<T> cell : cells.values()) {
			cell.getAll(list);
		}
		for (GeoSpatialNode<T> node : overflow) {
			list.add(node.getValue());
		}
		return list;
	}
	
	public GeoAABB getBounds() {
		return bounds;
	}
}
