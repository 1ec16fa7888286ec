/*
 * Gives every step a base cost of 0 and a factor of 1, whatever the nodes or the accessibility
 * flag; NavigationOverrideEncapsulator falls back to it when it has no inner rule.
 */
package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * A step costs its length.
 */
public class NavigationDefaultEncapsulator extends NavigationEncapsulator {
    public NavigationDefaultEncapsulator(boolean useAccessibleRoute) {
        super(useAccessibleRoute);
    }

    @Override
    public NavigationCostModifier getCostModifier(MovinNavigationNode from, MovinNavigationNode to) {
        return new NavigationCostModifier(0, 1);
    }
}
