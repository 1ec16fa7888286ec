/*
 * Records one step of a route search: a navigation node, the edge it was reached from, and its
 * distance, heuristic and cost values. Following getPrevious until it returns null walks the path
 * back to its start.
 */
package com.dalrovex.routing;

import com.dalrovex.maps.MovinNavigationNode;

/**
 * 
 * Represents a step on the routing.
 *
 */
public class NavigationEdge {
	
	private MovinNavigationNode node;
	
	public MovinNavigationNode getNode() {
		return node;
	}
	
	private NavigationEdge previous;
	
	public NavigationEdge getPrevious() {
		return previous;
	}
	
	private double distance;
	
	public double getDistance() {
		return distance;
	}
	
	private double heuristic;
	
	public double getHeuristic() {
		return heuristic;
	}
	
	private double cost;
	
	public double getCost() {
		return cost;
	}

	public NavigationEdge(MovinNavigationNode node, NavigationEdge previous, double distance, double heuristic, double cost) {
		this.node = node;
		this.previous = previous;
		this.distance = distance;
		this.heuristic = heuristic;
		this.cost = cost;
	}

	/**
	 * Calls node.toString, so an edge built with a null node throws here.
	 */
	public String toString() {
		return "Node: " + this.node.toString() + " distance: " + distance + " heuristic: " + heuristic + " cost: " + cost;
	}
}
