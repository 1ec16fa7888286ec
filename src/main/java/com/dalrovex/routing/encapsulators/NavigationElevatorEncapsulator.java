package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * Taking the lift to another floor costs the wait for it, unless the route must be accessible.
 */
public class NavigationElevatorEncapsulator extends NavigationEncapsulator {
    static final double WAITING_COST = 20;

    public NavigationElevatorEncapsulator(boolean useAccessibleRoute) {
        super(useAccessibleRoute);
    }

    @Override
    public NavigationCostModifier getCostModifier(MovinNavigationNode from, MovinNavigationNode to) {
        if (!changesFloor(from, to) || useAccessibleRoute) {
            return new NavigationCostModifier(0, 1);
        }
        return new NavigationCostModifier(WAITING_COST, 1);
    }
}
