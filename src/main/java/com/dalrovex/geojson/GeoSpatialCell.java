/*
 * Stores values with shapes in a quadtree over one bounding box. Each cell keeps up to capacity
 * nodes itself; once full, it pushes a node down into the one precomputed quadrant box that alone
 * contains the node's shape, creating all four children the first time this is needed. Nodes that
 * fit no single quadrant, or that arrive at maxDepth, stay in the cell. remove, query, getNearest
 * and getAll all recurse from a root cell down through its children.
 */
package com.dalrovex.geojson;

import com.dalrovex.utils.MutablePair;

import java.util.ArrayList;
import java.util.List;

public class GeoSpatialCell<T> {
	private GeoAABB bounds;
	private List<GeoSpatialNode<T>> nodes;
	private List<GeoSpatialCell<T>> children;
	private List<GeoAABB> childBounds;
	private int depth;
	private int capacity;
	private int maxDepth;
	
	public GeoSpatialCell(GeoAABB bounds, int depth, int capacity, int maxDepth) {
		this.bounds = bounds;
		this.depth = depth;
		this.capacity = capacity;
		this.maxDepth = maxDepth;
		nodes = new ArrayList<>();
		children = null;
		// Quadrant boxes are built up front so addNode can test them before any child cell exists;
		// each is offset from the origin by a quarter of the extents and has half the extents.
		double halfWidth = this.bounds.getWidth() / 2.0;
		double halfHeight = this.bounds.getHeight() / 2.0;
		double childWidth = halfHeight / 2.0;
		double childHeight = halfWidth / 2.0;
		GeoLatLng childOrigin0 = new GeoLatLng(this.bounds.getOrigin().lat - childWidth, this.bounds.getOrigin().lng - childHeight);
		GeoLatLng childOrigin1 = new GeoLatLng(this.bounds.getOrigin().lat - childWidth, this.bounds.getOrigin().lng + childHeight);
		GeoLatLng childOrigin2 = new GeoLatLng(this.bounds.getOrigin().lat + childWidth, this.bounds.getOrigin().lng - childHeight);
		GeoLatLng childOrigin3 = new GeoLatLng(this.bounds.getOrigin().lat + childWidth, this.bounds.getOrigin().lng + childHeight);
		childBounds = new ArrayList<>();
		childBounds.add(new GeoAABB(childOrigin0, halfWidth, halfHeight));
		childBounds.add(new GeoAABB(childOrigin1, halfWidth, halfHeight));
		childBounds.add(new GeoAABB(childOrigin2, halfWidth, halfHeight));
		childBounds.add(new GeoAABB(childOrigin3, halfWidth, halfHeight));
	}
	
	public GeoAABB getBounds() {
		return bounds;
	}
	
	public boolean addNode(GeoSpatialNode<T> node) {
		// Returning false when the shape lies outside this cell lets the caller keep the node
		// elsewhere.
		if (!bounds.containsShape(node.getShape())) {
			return false;
		}
		// Below capacity, or at maxDepth where no further split is allowed, the node stays here;
		// with capacity 12 the thirteenth contained node is the first that may be pushed down.
		if (nodes.size() < capacity || depth >= maxDepth) {
			nodes.add(node);
			return true;
		}

		// Find the single quadrant that fully contains the shape; -1 if none or more than one
		GeoShape shape = node.getShape();
		int index = -1;
		for (int i = 0; i < 4; i++) {
			if (childBounds.get(i).containsShape(shape)) {
				// A shape lying on a shared edge can be contained by two quadrants, and keeping it
				// here avoids storing it twice.
				if (index != -1) {
					index = -1;
					break;
				} else {
					index = i;
				}
			}
		}
		
		if (index == -1) {
			nodes.add(node);
			return true;
		}
		
		// Children are created lazily, all four at once, at depth + 1 with the same capacity and
		// maxDepth.
		if (children == null) {
			children = new ArrayList<>();
			for (GeoAABB childBound : childBounds) {
				children.add(new GeoSpatialCell<T>(childBound, depth + 1, capacity, maxDepth));
			}
		}
		return children.get(index).addNode(node);
	}
	
	/**
	 * Removes every node here whose value equals the given value, whatever its shape, then
	 * recurses into children; the shape only limits which cells are visited. Returns true when
	 * this cell ends with no nodes and no children, which lets the parent drop its children once
	 * all four report empty.
	 */
	public boolean remove(T value, GeoShape shape) {
		if (bounds.intersects(shape.getBoundingBox())) {
			for (int i = nodes.size() - 1; i >= 0; i--) {
				if (nodes.get(i).getValue().equals(value)) {
					nodes.remove(i);
				}
			}			
			if (children != null) {
				boolean empty = true;
				for (GeoSpatialCell<T> child : children) {
					if (!child.remove(value, shape)) {
						empty = false;
					}
				}
				if (empty) {
					children = null;
				}
			}
		}
		return children == null && nodes.size() == 0;
	}
	
	public void query(GeoShape shape, List<T> results) {
		// An empty cell, or one whose box misses the shape, ends the recursion early.
		if ((nodes.size() == 0 && (children == null || children.size() == 0)) || (bounds.intersects(shape) == false)) {
			return;
		}
		
		for (GeoSpatialNode<T> node : nodes) {
			if (node.getShape().intersects(shape)) {
				results.add(node.getValue());
			}
		}
		
		if (children != null) {
			for (GeoSpatialCell<T> child : children) {
				child.query(shape, results);
			}
		}
	}
	
	/**
	 * min.first carries the best distance found so far across the whole recursion and is lowered
	 * in place, and a cell whose box is no nearer than that distance is skipped. Returns null when
	 * nothing in this subtree beats the incoming minimum, so callers keep their earlier result.
	 */
	public T getNearest(GeoLatLng point, MutablePair<Double, Object> min) {
		if (bounds.distanceToPoint(point) >= min.first) {
			return null;
		}
		
		Object result = null;
		for (GeoSpatialNode<T> node : nodes) {
			double dist = node.getShape().distanceToPoint(point);
			if (dist < min.first) {
				result = node.getValue();
				min.first = dist;
			}
		}

		if (children == null) {
			return (T)result;
		}

		// Search the child containing the point first to tighten the minimum distance early
		GeoSpatialCell<T> cur = null;
		for (GeoSpatialCell<T> child : children) {
			if (!child.bounds.contains(point)) {
				continue;
			}
			Object nearestChild = child.getNearest(point, min);
			if (nearestChild != null) {
				result = nearestChild;
			}
			cur = child;
			break;
		}

		for (GeoSpatialCell<T> child : children) {
			if (cur == child) {
				continue;
			}
			Object nearestChild = child.getNearest(point, min);
			if (nearestChild != null) {
				result = nearestChild;
			}
		}
		return (T)result;		
	}
	
	/**
	 * Collects values depth-first, adding a cell's own nodes before its children's.
	 */
	public void getAll(List<T> results) {
		for (GeoSpatialNode<T> node : nodes) {
			results.add(node.getValue());
		}
		if (children != null) {
			for (GeoSpatialCell<T> child : children) {
				child.getAll(results);
			}
		}
	}
}
