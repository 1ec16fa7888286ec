/*
 * Adds baseCost to a value, then multiplies by costFactor; e.g. base 2, factor 1.5, value 10 gives
 * 18.
 */
package com.dalrovex.routing;

public class NavigationCostModifier {
	
	public double baseCost;
	
	public double costFactor;
	
	public NavigationCostModifier(double baseCost, double costFactor) {
		this.baseCost = baseCost;
		this.costFactor = costFactor;
	}
	
	public double modifyCost(double value) {
		return (this.baseCost + value) * this.costFactor;
	}
}
