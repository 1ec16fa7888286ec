/*
 * Holds a stored value together with its shape and floor; the dictionary creates these and keeps
 * them in cells or in its overflow list.
 */
package com.dalrovex.geojson;

public class GeoSpatialNode<T> {
	private T value;
	private GeoShape shape;
	private double floor;
		
	public GeoSpatialNode(T value, GeoShape shape, double floor) {
		this.value = value;
		this.shape = shape;
		this.floor = floor;
	}
	
	public T getValue() {
		return value;
	}
	
	public GeoShape getShape() {
		return shape;
	}
	
	public double getFloor() {
		return floor;
	}
}
